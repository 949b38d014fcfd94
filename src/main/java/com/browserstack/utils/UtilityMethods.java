/*
 * Shared static helpers: config lookup that prefers environment variables over system properties,
 * null-or-empty checks, stack-trace text, dotted-version comparison and the current platform
 * index.
 */
package com.browserstack.utils;

import java.io.PrintWriter;
import java.io.StringWriter;

public class UtilityMethods {
    public static boolean isNullOrEmpty(String value) {
        return value == null || value.isEmpty();
    }

    public static String getPropertyfromEnvOrSystem(String name) {
        String value = System.getenv(name);
        return value != null ? value : System.getProperty(name);
    }

    public static String getStackTraceAsString(Throwable throwable) {
        StringWriter writer = new StringWriter();
        throwable.printStackTrace(new PrintWriter(writer));
        return writer.toString();
    }

    /**
     * Compares dot-separated integers left to right, padding the shorter version with zeros. "1.2"
     * against "1.10" is true since 2 < 10, and "1.0" against "1" is false because they are equal.
     * A non-numeric part throws NumberFormatException.
     */
    public static boolean isComparableVersionSmall(String version, String other) {
        String[] parts = version.split("\\.");
        String[] otherParts = other.split("\\.");
        for (int i = 0; i < Math.max(parts.length, otherParts.length); i++) {
            int part = i < parts.length ? Integer.parseInt(parts[i]) : 0;
            int otherPart = i < otherParts.length ? Integer.parseInt(otherParts[i]) : 0;
            if (part != otherPart) {
                return part < otherPart;
            }
        }
        return false;
    }

    public static long getCurrentThreadId() {
        return Thread.currentThread().getId();
    }

    public static Integer getRunningPlatformIndex() {
        String platformIndex = getPropertyfromEnvOrSystem("platformIndex");
        // An unset or empty index means platform 0.
        return isNullOrEmpty(platformIndex) ? 0 : Integer.parseInt(platformIndex);
    }
}
