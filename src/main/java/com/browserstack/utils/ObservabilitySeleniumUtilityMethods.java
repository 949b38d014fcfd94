/*
 * Returns a driver's remote server address as text, or null when reflection on its executor fails;
 * a null URL becomes the text "null".
 */
package com.browserstack.utils;

import org.openqa.selenium.remote.RemoteWebDriver;

public class ObservabilitySeleniumUtilityMethods {
    public static String getRemoteServerURL(RemoteWebDriver driver) {
        try {
            return String.valueOf(SeleniumMethodUtils.getURLFromCommandExecutor(driver.getCommandExecutor()));
        } catch (ReflectiveOperationException e) {
            return null;
        }
    }
}
