/*
 * Selenium helpers. One finds a driver's remote server URL by unwrapping its command executor. The
 * others set a remote session's name or status by a PUT of a JSON body to the configured API URL
 * plus /sessions/<id>.json, using HTTP Basic auth built from the configured user name and access
 * key. Send failures are logged, not thrown.
 */
package com.browserstack.utils;

import browserstack.shaded.org.json.simple.JSONObject;
import browserstack.shaded.org.slf4j.Logger;

import com.browserstack.config.BrowserStackConfig;
import com.browserstack.logger.BrowserstackLoggerFactory;

import java.lang.reflect.Field;
import java.net.URI;
import java.net.URL;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Map;

import org.openqa.selenium.remote.CommandExecutor;
import org.openqa.selenium.remote.HttpCommandExecutor;
import org.openqa.selenium.remote.TracedCommandExecutor;

public class SeleniumMethodUtils {
    private static final Logger LOGGER = BrowserstackLoggerFactory.getLogger(SeleniumMethodUtils.class);

    /**
     * One TracedCommandExecutor layer is unwrapped by reading its private delegate field through
     * reflection.
     */
    public static URL getURLFromCommandExecutor(CommandExecutor executor) throws ReflectiveOperationException {
        if (executor instanceof TracedCommandExecutor) {
            Field delegate = TracedCommandExecutor.class.getDeclaredField("delegate");
            delegate.setAccessible(true);
            executor = (CommandExecutor) delegate.get(executor);
        }
        // Any executor that is not an HttpCommandExecutor after unwrapping fails this cast with
        // ClassCastException, which is not a ReflectiveOperationException.
        return ((HttpCommandExecutor) executor).getAddressOfRemoteServer();
    }

    public static void markSessionNameRestApi(String sessionId, String name) {
        putSession(sessionId, Map.of("name", name));
    }

    public static void markSessionStatusRestApi(String sessionId, String reason, String status) {
        putSession(sessionId, Map.of("status", status, "reason", reason));
    }

    private static void putSession(String sessionId, Map<String, String> body) {
        BrowserStackConfig config = BrowserStackConfig.getInstance();
        // Basic auth sends the base64 of "user:key"; for example, user "u" with key "k" gives
        // "Basic dTpr".
        String credentials = config.getUserName() + ":" + config.getAccessKey();
        try {
            // The URL is the API base plus /sessions/<id>.json, and the body is the given map
            // encoded as a flat JSON object.
            HttpRequest request = HttpRequest.newBuilder(URI.create(config.getApiUrl() + "/sessions/" + sessionId + ".json"))
                    .header("Content-Type", "application/json")
                    .header("Authorization", "Basic " + Base64.getEncoder().encodeToString(credentials.getBytes(StandardCharsets.UTF_8)))
                    .PUT(HttpRequest.BodyPublishers.ofString(JSONObject.toJSONString(body)))
                    .build();
            // A new client is built per call. Any status code counts as sent and shows only in the
            // debug log, while exceptions, including a malformed URL, go to the catch.
            HttpResponse<String> response = HttpClient.newHttpClient().send(request, HttpResponse.BodyHandlers.ofString());
            LOGGER.debug("Session {} update {} answered {}", sessionId, body, response.statusCode());
        } catch (Exception e) {
            LOGGER.error("Session {} update failed: {}", sessionId, e.getMessage());
        }
    }
}
