/* Stand-in for the host server API (com.wm.data): written from this project's callers; does the real work. */
package com.wm.data;

public class IDataFactory {
    public static IData create() {
        return new ISMemDataImpl();
    }

    /**
     * The size argument is ignored in this stub; the host's factory takes it as the initial size
     * of the new IData.
     */
    public static IData create(int size) {
        return new ISMemDataImpl();
    }

    public static IData create(Object[][] pairs) {
        return new ISMemDataImpl(pairs);
    }
}
