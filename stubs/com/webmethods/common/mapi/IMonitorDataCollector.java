/* Stand-in for the maker's monitoring API (com.webmethods.common.mapi): written from this project's callers. */
package com.webmethods.common.mapi;

import com.webmethods.optimize.management.intf.IEventCallback;

/** Takes monitoring events and tells the callback whether each was taken. */
public interface IMonitorDataCollector {
    void addEvent(Event event, IEventCallback callback);
}
