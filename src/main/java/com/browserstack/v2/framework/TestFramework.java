/*
 * A TEST:PRE call starts a new per-thread instance named after the detected framework, with a null
 * version. In that instance's map the session name from PRE is joined by the result and failure
 * reason from POST. Events on a thread with no earlier PRE publish a null instance and store
 * nothing.
 */
package com.browserstack.v2.framework;

import com.browserstack.utils.FrameworkDetectionUtils;
import com.browserstack.v2.eventBus.Event;
import com.browserstack.v2.framework.state.HookState;
import com.browserstack.v2.framework.state.TestFrameworkState;
import com.browserstack.v2.instance.TestFrameworkInstance;

import java.util.Map;
import java.util.function.Consumer;

/**
 * Tracks the current test per thread; test event data is merged into its state before the
 * observers run.
 */
public class TestFramework {
    private static final ThreadLocal<TestFrameworkInstance> CURRENT_TEST_INSTANCE = new ThreadLocal<>();

    public static void registerObserver(TestFrameworkState state, HookState hook, Consumer<Event> observer) {
        Event.subscribe(state + ":" + hook, observer);
    }

    public static Object getState(TestFrameworkInstance instance, String key, Object defaultValue) {
        return instance.getData().getOrDefault(key, defaultValue);
    }

    public static void trackEvent(TestFrameworkState state, HookState hook, Map<String, Object> data) {
        if (state == TestFrameworkState.TEST && hook == HookState.PRE) {
            CURRENT_TEST_INSTANCE.set(new TestFrameworkInstance(FrameworkDetectionUtils.getAutoDetectedFramework(null), null));
        }
        TestFrameworkInstance instance = CURRENT_TEST_INSTANCE.get();
        if (instance != null) {
            // putAll overwrites earlier values under the same key, so a second POST replaces the
            // first result.
            instance.getData().putAll(data);
        }
        Event.publish(state + ":" + hook, data, instance);
    }

    public TestFrameworkInstance getCurrentTestInstance() {
        return CURRENT_TEST_INSTANCE.get();
    }
}
