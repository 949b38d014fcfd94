/*
 * Collects scanner version, token and polling timeout in that fixed order, nulls included, so
 * callers can read them by position; index 1 is the token.
 */
package com.browserstack.utils;

import java.util.ArrayList;
import java.util.List;

public class AccessibilityUtilityMethods {
    public static ArrayList<String> getAccessibilityAuthData() {
        ArrayList<String> authData = new ArrayList<>();
        for (String name : List.of("ACCESSIBILITY_SCANNER_VERSION", "ACCESSIBILITY_JWT_TOKEN", "ACCESSIBILITY_POLLING_TIMEOUT")) {
            authData.add(UtilityMethods.getPropertyfromEnvOrSystem(name));
        }
        return authData;
    }
}
