/*
 * Walks one real Chromium session through the AutomationFramework and TestFramework hooks against
 * a CliStandIn, checking each gRPC call made and the session result stored through its REST API.
 * The CliStandIn address and credentials go in as system properties before SdkCLI.getInstance. All
 * steps share the recorded calls, so their order matters: create, start, test result, two quits,
 * then a second session whose stop fails.
 */
package com.browserstack.v2.module;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

import com.browserstack.v2.SdkCLI;
import com.browserstack.v2.framework.AutomationFramework;
import com.browserstack.v2.framework.TestFramework;
import com.browserstack.v2.framework.constants.TestFrameworkConstants;
import com.browserstack.v2.framework.state.AutomationFrameworkState;
import com.browserstack.v2.framework.state.HookState;
import com.browserstack.v2.framework.state.TestFrameworkState;

import example.ScanExample;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.openqa.selenium.Capabilities;
import org.openqa.selenium.chrome.ChromeOptions;
import org.openqa.selenium.remote.DesiredCapabilities;
import org.openqa.selenium.remote.RemoteWebDriver;

import standin.CliStandIn;

class WebdriverModuleTest {
    private static List<String> calls(CliStandIn standIn, String prefix) {
        return standIn.calls.stream().filter(call -> call.startsWith(prefix)).toList();
    }

    private static void quit() {
        // Sends the pre-quit hook with no arguments; each call counts as one driver quit.
        AutomationFramework.trackEvent(AutomationFrameworkState.QUIT, HookState.PRE, Map.of());
    }

    @Test
    void reportsTheDriverLifecycleToTheCliAndTheTestToTheApi() throws Exception {
        CliStandIn standIn = CliStandIn.start("bin-session", "user", "key");
        Map.of("BROWSERSTACK_CLI_BIN_SESSION_ID", "bin-session", "BROWSERSTACK_CLI_BIN_LISTEN_ADDR", standIn.getListenAddress(),
                "BROWSERSTACK_API_URL", standIn.getApiUrl(), "BROWSERSTACK_USERNAME", "user", "BROWSERSTACK_ACCESS_KEY", "key")
                .forEach(System::setProperty);
        SdkCLI sdkCLI = SdkCLI.getInstance();
        RemoteWebDriver driver = ScanExample.openChromium();
        String sessionId = driver.getSessionId().toString();
        ChromeOptions chromeOptions = new ChromeOptions();

        AutomationFramework.trackEvent(AutomationFrameworkState.CREATE, HookState.PRE, Map.of("command", driver.getCommandExecutor(),
                "caps", new DesiredCapabilities(Map.of("browserName", "chrome", "chromeOptions", chromeOptions))));
        // The caps JSON sent is expected to hold only browserName, without chromeOptions.
        assertEquals(List.of("driverInit platform=0 caps={\"browserName\":\"chrome\"}"), calls(standIn, "driverInit"));
        Capabilities driverCaps = (Capabilities) sdkCLI.getAutomationFramework().getDriverCaps();
        // CliStandIn adds standin:platformIndex to the capabilities it returns, so finding that
        // key shows the CLI's caps were taken up, while chromeOptions must stay the very object
        // passed in.
        assertEquals(0, driverCaps.getCapability("standin:platformIndex"));
        assertSame(chromeOptions, driverCaps.getCapability("chromeOptions"));

        AutomationFramework.trackEvent(AutomationFrameworkState.CREATE, HookState.POST, Map.of("driver", driver));
        assertEquals(List.of("start platform=0 session=" + sessionId + " success=true"), calls(standIn, "start"));

        TestFramework.trackEvent(TestFrameworkState.TEST, HookState.PRE, Map.of(TestFrameworkConstants.KEY_SESSION_NAME, "checkout"));
        TestFramework.trackEvent(TestFrameworkState.TEST, HookState.POST,
                Map.of(TestFrameworkConstants.KEY_TEST_RESULT, "failed", TestFrameworkConstants.KEY_TEST_FAILURE_REASON, "boom"));
        // The test name from the pre hook and the result and reason from the post hook end up in
        // one session record under the driver's session id.
        assertEquals(Map.of("name", "checkout", "status", "failed", "reason", "boom"), standIn.sessions.get(sessionId));

        quit();
        quit();
        // The second quit must not send another stop, so only one stop line is expected.
        assertEquals(List.of("stop platform=0 session=" + sessionId + " success=true"), calls(standIn, "stop"));

        // A stop for a session that is already gone fails, so the next quit sends it again.
        AutomationFramework.trackEvent(AutomationFrameworkState.CREATE, HookState.PRE, Map.of());
        AutomationFramework.trackEvent(AutomationFrameworkState.CREATE, HookState.POST, Map.of("driver", driver));
        driver.quit();
        quit();
        quit();
        // After driver.quit the session id reads as null, which CliStandIn never started, so both
        // stops fail.
        assertEquals(2, calls(standIn, "stop platform=0 session=null success=false").size());

        // Without a command executor the hub URL is unknown, and driver init is still sent.
        AutomationFramework.trackEvent(AutomationFrameworkState.CREATE, HookState.PRE, Map.of("caps", new DesiredCapabilities()));
        assertEquals(2, calls(standIn, "driverInit").size());
        standIn.stop();
    }
}
