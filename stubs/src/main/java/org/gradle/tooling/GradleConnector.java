package org.gradle.tooling;

import java.io.File;

/**
 * Stand-in for the Gradle Tooling API, which Maven Central does not serve: only the members the SDK
 * calls. Builds run with the gradle command installed on this machine.
 */
public class GradleConnector {
    private File projectDirectory;

    public static GradleConnector newConnector() {
        return new GradleConnector();
    }

    public GradleConnector forProjectDirectory(File projectDirectory) {
        this.projectDirectory = projectDirectory;
        return this;
    }

    public ProjectConnection connect() {
        return new ProjectConnection(projectDirectory);
    }
}
