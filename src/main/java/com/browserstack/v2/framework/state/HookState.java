/*
 * Before or after the hooked step; forms the suffix of each event name.
 */
package com.browserstack.v2.framework.state;

public enum HookState {
    PRE,
    POST
}
