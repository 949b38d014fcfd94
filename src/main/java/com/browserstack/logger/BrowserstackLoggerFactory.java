/*
 * Gives each class a logger from the relocated SLF4J copy under browserstack.shaded.
 */
package com.browserstack.logger;

import browserstack.shaded.org.slf4j.Logger;
import browserstack.shaded.org.slf4j.LoggerFactory;

public class BrowserstackLoggerFactory {
    public static Logger getLogger(Class<?> clazz) {
        return LoggerFactory.getLogger(clazz);
    }
}
