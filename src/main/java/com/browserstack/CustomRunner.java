/*
 * Launches one child process per platform from a prepared command line and passes per-run
 * identifiers and session data to it through environment variables. The constructor rewrites any
 * JDWP debug agent argument: platform "0" keeps a debugger on a newly found port, and the other
 * platforms drop it. run() builds the child's environment from the constructor fields,
 * accessibility auth data, the test-ops and config singletons and two system properties. It then
 * either starts the process and waits for it, or hands the environment to GradleTaskExecutor. The
 * first non-zero exit code is recorded on the shared config singleton.
 */
package com.browserstack;

import browserstack.shaded.org.slf4j.Logger;

import com.browserstack.config.BrowserStackConfig;
import com.browserstack.logger.BrowserstackLoggerFactory;
import com.browserstack.testOps.Config;
import com.browserstack.utils.AccessibilityUtilityMethods;
import com.browserstack.utils.FrameworkDetectionUtils;
import com.browserstack.utils.GetAvailablePort;
import com.browserstack.utils.ObservabilityUtilityMethods;
import com.browserstack.utils.UtilityMethods;

import java.util.ArrayList;
import java.util.Map;
import java.util.Objects;

public class CustomRunner implements Runnable {
  private static final Logger LOGGER = BrowserstackLoggerFactory.getLogger(CustomRunner.class);

  private final String[] args;
  private final String platformIndex;
  private final String localIdentifier;
  private final String buildIdentifier;
  private final String appUrl;
  private final String errorReportsDirectory;
  private final String browserStackDataFile;
  private final String orchestrationDataDir;

  public CustomRunner(String[] args, String platformIndex, String localIdentifier,
      String buildIdentifier, String appUrl, String errorReportsDir,
      String browserStackDataFile, String orchestrationDataDir) {
    // Example with platformIndex "1" and args [java, -agentlib:jdwp=..., -jar, t.jar]: at i=1 the
    // match is removed, newArgs is [java, -jar, t.jar], and i-- makes the loop re-examine index 1,
    // which now holds -jar, so no argument is skipped after a removal.
    for (int i = 0; i < args.length; i++) {

      if (args[i].contains("agentlib:jdwp")) {
        if (Objects.equals(platformIndex, "0")) {
          // Platform "0" keeps the debugger with suspend=y, so that child waits for a debugger to
          // attach on a port found free at run time, listening on all interfaces.
          args[i] = "-agentlib:jdwp=transport=dt_socket,server=y,suspend=y,address=*:".concat(
              String.valueOf(GetAvailablePort.findAvailablePort()));
        } else {
          String[] newArgs = new String[args.length - 1];
          System.arraycopy(args, 0, newArgs, 0, i);
          System.arraycopy(args, i + 1, newArgs, i, args.length - i - 1);
          args = newArgs;
          i--;
        }
      }
    }
    // The field holds the possibly shortened array; when the option was replaced rather than
    // removed, the caller's array was edited in place.
    this.args = args;
    this.platformIndex = platformIndex;
    this.localIdentifier = localIdentifier;
    this.buildIdentifier = buildIdentifier;
    this.appUrl = appUrl;
    this.errorReportsDirectory = errorReportsDir;
    this.browserStackDataFile = browserStackDataFile;
    this.orchestrationDataDir = orchestrationDataDir;
  }

