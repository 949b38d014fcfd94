/*
 * Key names for automation framework state entries, kept in one place so every reader and writer
 * spells them the same.
 */
package com.browserstack.v2.framework.constants;

public class AutomationFrameworkConstants {
    public static final String KEY_FRAMEWORK_SESSION_ID = "framework_session_id";
    public static final String KEY_HUB_URL = "hub_url";
    public static final String KEY_IS_BROWSERSTACK_HUB = "is_browserstack_hub";
    public static final String KEY_CAPABILITIES = "capabilities";
}
