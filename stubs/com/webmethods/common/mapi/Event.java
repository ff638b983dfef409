/* Stand-in for the maker's monitoring API (com.webmethods.common.mapi): written from this project's callers; does the real work. */
package com.webmethods.common.mapi;

import java.util.LinkedHashMap;
import java.util.Map;

/** A monitoring event: its type (the event map name), its time and its attributes. */
public class Event {
    private String eventType;
    private long time;
    private Map attributes = new LinkedHashMap();

    public String getEventType() { return eventType; }

    public void setEventType(String eventType) { this.eventType = eventType; }

    public long getTime() { return time; }

    public void setTime(long time) { this.time = time; }

    public Map getAttributes() { return attributes; }

    public void setAttributes(Map attributes) { this.attributes = attributes; }
}
