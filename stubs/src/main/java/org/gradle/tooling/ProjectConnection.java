package org.gradle.tooling;

import java.io.File;

/**
 * Stand-in for the Gradle Tooling API's project connection (see GradleConnector).
 */
public class ProjectConnection implements AutoCloseable {
    private final File projectDirectory;

    ProjectConnection(File projectDirectory) {
        this.projectDirectory = projectDirectory;
    }

    public BuildLauncher newBuild() {
        return new BuildLauncher(projectDirectory);
    }

    @Override
    public void close() {
        // each build runs to its end in run(), so no daemon connection is left to release
    }
}
