/*
 * Runs the tasks as a gradle --no-daemon process in the project folder, where the Tooling API
 * builds through a Gradle daemon connection.
 */
package org.gradle.tooling;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the Gradle Tooling API's build launcher (see GradleConnector): runs the tasks with
 * the gradle command in the project folder.
 */
public class BuildLauncher {
    private final File projectDirectory;
    private final List<String> command = new ArrayList<>(List.of("gradle", "--no-daemon"));
    private Map<String, String> environment;
    private OutputStream standardOutput = OutputStream.nullOutputStream();
    private OutputStream standardError = OutputStream.nullOutputStream();

    BuildLauncher(File projectDirectory) {
        this.projectDirectory = projectDirectory;
    }

    public BuildLauncher forTasks(String... tasks) {
        command.addAll(List.of(tasks));
        return this;
    }

    public BuildLauncher setEnvironmentVariables(Map<String, String> environment) {
        this.environment = environment;
        return this;
    }

    public BuildLauncher setStandardOutput(OutputStream standardOutput) {
        this.standardOutput = standardOutput;
        return this;
    }

    public BuildLauncher setStandardError(OutputStream standardError) {
        this.standardError = standardError;
        return this;
    }

    public void run() {
        ProcessBuilder builder = new ProcessBuilder(command).directory(projectDirectory);
        if (environment != null) {
            builder.environment().clear();
            builder.environment().putAll(environment);
        }
        try {
            Process process = builder.start();
            Thread errorCopy = new Thread(() -> copy(process.getErrorStream(), standardError));
            errorCopy.start();
            copy(process.getInputStream(), standardOutput);
            errorCopy.join();
            int exitCode = process.waitFor();
            if (exitCode != 0) {
                // Here a failed build throws IllegalStateException, whereas the Tooling API's
                // run() throws BuildException.
                throw new IllegalStateException("Gradle build " + command + " failed with exit code " + exitCode);
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IllegalStateException(e);
        }
    }

    private static void copy(InputStream from, OutputStream to) {
        try {
            from.transferTo(to);
            to.flush();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
