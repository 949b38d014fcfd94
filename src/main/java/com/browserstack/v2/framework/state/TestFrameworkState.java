/*
 * The only test stage, giving the event names "TEST:PRE" and "TEST:POST".
 */
package com.browserstack.v2.framework.state;

public enum TestFrameworkState {
    TEST
}
