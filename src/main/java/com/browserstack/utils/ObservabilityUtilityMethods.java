/*
 * Cleans a comma-separated rerun list by trimming entries, dropping empty ones and later
 * duplicates while keeping first-seen order, so " a, ,b,a" becomes "a,b".
 */
package com.browserstack.utils;

import java.util.Arrays;
import java.util.stream.Collectors;

public class ObservabilityUtilityMethods {
    public static String getSanitizedRerunFeatures(String rerunTests) {
        return Arrays.stream(rerunTests.split(",")).map(String::trim).filter(feature -> !feature.isEmpty())
                .distinct().collect(Collectors.joining(","));
    }
}
