/*
 * Runs accessibility scans and result-fetching scripts through a Selenium RemoteWebDriver,
 * retrying failed attempts and timing each one with PerformanceTester. The public entry points
 * check the driver and inputs, then pass a supplier to runWithRetries. runWithRetries makes up to
 * maxRetries + 1 attempts and returns null instead of throwing once all of them fail.
 * setScriptTimeout keeps a per-thread script timeout that is re-applied before each attempt, and
 * retryPerformScan always ends by restoring 30 seconds. performScan blocks overlapping scans with
 * a flag on the shared Context, and clears it in a finally block so a failed attempt does not
 * block the next one.
 */
package com.browserstack.accessibility;

import browserstack.shaded.org.json.simple.JSONObject;
import browserstack.shaded.org.json.simple.parser.JSONParser;
import browserstack.shaded.org.slf4j.Logger;

import com.browserstack.logger.BrowserstackLoggerFactory;
import com.browserstack.monitoring.Events;
import com.browserstack.monitoring.MeasureAspect;
import com.browserstack.monitoring.PerformanceTester;
import com.browserstack.utils.AccessibilitySeleniumUtilityMethods;
import com.browserstack.utils.UtilityMethods;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;

import org.openqa.selenium.JavascriptExecutor;
import org.openqa.selenium.WebDriver;
import org.openqa.selenium.remote.RemoteWebDriver;

/**
 * Helper class to handle retry logic for accessibility operations
 */
public class AccessibilityRetryHelper {

    private static final Logger LOGGER = BrowserstackLoggerFactory.getLogger(AccessibilityRetryHelper.class);

    /**
     * Applied after every perform-scan call; since setScriptTimeout stores any positive value, it
     * also becomes the thread's stored timeout for later re-applies.
     */
    private static int defaultScriptTimeout = 30;
    /**
     * Kept per thread, so parallel tests do not overwrite each other's. 0 means no timeout has been
     * stored yet, so a re-apply does nothing.
     */
    private static final ThreadLocal<Integer> currentScriptTimeout = ThreadLocal.withInitial(() -> 0);

    public static class RetryConfig {
        private int maxRetries = 1;

        public RetryConfig setMaxRetries(int maxRetries) {
            // Values below 1 are raised to 1, so the default and setMaxRetries(0) both give two
            // attempts in total, while setMaxRetries(3) gives four.
            this.maxRetries = Math.max(maxRetries, 1);
            return this;
        }

        public int getMaxRetries() {
            return maxRetries;
        }

    }

    public static Map<String, Object> retryPerformScan(WebDriver driver, String methodName, JSONObject options, boolean convertToJavascriptObject) {
        return retryPerformScan(driver, methodName, options, convertToJavascriptObject, new RetryConfig());
    }

    public static Map<String, Object> retryPerformScan(WebDriver driver, String methodName, JSONObject options, boolean convertToJavascriptObject, RetryConfig retryConfig) {

        String label = MeasureAspect.getRandomizedLabel(Events.SDK_A11Y_PERFORM_SCAN.toString());
        PerformanceTester.mark(label + ":start");
        // A one-element array lets the lambda record a failure that the finally block reads for
        // the metrics, since a lambda cannot assign a local variable.
        Exception[] perfScanException = new Exception[1];

        try {
            return runWithRetries((RemoteWebDriver) driver,
                    () -> {
                        try {
                            return performScan(driver, methodName, options, convertToJavascriptObject);
                        } catch (Exception e) {
                            perfScanException[0] = e;
                            // The rethrown failure is caught by runWithRetries, which counts the
                            // attempt as failed and tries again.
                            throw new RuntimeException(e);
                        }
                    }, retryConfig, "accessibility scan");
        } finally {
            Map<String, String> metadata = new HashMap<>();
            // Session metadata is read only when a driver exists; a null driver still reaches the
            // metrics call, and the timeout reset below logs and swallows the resulting error.
            if (driver != null) {
                metadata.put("url", driver.getCurrentUrl());
                metadata.put("automation_session_id", ((RemoteWebDriver) driver).getSessionId().toString());
            }
            metadata.put("testhub_btcer_uuid", (String) options.get("thTestRunUuid"));

            // Any failure whose message mentions "script timeout" is reported as
            // ScriptTimeoutException, other failures keep their own message, and success reports
            // null.
            String errorMessage = (perfScanException[0] != null) ?
                    (perfScanException[0].getMessage().contains("script timeout") ?
                            "ScriptTimeoutException" : perfScanException[0].getMessage())
                    : null;

            // The array keeps the last exception from any attempt, so a scan that failed once and
            // then succeeded on retry is still reported as unsuccessful. A null return from
            // performScan for an incompatible driver counts as success.
            PerformanceTester.end(Events.SDK_A11Y_PERFORM_SCAN.toString(), label + ":start", label + ":end", (perfScanException[0] == null), errorMessage, null, metadata, methodName);

            // Always reset script timeout to default value
            setScriptTimeout((RemoteWebDriver) driver, defaultScriptTimeout);
        }
    }

