/*
 * True only for a parsable URL whose host ends with the fixed domain suffix; unparsable or
 * host-less input gives false.
 */
package com.browserstack.v2.framework.utils;

import java.net.URI;

public class FrameworkUtils {
    public static boolean isBrowserstackHubUrl(String url) {
        try {
            String host = URI.create(url).getHost();
            return host != null && host.endsWith(".browserstack.com");
        } catch (IllegalArgumentException e) {
            return false;
        }
    }
}
