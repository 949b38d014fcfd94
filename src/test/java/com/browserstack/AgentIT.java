/*
 * Launches TestNG in a separate JVM with the built agent jar attached. It checks, through a
 * CliStandIn that records gRPC calls and stores session updates, that the tests run once per
 * platform count and that each session's start, stop and result are reported. runWithAgent builds
 * that child process and returns its exit code. The test runs it twice against one CliStandIn,
 * which is stopped in finally.
 */
package com.browserstack;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import standin.CliStandIn;

/**
 * Runs TestNG tests through the built agent jar, as a user attaches it.
 */
class AgentIT {
    /**
     * A TestNG test that always throws, so a run of it must end with a nonzero exit code.
     */
    public static class FailingTest {
        @org.testng.annotations.Test
        public void fails() {
            throw new AssertionError("fails on purpose");
        }
    }

    private static int runWithAgent(CliStandIn standIn, String platformCount, String testClass) throws Exception {
        // The dependency class path must already be in target/classpath.txt; the test classes are
        // appended so TestNG can load the class named by -testclass.
        String classPath = Files.readString(Path.of("target/classpath.txt")) + File.pathSeparator + "target/test-classes";
        ProcessBuilder builder = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-javaagent:target/sdk-1.0.jar",
                "-cp", classPath, "org.testng.TestNG", "-d", "target/testng-output", "-testclass", testClass).inheritIO();
        builder.environment().putAll(Map.of("BROWSERSTACK_PLATFORM_COUNT", platformCount, "BROWSERSTACK_CLI_BIN_SESSION_ID", "bin-session",
                "BROWSERSTACK_CLI_BIN_LISTEN_ADDR", standIn.getListenAddress(), "BROWSERSTACK_API_URL", standIn.getApiUrl(),
                "BROWSERSTACK_USERNAME", "user", "BROWSERSTACK_ACCESS_KEY", "key", "ACCESSIBILITY_JWT_TOKEN", "a11y-jwt",
                "ACCESSIBILITY_SCRIPTS_FILE", "../stubs/accessibility-scripts.json"));
        return builder.start().waitFor();
    }

    @Test
    void agentRunsTheTestsOncePerPlatformAndReportsEachSession() throws Exception {
        CliStandIn standIn = CliStandIn.start("bin-session", "user", "key");
        try {
            assertEquals(0, runWithAgent(standIn, "2", "example.ScanExample"));
            // Each driverInit line begins "driverInit platform=N", which is 21 characters, so
            // cutting there drops the caps and leaves one entry per platform index.
            assertEquals(Set.of("driverInit platform=0", "driverInit platform=1"), standIn.calls.stream()
                    .filter(call -> call.startsWith("driverInit")).map(call -> call.substring(0, 21)).collect(Collectors.toSet()));
            assertEquals(2, standIn.sessions.size());
            for (String sessionId : standIn.sessions.keySet()) {
                assertEquals(Map.of("name", "scanLocalPage", "status", "passed", "reason", ""), standIn.sessions.get(sessionId));
                for (String call : new String[] {"start", "stop"}) {
                    // Each session needs a successful start call and a successful stop call, on
                    // platform 0 or 1, that carry its id.
                    assertTrue(standIn.calls.stream().anyMatch(line -> line.matches(call + " platform=[01] session=" + sessionId + " success=true")));
                }
            }
            assertNotEquals(0, runWithAgent(standIn, "1", FailingTest.class.getName()));
        } finally {
            standIn.stop();
        }
    }
}