    private static <T> T runWithRetries(RemoteWebDriver driver, Supplier<T> operation, RetryConfig config, String operationName) {
        Exception lastException = null;
        // A zero here does not set the timeout to zero: setScriptTimeout treats it as a request to
        // re-apply the thread's stored value, if there is one.
        setScriptTimeout(driver, 0);

        LOGGER.info("Starting {} with up to {} retries", operationName, config.getMaxRetries());

        // Attempts run from 0 to maxRetries inclusive, so maxRetries 1 means two tries. A null
        // result counts as success and ends the loop, which is why performScan's early returns are
        // never retried.
        for (int attempt = 0; attempt <= config.getMaxRetries(); attempt++) {
            try {
                // Apply the current script timeout
                setScriptTimeout(driver, currentScriptTimeout.get());

                // Execute the operation
                T result = operation.get();

                // If operation succeeds, return the result
                LOGGER.info("Successfully completed {} after {} attempts result={}", operationName, attempt, result);

                return result;

            } catch (Exception e) {
                lastException = e;

                // Initial try (attempt 0) is not counted as retry
                LOGGER.debug("Attempt {} failed for {}: {}", attempt + 1, operationName, e.getMessage());
            }
        }

        // All retries are exhausted: log the error and return null instead of throwing.
        LOGGER.error("Failed to complete {} after {} attempts. Last error: {}",
                operationName, config.getMaxRetries() + 1, lastException != null ? lastException.getMessage() : "Unknown error");
        return null;
    }


    private static Map<String, Object> performScan(WebDriver driver, String methodName, JSONObject options, boolean convertToJavascriptObject) {
        // Returning null here instead of throwing makes runWithRetries treat the attempt as
        // finished.
        if (driver==null || !AccessibilitySeleniumUtilityMethods.isDriverCompatibleForAccessibility((RemoteWebDriver) driver)) {
            LOGGER.debug("Driver not compatible for accessibility scan");
            return null;
        }
        Context context = Context.getContext();
        // Check if a scan is already in progress
        if (context.isA11yScanStarted()) {
            LOGGER.debug("Accessibility scan already in progress");
            return null;
        }

        try {
            context.setA11yScanStarted(true);

            Map<String, Object> result;
            // When converting, the options are formatted into the script text and run
            // synchronously, returning a JSON string to parse. Otherwise the options are passed as
            // the async script's argument, and its result is cast straight to a map.
            if(convertToJavascriptObject) {
                String scanResult = (String) ((RemoteWebDriver) driver).executeScript(String.format(Scripts.getInstance().getPerformScan(), options));
                result = parseScanResult(scanResult);
            } else {
                result = (Map<String, Object>) ((JavascriptExecutor) driver).executeAsyncScript(Scripts.getInstance().getPerformScan(), options);
            }

            LOGGER.debug("Accessibility scan completed successfully for {}", methodName);
            return result;
        } catch (Exception e) {
            LOGGER.warn("Accessibility perform scan failed: {}", UtilityMethods.getStackTraceAsString(e));
            // The exception is rethrown so the supplier records it and the loop retries; the
            // finally block clears the in-progress flag before it propagates.
            throw e;
        } finally {
            context.setA11yScanStarted(false);
        }
    }

    /**
     * Sets script timeout on the driver if a positive value is given, otherwise re-applies the current one
     */
    public static void setScriptTimeout(RemoteWebDriver driver, Integer scriptTimeout) {
        try {
            // Example: 45 stores and applies 45 seconds, and a later call with null, 0 or a
            // negative value re-applies 45. Until a positive value is stored on this thread, such
            // calls do nothing, and driver errors, including a null driver, are only logged.
            if (scriptTimeout != null && scriptTimeout > 0) {
                // Store the timeout value for later reuse
                currentScriptTimeout.set(scriptTimeout);
                // Always apply script timeout
                driver.manage().timeouts().setScriptTimeout(currentScriptTimeout.get(), TimeUnit.SECONDS);
                LOGGER.debug("Set script timeout to {} seconds for accessibility operation", currentScriptTimeout.get());
            } else {
                // If no explicit timeout is provided or it's 0, re-apply the stored timeout
                if (currentScriptTimeout.get() > 0) {
                    driver.manage().timeouts().setScriptTimeout(currentScriptTimeout.get(), TimeUnit.SECONDS);
                    LOGGER.debug("Reset script timeout to default {} seconds after accessibility operation", currentScriptTimeout.get());
                }
            }
        } catch (Exception e) {
            LOGGER.debug("Could not set script timeout: {}", e.getMessage());
        }
    }

