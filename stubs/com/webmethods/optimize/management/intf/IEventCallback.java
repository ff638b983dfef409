/* Stand-in for the maker's monitoring product (com.webmethods.optimize.management.intf): written from this project's callers. */
package com.webmethods.optimize.management.intf;

import java.util.List;

/** Told whether a monitoring event was taken or not. */
public interface IEventCallback {
    void failed(List<String> messages);

    void processed();
}