  @Override
  public void run() {
    Process process = null;
    ProcessBuilder builder = new ProcessBuilder(args);
    Map<String, String> environment = builder.environment();
    // String.valueOf turns a null field into the text "null", because the process environment map
    // rejects null values.
    environment.put("platformIndex", String.valueOf(platformIndex));
    environment.put("localIdentifier", String.valueOf(localIdentifier));
    environment.put("buildIdentifier", String.valueOf(this.buildIdentifier));
    environment.put("appUrl", String.valueOf(this.appUrl));
    environment.put("browserstackErrorReportsDirectory",
        String.valueOf(this.errorReportsDirectory));
    environment.put("browserStackDataFile", String.valueOf(this.browserStackDataFile));
    environment.put("BROWSERSTACK_TEST_ORCHESTRATION_DATA_DIR",
        String.valueOf(this.orchestrationDataDir));
    if (!UtilityMethods.isNullOrEmpty(FrameworkDetectionUtils.getAutoDetectedFramework(null))) {
      environment.put("BROWSERSTACK_DETECTED_FRAMEWORK",
          FrameworkDetectionUtils.getAutoDetectedFramework(null));
    }

    // The auth data list is read by position as version, token, then polling timeout; with fewer
    // than three entries get() throws and the child is never started.
    ArrayList<String> accessibilityAuthData = AccessibilityUtilityMethods.getAccessibilityAuthData();
    String scannerVersion = accessibilityAuthData.get(0);
    String jwtToken = accessibilityAuthData.get(1);
    String pollingTimeOutMs = accessibilityAuthData.get(2);
    environment.put("ACCESSIBILITY_SCANNER_VERSION", String.valueOf(scannerVersion));
    environment.put("ACCESSIBILITY_JWT_TOKEN", String.valueOf(jwtToken));
    environment.put("ACCESSIBILITY_POLLING_TIMEOUT", String.valueOf(pollingTimeOutMs));

    Config testObservabilityConfig = Config.getInstance();
    if (testObservabilityConfig.getAuthToken() != null) {
      environment.put("BROWSERSTACK_TESTHUB_JWT",
          String.valueOf(testObservabilityConfig.getAuthToken()));
    }
    if (testObservabilityConfig.getBuildHashedId() != null) {
      environment.put("OBSERVABILITY_BUILD_HASHED_ID",
          String.valueOf(testObservabilityConfig.getBuildHashedId()));
      environment.put("BROWSERSTACK_TESTHUB_UUID",
          String.valueOf(testObservabilityConfig.getBuildHashedId()));
    }

    if (UtilityMethods.getPropertyfromEnvOrSystem("OBSERVABILITY_ALLOW_SCREENSHOTS")
        != null) {
      environment.put("OBSERVABILITY_ALLOW_SCREENSHOTS",
          UtilityMethods.getPropertyfromEnvOrSystem("OBSERVABILITY_ALLOW_SCREENSHOTS"));
    }
    BrowserStackConfig browserStackConfig = BrowserStackConfig.getInstance();
    // Reruns go to the child as cucumber.features only for Serenity test-ops sessions, and only
    // when the rerun value is neither null nor the literal text "null".
    if (browserStackConfig.isTestOpsSerenitySession() && browserStackConfig.getRerunTests() != null && !browserStackConfig.getRerunTests().equals("null")) {
      environment.put("cucumber.features",
          ObservabilityUtilityMethods.getSanitizedRerunFeatures(browserStackConfig.getRerunTests()));
    }

    // For Gauge orchestration: set the specs to run from rerun tests
    if (browserStackConfig.isGaugeTestOpsSession() && browserStackConfig.getRerunTests() != null
        && !browserStackConfig.getRerunTests().equals("null")) {
      String gaugeRerunSpecs = browserStackConfig.getRerunTests();
      LOGGER.debug("Processing Gauge rerun specs: {}", gaugeRerunSpecs);

      // Extract the spec file name (part before ':') from each rerun entry
      String[] rerunTestsList = gaugeRerunSpecs.split(",");
      StringBuilder gaugeSpecs = new StringBuilder();

      // Example: "specs/a.spec:12, specs/b.spec:30" becomes "specs/a.spec specs/b.spec"; an entry
      // without a colon is used whole, and a space is added only between entries.
      for (String rerunTest : rerunTestsList) {
        String[] rerunArray = rerunTest.trim().split(":");
        if (rerunArray.length > 0) {
          String specFile = rerunArray[0].trim();
          if (gaugeSpecs.length() > 0) {
            gaugeSpecs.append(" ");
          }
          gaugeSpecs.append(specFile);
        }
      }

      if (gaugeSpecs.length() > 0) {
        // Set gauge_specs_dir for the rerun
        environment.put("gauge_specs_dir", gaugeSpecs.toString());
        LOGGER.debug("Set gauge_specs_dir for rerun: {}", gaugeSpecs.toString());
      }
    }

    // Pass CLI session ID as environment variable
    String cliSessionId = System.getProperty("BROWSERSTACK_CLI_BIN_SESSION_ID");
    if (cliSessionId != null && !cliSessionId.isEmpty()) {
      environment.put("BROWSERSTACK_CLI_BIN_SESSION_ID", cliSessionId);
    }

    String cliBinAddr = System.getProperty("BROWSERSTACK_CLI_BIN_LISTEN_ADDR");
    if(cliBinAddr!= null && !cliBinAddr.isEmpty()) {
      environment.put("BROWSERSTACK_CLI_BIN_LISTEN_ADDR", cliBinAddr);
    }

    try {
      // With no Gradle config the child shares this JVM's stdin, stdout and stderr. Otherwise the
      // environment map goes to GradleTaskExecutor and no process is started, so process stays
      // null.
      if(BrowserStackConfig.getInstance().getGradleMConfig()==null){
        builder.inheritIO();
        process = builder.start();


        int exitCode = process.waitFor();

        // Only the first non-zero exit code is stored, so when several platforms fail the run's
        // code comes from whichever failure was recorded first.
        if (exitCode !=0 && BrowserStackConfig.getInstance()!=null && BrowserStackConfig.getInstance().getExitCode()==null){
          BrowserStackConfig.getInstance().setExitCode(exitCode);
        }
      }
      else {
        GradleTaskExecutor.main(environment);
      }
    } catch (Throwable throwable) {
      throwable.printStackTrace();
      // A child that failed to start, or whose wait was interrupted, is stopped and counts as a
      // failed platform.
      if (process != null) {
        process.destroy();
      }
      if (BrowserStackConfig.getInstance().getExitCode() == null) {
        BrowserStackConfig.getInstance().setExitCode(1);
      }
    }
  }
}
