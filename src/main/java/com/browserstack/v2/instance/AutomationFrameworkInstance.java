/*
 * Driver-side FrameworkInstance; it adds nothing beyond the base class's name-and-version
 * constructor.
 */
package com.browserstack.v2.instance;

public class AutomationFrameworkInstance extends FrameworkInstance {
    public AutomationFrameworkInstance(String frameworkName, String frameworkVersion) {
        super(frameworkName, frameworkVersion);
    }
}
