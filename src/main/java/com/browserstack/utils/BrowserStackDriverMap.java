/*
 * Keeps a thread-safe set of thread ids marked for static WebDriver use; adding the same id twice
 * leaves one entry.
 */
package com.browserstack.utils;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class BrowserStackDriverMap {
    private static final Set<Long> STATIC_WEBDRIVER_THREADS = ConcurrentHashMap.newKeySet();

    public static void enableStaticWebDriver(long threadId) {
        STATIC_WEBDRIVER_THREADS.add(threadId);
    }
}
