/*
 * Driver events are published under names of the form STATE:HOOK, such as "CREATE:PRE", the same
 * strings registerObserver subscribes to. A CREATE:PRE call replaces the calling thread's tracked
 * instance with a new one named "selenium", so later EXECUTE and QUIT events on that thread carry
 * it. Capabilities and the hub URL are instead fields on the single object owned by SdkCLI, shared
 * by all threads.
 */
package com.browserstack.v2.framework;

import com.browserstack.config.BrowserStackConfig;
import com.browserstack.utils.UtilityMethods;
import com.browserstack.v2.eventBus.Event;
import com.browserstack.v2.framework.state.AutomationFrameworkState;
import com.browserstack.v2.framework.state.HookState;
import com.browserstack.v2.instance.AutomationFrameworkInstance;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

/**
 * Tracks one driver instance per thread and hands its lifecycle events to the registered observers.
 */
public class AutomationFramework {
    private static final ThreadLocal<AutomationFrameworkInstance> TRACKED_INSTANCE = new ThreadLocal<>();

    /**
     * Capabilities keyed by platform index. getDriverCaps reads the entry for this process's
     * index, so an entry stored under 0 is returned only where platformIndex is unset, empty or
     * "0".
     */
    private final Map<Integer, Object> driverCaps = new ConcurrentHashMap<>();
    private volatile String optimalHubUrl;

    public static void registerObserver(AutomationFrameworkState state, HookState hook, Consumer<Event> observer) {
        Event.subscribe(state + ":" + hook, observer);
    }

    public static AutomationFrameworkInstance getTrackedInstance() {
        return TRACKED_INSTANCE.get();
    }

    public static Object getState(AutomationFrameworkInstance instance, String key, Object defaultValue) {
        // getOrDefault returns the default only when the key is absent, not when it maps to null.
        return instance.getData().getOrDefault(key, defaultValue);
    }

    public static void setState(AutomationFrameworkInstance instance, String key, Object value) {
        instance.updateData(key, value);
    }

    public static void trackEvent(AutomationFrameworkState state, HookState hook, Map<String, Object> data) {
        if (state == AutomationFrameworkState.CREATE && hook == HookState.PRE) {
            TRACKED_INSTANCE.set(new AutomationFrameworkInstance("selenium", BrowserStackConfig.getInstance().getSeleniumVersion()));
        }
        // Events on a thread that has not yet seen CREATE:PRE publish a null instance.
        Event.publish(state + ":" + hook, data, TRACKED_INSTANCE.get());
    }

    public void setDriverCaps(Integer platformIndex, Object caps) {
        driverCaps.put(platformIndex, caps);
    }

    public Object getDriverCaps() {
        return driverCaps.get(UtilityMethods.getRunningPlatformIndex());
    }

    public void setOptimalHubUrl(String optimalHubUrl) {
        this.optimalHubUrl = optimalHubUrl;
    }

    public String getOptimalHubUrl() {
        return optimalHubUrl;
    }
}
