/*
 * Hooks WebDriver lifecycle events and test end events, and reports them to the CLI service over
 * protobuf requests. Before a driver is created, the user's capabilities (without ChromeOptions)
 * go out in a DriverInitRequest; the returned capabilities and optimal hub URL are stored on the
 * shared AutomationFramework. After creation, the driver, hub URL, capabilities and session id are
 * written as state on the instance, then a start request is sent. On quit a stop request is sent,
 * and after each test the session name and status are pushed through REST helpers. Success flags
 * live in each instance's data map under the register keys, and start and stop read the hub URL
 * that driver init stored.
 */
package com.browserstack.v2.module;

import browserstack.sdk.v1.Sdk.AutomationFrameworkStartRequest;
import browserstack.sdk.v1.Sdk.AutomationFrameworkStartResponse;
import browserstack.sdk.v1.Sdk.AutomationFrameworkStopRequest;
import browserstack.sdk.v1.Sdk.AutomationFrameworkStopResponse;
import browserstack.sdk.v1.Sdk.DriverInitRequest;
import browserstack.sdk.v1.Sdk.DriverInitResponse;
import browserstack.shaded.com.google.protobuf.ByteString;
import browserstack.shaded.jackson.core.type.TypeReference;
import browserstack.shaded.jackson.databind.ObjectMapper;
import browserstack.shaded.org.slf4j.Logger;

import com.browserstack.config.BrowserStackConfig;
import com.browserstack.logger.BrowserstackLoggerFactory;
import com.browserstack.monitoring.Events;
import com.browserstack.monitoring.Measured;
import com.browserstack.monitoring.Stage;
import com.browserstack.utils.BrowserStackDriverMap;
import com.browserstack.utils.ObservabilitySeleniumUtilityMethods;
import com.browserstack.utils.SeleniumMethodUtils;
import com.browserstack.utils.UtilityMethods;
import com.browserstack.v2.SdkCLI;
import com.browserstack.v2.eventBus.Event;
import com.browserstack.v2.framework.AutomationFramework;
import com.browserstack.v2.framework.TestFramework;
import com.browserstack.v2.framework.constants.AutomationFrameworkConstants;
import com.browserstack.v2.framework.constants.TestFrameworkConstants;
import com.browserstack.v2.framework.state.AutomationFrameworkState;
import com.browserstack.v2.framework.state.HookState;
import com.browserstack.v2.framework.state.TestFrameworkState;
import com.browserstack.v2.framework.utils.FrameworkUtils;
import com.browserstack.v2.instance.AutomationFrameworkInstance;
import com.browserstack.v2.instance.TestFrameworkInstance;

import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import org.openqa.selenium.Capabilities;
import org.openqa.selenium.chrome.ChromeOptions;
import org.openqa.selenium.remote.CommandExecutor;
import org.openqa.selenium.remote.DesiredCapabilities;
import org.openqa.selenium.remote.RemoteWebDriver;

/**
 * Each new instance registers its own handlers in the constructor, so every instance created adds
 * another set of observers.
 */
public class WebdriverModule extends BaseModule {
    private static final Logger logger = BrowserstackLoggerFactory.getLogger(WebdriverModule.class);

    /**
     * Resolves to "WebdriverModule" and is what getModuleName returns.
     */
    public static String MODULE_NAME = WebdriverModule.class.getSimpleName();

    /**
     * Keys in the instance data map: register_start and register_stop hold the success flag of the
     * CLI response, and register_init is set to true once a start call returns.
     */
    public static String KEY_REGISTER_INIT = "register_init";
    public static String KEY_REGISTER_START = "register_start";
    public static String KEY_REGISTER_STOP = "register_stop";

    /**
     * Read from the tracked instance's data in onAfterTest.
     */
    public static String KEY_AUTOMATION_SESSIONS = "automation_sessions";
    public static String KEY_NON_BROWSERSTACK_AUTOMATION_SESSIONS = "non_browserstack_automation_sessions";

    public static String KEY_CBT_SESSION_CREATED = "cbt_session_created";
    public static String KEY_DRIVERS = "test_drivers";
    public static String KEY_TEST_SESSIONS = "test_sessions";

