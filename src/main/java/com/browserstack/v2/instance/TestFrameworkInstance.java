/*
 * Builds a FrameworkInstance for a test framework from its name and version.
 */
package com.browserstack.v2.instance;

public class TestFrameworkInstance extends FrameworkInstance {
    public TestFrameworkInstance(String frameworkName, String frameworkVersion) {
        super(frameworkName, frameworkVersion);
    }
}
