/*
 * Java agent entry point. A process with no platformIndex is the launcher: it passes its own
 * command line and an index to one CustomRunner thread per platform, waits for all of them, and
 * exits with the stored exit code. Other processes build the SdkCLI singleton and weave advice
 * into RemoteWebDriver, so session start, each command and quit are published as
 * AutomationFramework events.
 */
package com.browserstack;

import com.browserstack.config.BrowserStackConfig;
import com.browserstack.utils.UtilityMethods;
import com.browserstack.v2.SdkCLI;
import com.browserstack.v2.framework.AutomationFramework;
import com.browserstack.v2.framework.state.AutomationFrameworkState;
import com.browserstack.v2.framework.state.HookState;

import java.io.IOException;
import java.lang.instrument.Instrumentation;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import net.bytebuddy.agent.builder.AgentBuilder;
import net.bytebuddy.asm.Advice;
import net.bytebuddy.implementation.bytecode.assign.Assigner;
import net.bytebuddy.matcher.ElementMatchers;

import org.openqa.selenium.remote.RemoteWebDriver;

/**
 * The start: the first process runs this JVM's own command line once per platform through
 * CustomRunner; each child reports its drivers and tests.
 */
public class SdkAgent {
    public static void premain(String agentArgs, Instrumentation instrumentation) throws InterruptedException, IOException {
        // runPlatforms ends in System.exit, so only child processes with a platformIndex reach the
        // instrumentation below.
        if (UtilityMethods.getPropertyfromEnvOrSystem("platformIndex") == null) {
            runPlatforms();
        }
        SdkCLI.getInstance();
        // execute is woven only where its first parameter is a CommandPayload, so argument 0 in
        // ExecuteAdvice is always such a payload.
        new AgentBuilder.Default()
                .type(ElementMatchers.named("org.openqa.selenium.remote.RemoteWebDriver"))
                .transform((builder, type, loader, module, domain) -> builder
                        .visit(Advice.to(StartSessionAdvice.class).on(ElementMatchers.named("startSession")))
                        .visit(Advice.to(ExecuteAdvice.class).on(ElementMatchers.named("execute")
                                .and(ElementMatchers.takesArgument(0, ElementMatchers.named("org.openqa.selenium.remote.CommandPayload")))))
                        .visit(Advice.to(QuitAdvice.class).on(ElementMatchers.named("quit"))))
                .installOn(instrumentation);
    }

    private static void runPlatforms() throws InterruptedException, IOException {
        // The JDK leaves out the arguments of a long command line; Linux still has them in /proc.
        ProcessHandle.Info info = ProcessHandle.current().info();
        // /proc/self/cmdline holds the NUL-separated argv, starting with the executable; split
        // drops the empty string after the final NUL.
        String[] ownCommand = info.arguments().isPresent()
                ? Stream.concat(Stream.of(info.command().orElseThrow()), Stream.of(info.arguments().get())).toArray(String[]::new)
                : Files.readString(Path.of("/proc/self/cmdline")).split("\0");
        String platformCount = UtilityMethods.getPropertyfromEnvOrSystem("BROWSERSTACK_PLATFORM_COUNT");
        List<Thread> runners = new ArrayList<>();
        // An unset count means one platform. A count of 3 starts runners for indexes "0", "1" and
        // "2", and a value that is not a number throws NumberFormatException.
        for (int i = 0; i < (platformCount == null ? 1 : Integer.parseInt(platformCount)); i++) {
            Thread runner = new Thread(new CustomRunner(ownCommand.clone(), String.valueOf(i),
                    UtilityMethods.getPropertyfromEnvOrSystem("localIdentifier"),
                    UtilityMethods.getPropertyfromEnvOrSystem("buildIdentifier"),
                    UtilityMethods.getPropertyfromEnvOrSystem("appUrl"),
                    UtilityMethods.getPropertyfromEnvOrSystem("browserstackErrorReportsDirectory"),
                    UtilityMethods.getPropertyfromEnvOrSystem("browserStackDataFile"),
                    UtilityMethods.getPropertyfromEnvOrSystem("BROWSERSTACK_TEST_ORCHESTRATION_DATA_DIR")));
            runner.start();
            runners.add(runner);
        }
        // Every runner is started before any join, so platforms run side by side; this loop
        // returns once the last one ends.
        for (Thread runner : runners) {
            runner.join();
        }
        Integer exitCode = BrowserStackConfig.getInstance().getExitCode();
        System.exit(exitCode == null ? 0 : exitCode);
    }

    /**
     * Publishes CREATE:PRE, which also gives this thread a new tracked instance. If an observer
     * has stored capabilities for this process's platform index, those replace the ones passed in.
     */
    public static Object beforeStartSession(Object driver, Object caps) {
        Map<String, Object> data = new HashMap<>();
        data.put("caps", caps);
        data.put("command", ((RemoteWebDriver) driver).getCommandExecutor());
        AutomationFramework.trackEvent(AutomationFrameworkState.CREATE, HookState.PRE, data);
        Object driverCaps = SdkCLI.getInstance().getAutomationFramework().getDriverCaps();
        return driverCaps != null ? driverCaps : caps;
    }

    /**
     * Advice bodies are copied into RemoteWebDriver's own methods, so they reach the event code
     * through these public static methods.
     */
    public static void trackEvent(AutomationFrameworkState state, HookState hook, String key, Object value) {
        Map<String, Object> data = new HashMap<>();
        data.put(key, value);
        AutomationFramework.trackEvent(state, hook, data);
    }

    static class StartSessionAdvice {
        @Advice.OnMethodEnter
        static void enter(@Advice.This Object driver,
                          @Advice.Argument(value = 0, readOnly = false, typing = Assigner.Typing.DYNAMIC) Object caps) {
            // caps is bound writable with dynamic typing, so this assignment replaces the first
            // argument of startSession before the method body runs.
            caps = SdkAgent.beforeStartSession(driver, caps);
        }

        /**
         * Exit advice with no throwable handler runs only when startSession returns normally, so
         * CREATE:POST is sent only after a successful start.
         */
        @Advice.OnMethodExit
        static void exit(@Advice.This Object driver) {
            SdkAgent.trackEvent(AutomationFrameworkState.CREATE, HookState.POST, "driver", driver);
        }
    }

    static class ExecuteAdvice {
        /**
         * PRE and POST both carry the CommandPayload under "command"; POST fires only when execute
         * returns without throwing.
         */
        @Advice.OnMethodEnter
        static void enter(@Advice.Argument(0) Object payload) {
            SdkAgent.trackEvent(AutomationFrameworkState.EXECUTE, HookState.PRE, "command", payload);
        }

        @Advice.OnMethodExit
        static void exit(@Advice.Argument(0) Object payload) {
            SdkAgent.trackEvent(AutomationFrameworkState.EXECUTE, HookState.POST, "command", payload);
        }
    }

    static class QuitAdvice {
        @Advice.OnMethodEnter
        static void enter(@Advice.This Object driver) {
            SdkAgent.trackEvent(AutomationFrameworkState.QUIT, HookState.PRE, "driver", driver);
        }
    }
}
