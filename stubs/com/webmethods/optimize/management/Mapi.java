/* Stand-in for the maker's monitoring product (com.webmethods.optimize.management): written from this project's callers; does the real work. */
package com.webmethods.optimize.management;

import com.webmethods.common.mapi.Event;
import com.webmethods.common.mapi.IMonitorDataCollector;
import com.webmethods.optimize.management.intf.IEventCallback;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * The monitoring API bound to a provider URL. Without a URL there is no collector (null). With one,
 * the collector keeps the events it takes in this JVM, in order, per provider URL; an event without
 * a type is refused through the callback.
 */
public class Mapi {
    private static final Map<String, List<Event>> SENT = new java.util.HashMap<>();
    private final String providerUrl;

    public Mapi(String providerUrl) {
        this.providerUrl = providerUrl;
    }

    public IMonitorDataCollector getMonitorDC() {
        if (providerUrl == null || providerUrl.trim().length() == 0) return null;
        return new IMonitorDataCollector() {
            public void addEvent(Event event, IEventCallback callback) {
                if (event == null || event.getEventType() == null) {
                    if (callback != null) callback.failed(Collections.singletonList("event has no type"));
                    return;
                }
                synchronized (SENT) {
                    SENT.computeIfAbsent(providerUrl, k -> new ArrayList<>()).add(event);
                }
                if (callback != null) callback.processed();
            }
        };
    }

    /** The events taken so far for the given provider URL. */
    public static List<Event> getEvents(String providerUrl) {
        synchronized (SENT) {
            return new ArrayList<>(SENT.getOrDefault(providerUrl, Collections.emptyList()));
        }
    }
}
