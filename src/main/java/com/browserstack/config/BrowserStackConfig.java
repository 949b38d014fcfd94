/*
 * Process settings read afresh on each call from environment variables or system properties, plus
 * an exit code held in memory that the launcher in SdkAgent exits with.
 */
package com.browserstack.config;

import com.browserstack.testOps.Config;
import com.browserstack.utils.FrameworkDetectionUtils;
import com.browserstack.utils.UtilityMethods;

import org.openqa.selenium.BuildInfo;

public class BrowserStackConfig {
    private static final BrowserStackConfig INSTANCE = new BrowserStackConfig();

    /**
     * volatile so a value set on one thread is visible to another; it stays null until setExitCode
     * runs, and SdkAgent treats null as exit status 0.
     */
    private volatile Integer exitCode;

    public static BrowserStackConfig getInstance() {
        return INSTANCE;
    }

    /**
     * True only when a test-hub build id is set and detection names exactly this framework.
     * Detection returns the first marker found, so a class path holding both the "serenity" and
     * "testng" markers counts as "serenity".
     */
    private boolean isTestOpsSession(String framework) {
        return Config.getInstance().getBuildHashedId() != null
                && framework.equals(FrameworkDetectionUtils.getAutoDetectedFramework(null));
    }

    public boolean isTestOpsSerenitySession() {
        return isTestOpsSession("serenity");
    }

    public boolean isGaugeTestOpsSession() {
        return isTestOpsSession("gauge");
    }

    public String getRerunTests() {
        return UtilityMethods.getPropertyfromEnvOrSystem("BROWSERSTACK_RERUN_TESTS");
    }

    public String getGradleMConfig() {
        return UtilityMethods.getPropertyfromEnvOrSystem("BROWSERSTACK_GRADLE_TASKS");
    }

    public Integer getExitCode() {
        return exitCode;
    }

    public void setExitCode(int exitCode) {
        this.exitCode = exitCode;
    }

    public String getSeleniumVersion() {
        return new BuildInfo().getReleaseLabel();
    }

    public String getUserName() {
        return UtilityMethods.getPropertyfromEnvOrSystem("BROWSERSTACK_USERNAME");
    }

    public String getAccessKey() {
        return UtilityMethods.getPropertyfromEnvOrSystem("BROWSERSTACK_ACCESS_KEY");
    }

    public String getApiUrl() {
        return UtilityMethods.getPropertyfromEnvOrSystem("BROWSERSTACK_API_URL");
    }
}
