/*
 * Reads the test-hub auth token and build id afresh on each call; BrowserStackConfig treats a
 * non-null build id as a test-hub session.
 */
package com.browserstack.testOps;

import com.browserstack.utils.UtilityMethods;

public class Config {
    private static final Config INSTANCE = new Config();

    public static Config getInstance() {
        return INSTANCE;
    }

    public String getAuthToken() {
        return UtilityMethods.getPropertyfromEnvOrSystem("BROWSERSTACK_TESTHUB_JWT");
    }

    public String getBuildHashedId() {
        return UtilityMethods.getPropertyfromEnvOrSystem("BROWSERSTACK_TESTHUB_UUID");
    }
}
