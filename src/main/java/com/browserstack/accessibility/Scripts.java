/*
 * Loads a JSON object of accessibility script strings, once per JVM, from the file named by
 * ACCESSIBILITY_SCRIPTS_FILE, and returns its entries by key. A read or parse failure is logged
 * and leaves the empty object, so every getter then returns null.
 */
package com.browserstack.accessibility;

import browserstack.shaded.org.json.simple.JSONObject;
import browserstack.shaded.org.json.simple.parser.JSONParser;
import browserstack.shaded.org.slf4j.Logger;

import com.browserstack.logger.BrowserstackLoggerFactory;
import com.browserstack.utils.UtilityMethods;

import java.io.FileReader;
import java.io.Reader;

public class Scripts {
    private static final Logger LOGGER = BrowserstackLoggerFactory.getLogger(Scripts.class);
    private static Scripts instance;

    private JSONObject scripts = new JSONObject();

    private Scripts() {
        String file = UtilityMethods.getPropertyfromEnvOrSystem("ACCESSIBILITY_SCRIPTS_FILE");
        try (Reader reader = new FileReader(file)) {
            // An unset variable, or a top-level value that is not a JSON object, also throws here
            // and is handled by the same catch.
            scripts = (JSONObject) new JSONParser().parse(reader);
        } catch (Exception e) {
            LOGGER.error("Could not read accessibility scripts from {}: {}", file, e.getMessage());
        }
    }

    public static synchronized Scripts getInstance() {
        if (instance == null) {
            instance = new Scripts();
        }
        return instance;
    }

    public String getPerformScan() {
        return (String) scripts.get("performScan");
    }

    public String getGetResults() {
        return (String) scripts.get("getResults");
    }

    public String getGetResultsSummary() {
        return (String) scripts.get("getResultsSummary");
    }
}