    public static String KEY_CBT_SESSION_NAME = "cbt_session_name";
    public static String KEY_CBT_SESSION_STATUS = "cbt_session_status";


    /**
     * Wires seven handlers: PRE and POST for tests, driver creation and command execution, and
     * only PRE for quit.
     */
    public WebdriverModule(){
        TestFramework.registerObserver(TestFrameworkState.TEST, HookState.PRE, this::onBeforeTest);
        TestFramework.registerObserver(TestFrameworkState.TEST, HookState.POST, this::onAfterTest);

        AutomationFramework.registerObserver(AutomationFrameworkState.CREATE, HookState.PRE, this::onBeforeDriverCreate);
        AutomationFramework.registerObserver(AutomationFrameworkState.CREATE, HookState.POST, this::onDriverCreated);

        AutomationFramework.registerObserver(AutomationFrameworkState.EXECUTE, HookState.PRE, this::beforeCommandExecute);
        AutomationFramework.registerObserver(AutomationFrameworkState.EXECUTE, HookState.POST, this::afterCommandExecute);

        AutomationFramework.registerObserver(AutomationFrameworkState.QUIT, HookState.PRE, this::onDriverQuit);
    }

    @Override
    public String getModuleName() {
        return MODULE_NAME;
    }

    /**
     * Any failure, such as a driver that is not a RemoteWebDriver or a null driver, is logged and
     * yields null. A driver whose session id is null yields the text "null", because
     * String.valueOf receives a null object.
     */
    public String ensureSessionId(Object driver) {
        try {
            return String.valueOf(((RemoteWebDriver) driver).getSessionId());
        } catch (Exception e) {
            logger.debug("Error while getting session id {}", UtilityMethods.getStackTraceAsString(e));
            return null;
        }
    }

    public void onBeforeTest(Event event) {
        logger.info("onBeforeTest: event={}", event.toString());
    }

    /**
     * Reports the finished test's session name and then its status for the session id on the
     * tracked automation instance. Without a current test instance it returns early.
     */
    public void onAfterTest(Event event) {
        logger.info("onAfterTest: event={}", event.toString());

        TestFramework testFramework = SdkCLI.getInstance().getTestFramework();
        TestFrameworkInstance currentTestInstance = testFramework.getCurrentTestInstance();

        if (currentTestInstance == null) {
            logger.debug("onAfterTest: Test framework instance not found");
            return;
        }

        AutomationFrameworkInstance trackedInstance = AutomationFramework.getTrackedInstance();
        Object automationSessions = trackedInstance.getData().get(KEY_AUTOMATION_SESSIONS);
        if(automationSessions==null)
        {
            // Only logs, and the method continues, so the name and status are still pushed.
            logger.debug("onAfterTest: Test framework instance not found");
        }

        // Missing state falls back to "", so the REST helpers can receive empty session ids,
        // names, results or reasons.
        String currentTestSession = (String) TestFramework.getState(currentTestInstance, TestFrameworkConstants.KEY_SESSION_NAME, "");
        String currentSessionId = (String) AutomationFramework.getState(trackedInstance, AutomationFrameworkConstants.KEY_FRAMEWORK_SESSION_ID, "");
        SeleniumMethodUtils.markSessionNameRestApi(currentSessionId, currentTestSession);

        String testResult = (String) TestFramework.getState(currentTestInstance, TestFrameworkConstants.KEY_TEST_RESULT, "");
        String reasonForStatus = (String) TestFramework.getState(currentTestInstance, TestFrameworkConstants.KEY_TEST_FAILURE_REASON, "");
        SeleniumMethodUtils.markSessionStatusRestApi(currentSessionId, reasonForStatus, testResult);
    }

