/*
 * Lazily created, process-wide holder of one TestFramework and one AutomationFramework. When
 * BROWSERSTACK_CLI_BIN_SESSION_ID is set and not empty, construction also adds a WebdriverModule
 * to its module list. getInstance is synchronized, so concurrent first calls build only one
 * instance.
 */
package com.browserstack.v2;

import com.browserstack.utils.UtilityMethods;
import com.browserstack.v2.framework.AutomationFramework;
import com.browserstack.v2.framework.TestFramework;
import com.browserstack.v2.module.BaseModule;
import com.browserstack.v2.module.WebdriverModule;

import java.util.ArrayList;
import java.util.List;

public class SdkCLI {
    private static SdkCLI instance;

    private final TestFramework testFramework = new TestFramework();
    private final AutomationFramework automationFramework = new AutomationFramework();
    private final List<BaseModule> modules = new ArrayList<>();

    private SdkCLI() {
        if (!UtilityMethods.isNullOrEmpty(UtilityMethods.getPropertyfromEnvOrSystem("BROWSERSTACK_CLI_BIN_SESSION_ID"))) {
            modules.add(new WebdriverModule());
        }
    }

    public static synchronized SdkCLI getInstance() {
        if (instance == null) {
            instance = new SdkCLI();
        }
        return instance;
    }

    public TestFramework getTestFramework() {
        return testFramework;
    }

    public AutomationFramework getAutomationFramework() {
        return automationFramework;
    }
}
