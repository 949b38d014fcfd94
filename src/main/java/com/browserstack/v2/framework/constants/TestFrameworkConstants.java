/*
 * Keys under which TestNgListener sends a test's name, result and failure reason.
 */
package com.browserstack.v2.framework.constants;

public class TestFrameworkConstants {
    public static final String KEY_SESSION_NAME = "session_name";
    public static final String KEY_TEST_RESULT = "test_result";
    public static final String KEY_TEST_FAILURE_REASON = "test_failure_reason";
}
