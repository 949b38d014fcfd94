/*
 * Single-valued enum filling the stage that @Measured requires.
 */
package com.browserstack.monitoring;

public enum Stage {
    SINGLE
}
