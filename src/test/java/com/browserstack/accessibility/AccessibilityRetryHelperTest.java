/*
 * Drives AccessibilityRetryHelper against one headless Chromium shared by all tests, with the scan
 * scripts read from the file named in ACCESSIBILITY_SCRIPTS_FILE. The tests check scan results in
 * both modes and the result scripts. They also check that a scan already under way gives null
 * without running, that a failing scan is retried, and that a closed driver gets empty results.
 */
package com.browserstack.accessibility;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import browserstack.shaded.org.json.simple.JSONObject;

import com.browserstack.accessibility.AccessibilityRetryHelper.RetryConfig;

import example.ScanExample;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.openqa.selenium.remote.RemoteWebDriver;

class AccessibilityRetryHelperTest {
    private static RemoteWebDriver driver;

    @BeforeAll
    static void openChromium() throws IOException {
        System.setProperty("ACCESSIBILITY_JWT_TOKEN", "a11y-jwt");
        System.setProperty("ACCESSIBILITY_SCRIPTS_FILE", "../stubs/accessibility-scripts.json");
        driver = ScanExample.openChromium();
    }

    @AfterAll
    static void quit() {
        driver.quit();
        System.clearProperty("ACCESSIBILITY_JWT_TOKEN");
    }

    @Test
    void scanFindsThePageIssuesInBothModesAndResultScriptsReportThem() throws IOException {
        driver.get(ScanExample.writePage("<img src='a.png'><label>Name <input></label><button></button>"));
        driver.manage().timeouts().scriptTimeout(Duration.ofSeconds(5));
        // The page has an image without alt and a button without a name, so both scan modes are
        // expected to report 2 issues; the label wraps its input and adds none.
        assertEquals(2L, AccessibilityRetryHelper.retryPerformScan(driver, "scan", new JSONObject(), true).get("issues"));
        // The scan with true is expected to leave the script timeout at 30 seconds, up from the 5
        // set above.
        assertEquals(Duration.ofSeconds(30), driver.manage().timeouts().getScriptTimeout());
        assertEquals(2L, AccessibilityRetryHelper.retryPerformScan(driver, "scan", new JSONObject(), false).get("issues"));

        List<Map<String, Object>> results = (List<Map<String, Object>>) AccessibilityRetryHelper.runWebAccessibilityResultScript("getResults", driver, 10);
        assertEquals(List.of("image-alt", "button-name"), results.stream().map(issue -> issue.get("rule")).toList());
        assertEquals(Map.of("image-alt", 1L, "button-name", 1L),
                AccessibilityRetryHelper.runWebAccessibilityResultScript("getResultsSummary", driver, 10));
        // getViolations is expected to give null.
        assertNull(AccessibilityRetryHelper.runWebAccessibilityResultScript("getViolations", driver, 10));
    }

    @Test
    void scanInProgressGivesNullWithoutRunningTheScript() throws IOException {
        driver.get(ScanExample.writePage("<img src='a.png'>"));
        Context.getContext().setA11yScanStarted(true);
        try {
            // Only the Context flag is set, so the helper must return null before touching the
            // page, and nothing reaches window.a11yScanResults.
            assertNull(AccessibilityRetryHelper.retryPerformScan(driver, "scan", new JSONObject(), true));
        } finally {
            Context.getContext().setA11yScanStarted(false);
        }
        assertNull(driver.executeScript("return window.a11yScanResults"));
    }

    @Test
    void failingScanIsTriedMaxRetriesPlusOneTimesThenGivesNull() throws IOException {
        driver.get(ScanExample.writePage(
                "<script>var calls = 0; document.querySelectorAll = function () { calls++; throw new Error('broken'); };</script>"));
        // The page replaces querySelectorAll with a throwing counter, so with maxRetries 2 the
        // scan is expected to run 3 times before giving null.
        assertNull(AccessibilityRetryHelper.retryPerformScan(driver, "scan", new JSONObject(), true, new RetryConfig().setMaxRetries(2)));
        assertEquals(3L, driver.executeScript("return calls"));
    }

    @Test
    void incompatibleDriverGetsTheEmptyResultOfItsType() throws IOException {
        RemoteWebDriver closed = ScanExample.openChromium();
        closed.quit();
        // After quit, getResults is expected to give an empty list and getResultsSummary an empty
        // map.
        assertEquals(new ArrayList<>(), AccessibilityRetryHelper.runWebAccessibilityResultScript("getResults", closed, 10));
        assertEquals(new HashMap<>(), AccessibilityRetryHelper.runWebAccessibilityResultScript("getResultsSummary", closed, 10));
    }
}