    public void onDriverCreated(Event event) {
        logger.info("onDriverCreated: event={}", event.toString());

        // The static driver map is enabled for the current thread unless isComparableVersionSmall
        // reports the configured Selenium version as smaller than 3.3.0.
        if (!UtilityMethods.isComparableVersionSmall(BrowserStackConfig.getInstance().getSeleniumVersion(), "3.3.0")) {
            BrowserStackDriverMap.enableStaticWebDriver(UtilityMethods.getCurrentThreadId());
        }


        // When the driver is present, the instance must be too, because it is used below without a
        // check.
        AutomationFrameworkInstance instance = (AutomationFrameworkInstance) event.getData().getOrDefault("instance", null);
        RemoteWebDriver driver = (RemoteWebDriver) event.getData().getOrDefault("driver", null);
        if (driver == null) {
            logger.info("Unable to store diver as driver=null");
            return;
        }
        // Throws if the driver has no session id, because toString is called directly on the
        // result.
        String sessionId = driver.getSessionId().toString();
        logger.info("Found session id={} for instance={}", sessionId, instance.toString());
        instance.setDriver(driver);
        String hubUrl = ObservabilitySeleniumUtilityMethods.getRemoteServerURL(driver);
        AutomationFramework.setState(instance, AutomationFrameworkConstants.KEY_HUB_URL, hubUrl);
        AutomationFramework.setState(instance, AutomationFrameworkConstants.KEY_IS_BROWSERSTACK_HUB,
                FrameworkUtils.isBrowserstackHubUrl(hubUrl));
        // These are the framework-wide capabilities stored by getDriverBinCapabilities during
        // onBeforeDriverCreate.
        AutomationFramework.setState(instance, AutomationFrameworkConstants.KEY_CAPABILITIES,
                SdkCLI.getInstance().getAutomationFramework().getDriverCaps());
        AutomationFramework.setState(instance, AutomationFrameworkConstants.KEY_FRAMEWORK_SESSION_ID, sessionId);
        logger.info("Driver added successfully to automationFramework");

        // If startDriver throws, neither register flag is written. register_start takes the
        // response's success value even when that value is false.
        try {
            AutomationFrameworkStartResponse response = startDriver(instance);
            instance.updateData(KEY_REGISTER_START, response.getSuccess());
            instance.updateData(KEY_REGISTER_INIT, true);
        } catch (Exception e) {
            logger.error("Error AutomationFrameworkStart to start driver with error {}", UtilityMethods.getStackTraceAsString(e));
        }
    }

    /**
     * Requires a Capabilities object under "caps". The "command" executor is used only to find the
     * hub URL, and if that lookup fails, hubURL stays null and is later sent as "".
     */
    public void onBeforeDriverCreate(Event event) {
        logger.info("onBeforeDriverCreate: event={}", event.toString());
        if (event.getData().getOrDefault("caps", null) == null ||
                (!(event.getData().getOrDefault("caps", null) instanceof Capabilities))) {
            logger.debug("Error with arguments capabilities not available.");
            return;
        }
        Capabilities caps = (Capabilities) event.getData().get("caps");
        CommandExecutor executor = (CommandExecutor) event.getData().get("command");
        URL hubURL = null;
        try {
            hubURL = SeleniumMethodUtils.getURLFromCommandExecutor(executor);

        } catch (Exception e) {
            logger.debug("Error in fetching hub URL");
            e.printStackTrace();
        }

        try {
            // The lasting effect is the capabilities and hub URL that getDriverBinCapabilities
            // stores on the automation framework.
            caps = getDriverBinCapabilities(caps, hubURL);
            logger.debug("onBeforeDriverCreate: caps={}", caps.toString());
        } catch (Exception e) {
            logger.debug("onBeforeDriverCreate: error with capabilities={}", UtilityMethods.getStackTraceAsString(e));
        }

    }

    public void beforeCommandExecute(Event event) {
        logger.info("beforeCommandExecute: event={}", event.toString());
        AutomationFrameworkInstance instance = (AutomationFrameworkInstance) event.getData().getOrDefault("instance", null);
        if (instance == null) {
            logger.debug("AutomationFrameworkInstance is null");
            return;
        }
        // equals(true) compares against an autoboxed Boolean.TRUE, so only a stored Boolean true
        // matches. A missing key or false falls through.
        if (instance.getData().get(KEY_REGISTER_INIT) != null && instance.getData().get(KEY_REGISTER_INIT).equals(true)) {
            logger.debug("AutomationFrameworkInstance already initialized");
            return;
        }
    }

