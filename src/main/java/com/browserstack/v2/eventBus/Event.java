/*
 * In-process publish/subscribe keyed by event name. Observers subscribe to a name, and publish
 * calls each of them synchronously, on the publishing thread, in subscription order.
 */
package com.browserstack.v2.eventBus;

import browserstack.shaded.org.slf4j.Logger;

import com.browserstack.logger.BrowserstackLoggerFactory;
import com.browserstack.utils.UtilityMethods;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

public class Event {
    private static final Logger LOGGER = BrowserstackLoggerFactory.getLogger(Event.class);
    /**
     * Copy-on-write lists let observers subscribe while a publish is iterating; that iteration
     * sees the list as it was when it began.
     */
    private static final Map<String, List<Consumer<Event>>> OBSERVERS = new ConcurrentHashMap<>();

    private final String name;
    private final Map<String, Object> data;

    private Event(String name, Map<String, Object> data) {
        this.name = name;
        this.data = data;
    }

    public static void subscribe(String name, Consumer<Event> observer) {
        // Subscribing the same observer twice makes it run twice per publish.
        OBSERVERS.computeIfAbsent(name, key -> new CopyOnWriteArrayList<>()).add(observer);
    }

    /**
     * Hands the data, with the instance under "instance", to each observer of the name; a failing
     * observer is logged and the others still run.
     */
    public static void publish(String name, Map<String, Object> data, Object instance) {
        // The copy leaves the caller's map without the added "instance" key; a caller entry
        // already named "instance" is overwritten.
        Map<String, Object> eventData = new HashMap<>(data);
        eventData.put("instance", instance);
        Event event = new Event(name, eventData);
        for (Consumer<Event> observer : OBSERVERS.getOrDefault(name, List.of())) {
            try {
                observer.accept(event);
            } catch (RuntimeException e) {
                LOGGER.error("Observer of {} failed: {}", event, UtilityMethods.getStackTraceAsString(e));
            }
        }
    }

    public Map<String, Object> getData() {
        return data;
    }

    @Override
    public String toString() {
        return name + data.keySet();
    }
}
