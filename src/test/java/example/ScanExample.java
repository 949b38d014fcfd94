/*
 * A TestNG test that scans a local page in headless Chromium, plus helpers that other tests share.
 * openChromium starts one chromedriver service per JVM and opens a new browser on it. writePage
 * saves markup to a temporary HTML file and returns its file URI.
 */
package example;

import browserstack.shaded.org.json.simple.JSONObject;

import com.browserstack.accessibility.AccessibilityRetryHelper;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.openqa.selenium.chrome.ChromeDriverService;
import org.openqa.selenium.chrome.ChromeOptions;
import org.openqa.selenium.remote.RemoteWebDriver;
import org.testng.annotations.Test;

/**
 * The README's example: a TestNG test that scans a local page in headless Chromium.
 */
public class ScanExample {
    private static ChromeDriverService service;

    public static synchronized RemoteWebDriver openChromium() throws IOException {
        // Synchronized so concurrent callers start the service only once; a shutdown hook stops it
        // when the JVM exits.
        if (service == null) {
            service = new ChromeDriverService.Builder().usingDriverExecutable(new File("/usr/bin/chromedriver")).usingAnyFreePort().build();
            service.start();
            Runtime.getRuntime().addShutdownHook(new Thread(service::stop));
        }
        ChromeOptions options = new ChromeOptions().setBinary("/usr/bin/chromium");
        // Each browser gets a fresh temporary profile folder, so parallel browsers do not share a
        // profile.
        options.addArguments("--headless", "--no-sandbox", "--disable-gpu", "--disable-background-networking",
                "--user-data-dir=" + Files.createTempDirectory("chromium"));
        return new RemoteWebDriver(service.getUrl(), options);
    }

    public static String writePage(String body) throws IOException {
        Path page = Files.createTempFile("page", ".html");
        Files.writeString(page, "<html><body>" + body + "</body></html>");
        return page.toUri().toString();
    }

    @Test
    public void scanLocalPage() throws IOException {
        RemoteWebDriver driver = openChromium();
        try {
            driver.get(writePage("<img src='logo.png'><input type='text'><a href='#'></a>"));
            // Prints the scan and results instead of asserting them; AgentIT checks this test
            // through the session name scanLocalPage.
            System.out.println("scan: " + AccessibilityRetryHelper.retryPerformScan(driver, "scanLocalPage", new JSONObject(), true));
            System.out.println("results: " + AccessibilityRetryHelper.runWebAccessibilityResultScript("getResults", driver, 30));
        } finally {
            driver.quit();
        }
    }
}