    public void afterCommandExecute(Event event) {
        logger.info("afterCommandExecute: event={}", event.toString());
        AutomationFrameworkInstance instance = (AutomationFrameworkInstance) event.getData().getOrDefault("instance", null);
        if (instance == null) {
            logger.debug("AutomationFrameworkInstance is null");
            return;
        }
        // Same Boolean check as in beforeCommandExecute, applied to the start flag written in
        // onDriverCreated.
        if (instance.getData().get(KEY_REGISTER_START) != null && instance.getData().get(KEY_REGISTER_START).equals(true)) {
            logger.debug("AutomationFrameworkInstance already started");
            return;
        }
    }

    /**
     * A stop is sent until one is recorded as successful. A false response or a thrown call leaves
     * register_stop not true, so a later quit event tries again.
     */
    public void onDriverQuit(Event event) {
        logger.info("onDriverQuit: event={}", event.toString());
        AutomationFrameworkInstance instance = (AutomationFrameworkInstance) event.getData().getOrDefault("instance", null);
        if (instance == null) {
            logger.debug("AutomationFrameworkInstance is null");
            return;
        }
        if (instance.getData().get(KEY_REGISTER_STOP) != null && instance.getData().get(KEY_REGISTER_STOP).equals(true)) {
            logger.debug("AutomationFrameworkInstance already stopped");
            return;
        }

        try {
            AutomationFrameworkStopResponse response = stopDriver(instance);
            instance.updateData(KEY_REGISTER_STOP, response.getSuccess());
        } catch (Exception e) {
            logger.debug("Error AutomationFrameworkStop call failed with error {}", UtilityMethods.getStackTraceAsString(e));
        }
    }


    /**
     * Sends the user capabilities and hub URL to the CLI and stores what comes back. It always
     * returns the framework's current driver capabilities, so when the call fails or returns
     * nothing, the result is whatever an earlier call stored.
     */
    @Measured(event = Events.SDK_DRIVER_INIT, stage = Stage.SINGLE)
    private Capabilities getDriverBinCapabilities(final Capabilities caps, final URL hubURL) {
        ensureBinSession();
        SdkCLI sdkCLI = SdkCLI.getInstance();
        ObjectMapper objectMapper = new ObjectMapper();
        // The same platform index goes in the request and is used as the key when storing the
        // returned capabilities.
        Integer platformIndex = UtilityMethods.getRunningPlatformIndex();
        try {
            // The ref comes from the tracked instance, not from an instance in the event.
            String ref = String.valueOf(AutomationFramework.getTrackedInstance().ref());
            // If serialization fails, this stays "" and the request is still sent, with empty user
            // input bytes.
            String userInputParams = "";
            try {
                // ChromeOptions are not sent to the CLI; they are re-added to the returned caps below
                Map<String, Object> capabilitiesMap = new HashMap<>();
                for (Map.Entry<String, Object> entry : caps.asMap().entrySet()) {
                    if (!(entry.getValue() instanceof ChromeOptions)) {
                        capabilitiesMap.put(entry.getKey(), entry.getValue());
                    }
                }
                userInputParams = objectMapper.writeValueAsString(capabilitiesMap);
            } catch (Exception e) {
                e.printStackTrace();
            }
            // A null hub URL is sent as "".
            DriverInitRequest.Builder builder = DriverInitRequest.newBuilder()
                    .setBinSessionId(this.binSessionId)
                    .setPlatformIndex(platformIndex)
                    .setRef(ref)
                    .setUserInputParams(ByteString.copyFrom(userInputParams.getBytes()))
                    .setHubUrl(hubURL == null ? "" : hubURL.toString());
            DriverInitResponse response = this.service.driverInit(builder.build());
            // Only a successful response changes stored state. Empty capability bytes keep the
            // previous capabilities but still replace the optimal hub URL.
            if (response.getSuccess()) {
                if (!response.getCapabilities().isEmpty()) {
                    // The bytes are parsed as a JSON object into a map. Each ChromeOptions value
                    // from the input caps is then put back under its original key, replacing any
                    // value the CLI returned for that key. For example, a caps entry
                    // "goog:chromeOptions" holding a ChromeOptions ends up in receivedCaps as the
                    // same object.
                    Map<String, Object> capabilitiesMap = objectMapper.readValue(response.getCapabilities().toStringUtf8(), new TypeReference<Map<String, Object>>() {
                    });
                    DesiredCapabilities receivedCaps = new DesiredCapabilities(capabilitiesMap);
                    for (Map.Entry<String, Object> entry : caps.asMap().entrySet()) {
                        if (entry.getValue() instanceof ChromeOptions) {
                            receivedCaps.setCapability(entry.getKey(), entry.getValue());
                        }
                    }
                    sdkCLI.getAutomationFramework().setDriverCaps(platformIndex, receivedCaps);
                }
                // startDriver and stopDriver read this value for their hub URL field.
                sdkCLI.getAutomationFramework().setOptimalHubUrl(response.getHubUrl());
            }

            logger.debug("driver-init-response={} with caps={}", response, sdkCLI.getAutomationFramework().getDriverCaps());
        } catch (Exception e) {
            logger.error("driver-init-exception={}", UtilityMethods.getStackTraceAsString(e));
        }
        return (Capabilities) sdkCLI.getAutomationFramework().getDriverCaps();
    }

