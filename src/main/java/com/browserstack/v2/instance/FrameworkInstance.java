/*
 * Base for tracked framework instances. Each one gets an increasing ref unique in the process, the
 * platform index current at creation, and a synchronized key/value map that events and observers
 * read and write.
 */
package com.browserstack.v2.instance;

import com.browserstack.utils.UtilityMethods;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

public abstract class FrameworkInstance {
    private static final AtomicInteger REFS = new AtomicInteger();

    /**
     * Field initializers run before the constructor body for every subclass, so each instance
     * takes a ref; the first in a process gets 1.
     */
    private final int ref = REFS.incrementAndGet();
    private final int platformIndex = UtilityMethods.getRunningPlatformIndex();
    /**
     * Single calls are synchronized, but iterating the map still needs the caller to hold its
     * lock.
     */
    private final Map<String, Object> data = Collections.synchronizedMap(new HashMap<>());
    private Object driver;
    public String frameworkName;
    public String frameworkVersion;

    protected FrameworkInstance(String frameworkName, String frameworkVersion) {
        this.frameworkName = frameworkName;
        this.frameworkVersion = frameworkVersion;
    }

    public Map<String, Object> getData() {
        return data;
    }

    public void updateData(String key, Object value) {
        data.put(key, value);
    }

    public int ref() {
        return ref;
    }

    public int getPlatformIndex() {
        return platformIndex;
    }

    public Object getDriver() {
        return driver;
    }

    public void setDriver(Object driver) {
        this.driver = driver;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "{ref=" + ref + ", platformIndex=" + platformIndex + ", framework=" + frameworkName + " " + frameworkVersion + "}";
    }
}
