/*
 * Driver lifecycle stages, joined with a HookState to form event names such as "EXECUTE:POST".
 */
package com.browserstack.v2.framework.state;

public enum AutomationFrameworkState {
    CREATE,
    EXECUTE,
    QUIT
}
