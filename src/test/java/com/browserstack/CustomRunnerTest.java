/*
 * Runs CustomRunner on its own thread with small shell commands and checks what the launched child
 * receives: the environment built from the platform index and system properties, rerun tests
 * shaped for the detected framework, debug agent options, the stored exit code and Gradle tasks.
 * The framework is picked through a marker class on the thread's context class loader.
 */
package com.browserstack;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.browserstack.config.BrowserStackConfig;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import net.bytebuddy.ByteBuddy;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CustomRunnerTest {
    @TempDir
    Path dir;
    /**
     * Names given to set, cleared after each test so that settings do not leak between tests.
     */
    private final List<String> settings = new ArrayList<>();

    private void set(String name, String value) {
        System.setProperty(name, value);
        settings.add(name);
    }

    @AfterEach
    void clearSettings() {
        settings.forEach(System::clearProperty);
    }

    /** Runs the command on a thread whose class path also holds the framework's marker class. */
    private void run(String[] command, String platformIndex, String frameworkMarker) throws InterruptedException {
        Thread thread = new Thread(new CustomRunner(command, platformIndex, null, "build-1", null, null, null, null));
        if (frameworkMarker != null) {
            // ByteBuddy defines an empty class under the marker name in a new loader whose parent
            // is this test's loader, which makes the framework class visible through the thread's
            // context loader.
            thread.setContextClassLoader(new ByteBuddy().subclass(Object.class).name(frameworkMarker).make()
                    .load(getClass().getClassLoader()).getLoaded().getClassLoader());
        }
        thread.start();
        // Waits for CustomRunner's run to return before the caller reads what the child wrote.
        thread.join();
    }

    private Map<String, String> childEnvironment(String platformIndex, String frameworkMarker) throws Exception {
        Path out = dir.resolve("env");
        run(new String[] {"bash", "-c", "env > " + out}, platformIndex, frameworkMarker);
        // Keeps lines that contain '=' and splits at the first one, so values holding '=' stay
        // whole; a repeated key keeps its first value.
        return Files.readAllLines(out).stream().filter(line -> line.contains("="))
                .collect(Collectors.toMap(line -> line.split("=")[0], line -> line.substring(line.indexOf('=') + 1), (a, b) -> a));
    }

    @Test
    void childSeesThePlatformSettingsAndGaugeRerunSpecs() throws Exception {
        set("ACCESSIBILITY_SCANNER_VERSION", "1.2");
        set("ACCESSIBILITY_JWT_TOKEN", "a11y-jwt");
        set("BROWSERSTACK_TESTHUB_JWT", "hub-jwt");
        set("BROWSERSTACK_TESTHUB_UUID", "build-uuid");
        set("BROWSERSTACK_RERUN_TESTS", " specs/a.spec:12, specs/b.spec:3,::");
        Map<String, String> env = childEnvironment("1", "com.thoughtworks.gauge.Gauge");
        assertEquals("1", env.get("platformIndex"));
        // Unset settings reach the child as the text null.
        assertEquals("null", env.get("localIdentifier"));
        assertEquals("build-1", env.get("buildIdentifier"));
        assertEquals("1.2", env.get("ACCESSIBILITY_SCANNER_VERSION"));
        assertEquals("a11y-jwt", env.get("ACCESSIBILITY_JWT_TOKEN"));
        assertEquals("null", env.get("ACCESSIBILITY_POLLING_TIMEOUT"));
        assertEquals("hub-jwt", env.get("BROWSERSTACK_TESTHUB_JWT"));
        assertEquals("build-uuid", env.get("OBSERVABILITY_BUILD_HASHED_ID"));
        assertEquals("build-uuid", env.get("BROWSERSTACK_TESTHUB_UUID"));
        assertEquals("gauge", env.get("BROWSERSTACK_DETECTED_FRAMEWORK"));
        // Rerun entries become space-separated paths: whitespace is trimmed, the :line suffix is
        // dropped and the :: entry is skipped.
        assertEquals("specs/a.spec specs/b.spec", env.get("gauge_specs_dir"));
        assertFalse(env.containsKey("cucumber.features"));
    }

    @Test
    void serenityChildGetsTheSanitizedRerunFeatures() throws Exception {
        set("BROWSERSTACK_TESTHUB_UUID", "build-uuid");
        set("BROWSERSTACK_RERUN_TESTS", " a.feature, ,b.feature,a.feature");
        Map<String, String> env = childEnvironment("0", "net.serenitybdd.core.Serenity");
        // Features stay comma-separated, with the blank entry removed and the repeated a.feature
        // kept once.
        assertEquals("a.feature,b.feature", env.get("cucumber.features"));
        assertFalse(env.containsKey("gauge_specs_dir"));
    }

    @Test
    void debugAgentKeepsAFreePortOnPlatformZeroAndIsDroppedElsewhere() throws Exception {
        String[] args = {"java", "-agentlib:jdwp=transport=dt_socket,server=y,address=5005", "-version"};
        new CustomRunner(args, "0", null, null, null, null, null, null);
        // On platform 0 the jdwp option is rewritten in place: suspend=y is added and port 5005 is
        // replaced by address=*: and a port number.
        assertTrue(args[1].matches("-agentlib:jdwp=transport=dt_socket,server=y,suspend=y,address=\\*:\\d+"), args[1]);

        Path out = dir.resolve("args");
        // sh -c puts its first extra word in $0, so echo prints the rest; on platform 1 both jdwp
        // options must be dropped, which leaves only last.
        run(new String[] {"sh", "-c", "echo \"$@\" > " + out, "sh", "-agentlib:jdwp=a", "-agentlib:jdwp=b", "last"}, "1", null);
        assertEquals("last", Files.readString(out).trim());
    }

    @Test
    void aChildThatCannotStartFailsAndOnlyTheFirstNonzeroExitCodeIsStored() throws Exception {
        run(new String[] {"sh", "-c", "exit 0"}, "0", null);
        assertNull(BrowserStackConfig.getInstance().getExitCode());
        run(new String[] {dir.resolve("missing").toString()}, "0", null);
        run(new String[] {"sh", "-c", "exit 5"}, "1", null);
        // The missing executable cannot start and stores 1; the later exit 5 does not replace it.
        assertEquals(1, BrowserStackConfig.getInstance().getExitCode());
    }

    @Test
    void gradleTasksRunInTheWorkingFolderWithThePlatformEnvironment() throws Exception {
        Files.writeString(dir.resolve("build.gradle"),
                "task writePlatform { doLast { file('platform.txt').text = System.getenv('platformIndex') } }");
        set("BROWSERSTACK_GRADLE_TASKS", "writePlatform");
        String workingFolder = System.getProperty("user.dir");
        // The Gradle project folder is expected to be user.dir, which is restored in finally so
        // that later tests keep the real one.
        System.setProperty("user.dir", dir.toString());
        try {
            run(new String[] {"false"}, "2", null);
        } finally {
            System.setProperty("user.dir", workingFolder);
        }
        assertEquals("2", Files.readString(dir.resolve("platform.txt")));
    }
}