    private static Map<String, Object> parseScanResult(String result) {
        try {
            JSONParser parser = new JSONParser();

            Object parsed = parser.parse(result);

            // A JSON object is returned as it is. A JSON array, a bare number, null, or a string
            // that does not decode to an object all end as an empty map, the last one through the
            // caught ClassCastException.
            if (parsed instanceof JSONObject) {
                return (JSONObject) parsed;
            } else if (parsed instanceof String) {
                // Sometimes the result comes as a string that needs to be parsed again
                return (JSONObject) parser.parse((String) parsed);
            }
        } catch (Exception e) {
            LOGGER.debug("Error parsing accessibility result: {}", e.getMessage());
        }

        // Return empty map if parsing fails
        return new HashMap<>();
    }


    public static Object runWebAccessibilityResultScript(String type, RemoteWebDriver driver, Integer scriptTimeout) {
        return runWebAccessibilityResultScript(type, driver, new RetryConfig(), scriptTimeout);
    }

    public static Object runWebAccessibilityResultScript(String type, RemoteWebDriver driver, RetryConfig retryConfig, Integer scriptTimeout) {

        // Each early exit returns the type's empty value: an empty list for getResults, an empty
        // map for getResultsSummary, and null for any other type.
        if (driver == null) {
            LOGGER.debug("Driver is null, cannot execute accessibility result script");
            return getEmptyResultForType(type);
        }

        // Check basic driver compatibility for wrapper functions
        if (!AccessibilitySeleniumUtilityMethods.isDriverCompatibleForAccessibility(driver, false)) {
            LOGGER.debug("Driver not compatible for accessibility operations");
            return getEmptyResultForType(type);
        }
        boolean isValid = type.equals("getResults") || type.equals("getResultsSummary");
        if (!isValid) {
            LOGGER.warn("Invalid result type: {}", type);
            return getEmptyResultForType(type);
        }

        String operationName = "accessibility " + type;
        Events eventName;
        // The default branch cannot be reached after the validity check above; it only keeps
        // eventName definitely assigned.
        switch (type) {
            case "getResultsSummary":
                eventName = Events.SDK_A11Y_GET_RESULTS_SUMMARY;
                break;
            case "getResults":
                eventName = Events.SDK_A11Y_GET_RESULTS;
                break;
            default:
                eventName = Events.SDK_A11Y_GET_RESULTS;
        }
        // The caller's timeout is stored here, then re-applied before each attempt. If every
        // attempt fails, the result is null rather than the type's empty value.
        setScriptTimeout(driver, scriptTimeout);
        return runWithRetries(driver,
                () -> executeResultScript(type, driver, eventName), retryConfig, operationName);
    }

    private static Object executeResultScript(String type, RemoteWebDriver driver, Events eventName) {

        // Select the script based on the type
        Scripts scripts = Scripts.getInstance();
        String script;
        switch (type) {
            case "getResultsSummary":
                script = scripts.getGetResultsSummary();
                break;
            case "getResults":
                script = scripts.getGetResults();
                break;
            default:
                LOGGER.warn("Unknown result type: {}", type);
                script = null;
        }

        if (script == null) {
            LOGGER.debug("Script missing for result type: {}", type);
            return getEmptyResultForType(type);
        }

        // Times the get_results/get_results_summary script execution
        String label = MeasureAspect.getRandomizedLabel(eventName.toString());
        PerformanceTester.mark(label + ":start");
        Map<String, String> metadata = new HashMap<>();
        metadata.put("url", driver.getCurrentUrl());
        metadata.put("automation_session_id", driver.getSessionId().toString());
        // result stays null only if the script threw, because a null return is swapped for the
        // empty value, so the finally block marks exactly the failed executions as unsuccessful.
        Object result = null;
        try {
            // Apply the current script timeout
            setScriptTimeout(driver, currentScriptTimeout.get());

            LOGGER.debug("Executing accessibility {} script", type);

            result = driver.executeAsyncScript(script);

            if (result == null) {
                LOGGER.debug("No results returned from accessibility {} script", type);

                // Return appropriate empty result based on type
                result = getEmptyResultForType(type);
            }

            LOGGER.debug("Successfully executed accessibility {} script", type);
        } catch (Exception e) {
            LOGGER.debug("Error executing accessibility {} script: {}", type, e.getMessage());

            // Rethrow for retry mechanism to handle
            throw new RuntimeException("Failed to execute accessibility script", e);
        } finally {
            String message = (result != null) ? null : "No results returned";
            PerformanceTester.end(eventName.toString(), label + ":start", label + ":end", (result != null), message, null, metadata, null);
        }

        return result;
    }

    /**
     * Helper method to return appropriate empty result based on operation type
     */
    private static Object getEmptyResultForType(String type) {
        switch (type) {
            case "getResults":
                return new ArrayList<>();
            case "getResultsSummary":
                return new HashMap<>();
            default:
                return null;
        }
    }

}
