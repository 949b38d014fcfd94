/*
 * Guesses the test framework by probing a class loader for one marker class per framework, and
 * returns the first name found, or null when none loads.
 */
package com.browserstack.utils;

import java.util.LinkedHashMap;
import java.util.Map;

public class FrameworkDetectionUtils {
    /**
     * LinkedHashMap keeps insertion order, and that order sets priority: a class path with both
     * the "serenity" and "testng" markers reports "serenity".
     */
    private static final Map<String, String> MARKER_CLASSES = new LinkedHashMap<>();

    static {
        MARKER_CLASSES.put("serenity", "net.serenitybdd.core.Serenity");
        MARKER_CLASSES.put("gauge", "com.thoughtworks.gauge.Gauge");
        MARKER_CLASSES.put("cucumber", "io.cucumber.java.Scenario");
        MARKER_CLASSES.put("testng", "org.testng.TestNG");
        MARKER_CLASSES.put("junit5", "org.junit.jupiter.api.Test");
        MARKER_CLASSES.put("junit4", "org.junit.Test");
    }

    public static String getAutoDetectedFramework(ClassLoader classLoader) {
        ClassLoader loader = classLoader != null ? classLoader : Thread.currentThread().getContextClassLoader();
        for (Map.Entry<String, String> entry : MARKER_CLASSES.entrySet()) {
            try {
                // initialize=false only checks that the class can be found, without running its
                // static initializers.
                Class.forName(entry.getValue(), false, loader);
                return entry.getKey();
            } catch (ClassNotFoundException e) {
                // not on this class path
            }
        }
        return null;
    }
}
