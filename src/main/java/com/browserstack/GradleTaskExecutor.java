/*
 * Runs the task list from BROWSERSTACK_GRADLE_TASKS through the Gradle Tooling API, streams the
 * build's output to this process, and closes the connection when the build ends.
 */
package com.browserstack;

import com.browserstack.config.BrowserStackConfig;

import java.io.File;
import java.util.Map;

import org.gradle.tooling.GradleConnector;
import org.gradle.tooling.ProjectConnection;

/**
 * Runs the configured Gradle tasks on the project in the working folder, with the given environment.
 */
public class GradleTaskExecutor {
    public static void main(Map<String, String> environment) {
        try (ProjectConnection connection = GradleConnector.newConnector()
                .forProjectDirectory(new File(System.getProperty("user.dir"))).connect()) {
            connection.newBuild()
                    .forTasks(BrowserStackConfig.getInstance().getGradleMConfig().trim().split("[,\\s]+"))
                    .setEnvironmentVariables(environment)
                    .setStandardOutput(System.out)
                    .setStandardError(System.err)
                    .run();
        }
    }
}
