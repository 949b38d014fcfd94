/*
 * Records start times by label and, on end, logs the time since the matching mark in whole
 * milliseconds. Marks live in one concurrent map shared by all threads and are removed when used.
 */
package com.browserstack.monitoring;

import browserstack.shaded.org.slf4j.Logger;

import com.browserstack.logger.BrowserstackLoggerFactory;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class PerformanceTester {
    private static final Logger LOGGER = BrowserstackLoggerFactory.getLogger(PerformanceTester.class);
    private static final Map<String, Long> MARKS = new ConcurrentHashMap<>();

    public static void mark(String label) {
        MARKS.put(label, System.nanoTime());
    }

    public static void end(String event, String startLabel, String endLabel, boolean success, String failure,
                           Object details, Map<String, String> metadata, String methodName) {
        long end = System.nanoTime();
        Long start = MARKS.remove(startLabel);
        // A missing mark, including a second end for the same label, logs -1. Otherwise
        // nanoseconds are truncated, so 2,999,999 ns logs 2 ms.
        long durationMs = start == null ? -1 : (end - start) / 1_000_000;
        LOGGER.info("{} {} took {} ms success={} failure={} metadata={}", event, methodName, durationMs, success, failure, metadata);
    }
}
