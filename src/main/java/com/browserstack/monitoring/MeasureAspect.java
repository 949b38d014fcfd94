/*
 * AspectJ around-advice that times every method annotated with @Measured. It marks a start time
 * under a random label and runs the method. It always reports the duration and outcome to
 * PerformanceTester, then returns the result or rethrows the failure unchanged.
 */
package com.browserstack.monitoring;

import java.util.UUID;

import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.lang.annotation.Around;
import org.aspectj.lang.annotation.Aspect;

@Aspect
public class MeasureAspect {
    public static String getRandomizedLabel(String event) {
        return event + ":" + UUID.randomUUID();
    }

    @Around("execution(* *(..)) && @annotation(measured)")
    public Object measure(ProceedingJoinPoint joinPoint, Measured measured) throws Throwable {
        // The random UUID suffix keeps concurrent or recursive calls for the same event from
        // sharing, and removing, one start mark.
        String label = getRandomizedLabel(measured.event().toString());
        PerformanceTester.mark(label + ":start");
        Throwable failure = null;
        try {
            return joinPoint.proceed();
        } catch (Throwable throwable) {
            failure = throwable;
            throw throwable;
        } finally {
            PerformanceTester.end(measured.event().toString(), label + ":start", label + ":end", failure == null,
                    failure == null ? null : String.valueOf(failure.getMessage()), null, null,
                    joinPoint.getSignature().getName());
        }
    }
}
