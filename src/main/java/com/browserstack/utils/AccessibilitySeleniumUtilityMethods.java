/*
 * Decides whether a driver may run accessibility scans. It needs a session id and the browser name
 * "chrome" in any case and, unless the caller waives it, an accessibility token.
 */
package com.browserstack.utils;

import org.openqa.selenium.remote.RemoteWebDriver;

public class AccessibilitySeleniumUtilityMethods {
    public static boolean isDriverCompatibleForAccessibility(RemoteWebDriver driver) {
        return isDriverCompatibleForAccessibility(driver, true);
    }

    public static boolean isDriverCompatibleForAccessibility(RemoteWebDriver driver, boolean requireAccessibilitySession) {
        if (driver.getSessionId() == null || !"chrome".equalsIgnoreCase(driver.getCapabilities().getBrowserName())) {
            return false;
        }
        String jwt = AccessibilityUtilityMethods.getAccessibilityAuthData().get(1);
        // A token that is unset, empty or the literal text "null" counts as absent.
        return !requireAccessibilitySession || !(UtilityMethods.isNullOrEmpty(jwt) || jwt.equals("null"));
    }
}