    @Measured(event = Events.SDK_AUTOMATION_FRAMEWORK_START, stage = Stage.SINGLE)
    public AutomationFrameworkStartResponse startDriver(AutomationFrameworkInstance instance) {
        // Both this method and stopDriver take the session id from the instance's driver, which
        // onDriverCreated sets before calling here.
        ensureBinSession();
        SdkCLI sdkCLI = SdkCLI.getInstance();
        String currentSessionId = ensureSessionId(instance.getDriver());
        // Protobuf builder setters reject null strings, so a null session id from ensureSessionId
        // makes this throw. onDriverCreated catches that.
        AutomationFrameworkStartRequest.Builder builder = AutomationFrameworkStartRequest.newBuilder()
                .setBinSessionId(this.binSessionId)
                .setPlatformIndex(instance.getPlatformIndex())
                .setFrameworkName(instance.frameworkName)
                .setFrameworkVersion(instance.frameworkVersion)
                .setHubUrl(sdkCLI.getAutomationFramework().getOptimalHubUrl())
                .setFrameworkSessionId(currentSessionId);
        AutomationFrameworkStartResponse response = this.service.automationFrameworkStart(builder.build());
        logger.debug("AutomationFrameworkStartResponse for [platform={}] {}", instance.getPlatformIndex(), response);
        return response;
    }

    /**
     * Mirrors startDriver but also sends the instance ref. A thrown exception reaches
     * onDriverQuit, which logs it without setting register_stop.
     */
    @Measured(event = Events.SDK_AUTOMATION_FRAMEWORK_STOP, stage = Stage.SINGLE)
    public AutomationFrameworkStopResponse stopDriver(AutomationFrameworkInstance instance) {
        ensureBinSession();
        SdkCLI sdkCLI = SdkCLI.getInstance();
        String currentSessionId = ensureSessionId(instance.getDriver());
        AutomationFrameworkStopRequest.Builder builder = AutomationFrameworkStopRequest.newBuilder()
                .setBinSessionId(this.binSessionId)
                .setPlatformIndex(instance.getPlatformIndex())
                .setFrameworkName(instance.frameworkName)
                .setFrameworkVersion(instance.frameworkVersion)
                .setHubUrl(sdkCLI.getAutomationFramework().getOptimalHubUrl())
                .setRef(String.valueOf(instance.ref()))
                .setFrameworkSessionId(currentSessionId);
        AutomationFrameworkStopResponse response = this.service.automationFrameworkStop(builder.build());
        logger.debug("AutomationFrameworkStopResponse={}", response);
        return response;
    }
}
