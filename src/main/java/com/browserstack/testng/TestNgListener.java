/*
 * Turns TestNG callbacks into TEST events. A test start sends PRE with the test method's name, and
 * pass, fail and skip each send POST with the status and any throwable's text. The PRE call
 * creates the thread's test instance in TestFramework, so POST observers find name, result and
 * reason together in its data.
 */
package com.browserstack.testng;

import com.browserstack.v2.framework.TestFramework;
import com.browserstack.v2.framework.constants.TestFrameworkConstants;
import com.browserstack.v2.framework.state.HookState;
import com.browserstack.v2.framework.state.TestFrameworkState;

import java.util.HashMap;
import java.util.Map;

import org.testng.ITestListener;
import org.testng.ITestResult;

/**
 * Found by TestNG through META-INF/services; reports each test's start and result.
 */
public class TestNgListener implements ITestListener {
    @Override
    public void onTestStart(ITestResult result) {
        TestFramework.trackEvent(TestFrameworkState.TEST, HookState.PRE,
                Map.of(TestFrameworkConstants.KEY_SESSION_NAME, result.getName()));
    }

    @Override
    public void onTestSuccess(ITestResult result) {
        after(result, "passed");
    }

    @Override
    public void onTestFailure(ITestResult result) {
        after(result, "failed");
    }

    @Override
    public void onTestSkipped(ITestResult result) {
        after(result, "skipped");
    }

    private void after(ITestResult result, String status) {
        Map<String, Object> data = new HashMap<>();
        data.put(TestFrameworkConstants.KEY_TEST_RESULT, status);
        // With no throwable the reason is an empty string rather than null; otherwise it is the
        // throwable's toString, such as the exception class name followed by its message.
        data.put(TestFrameworkConstants.KEY_TEST_FAILURE_REASON, result.getThrowable() == null ? "" : String.valueOf(result.getThrowable()));
        TestFramework.trackEvent(TestFrameworkState.TEST, HookState.POST, data);
    }
}
