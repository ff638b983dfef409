/* Stand-in for the host server API (com.wm.data): written from this project's callers; does the real work. */
package com.wm.data;

/** Gives shared-cursor access over a plain cursor. */
public class DataSharedCursorEmulator {
    public static IDataSharedCursor create(IDataCursor cursor) {
        if (cursor instanceof IDataSharedCursor) return (IDataSharedCursor) cursor;
        return (IDataSharedCursor) java.lang.reflect.Proxy.newProxyInstance(
                IDataSharedCursor.class.getClassLoader(), new Class<?>[] {IDataSharedCursor.class},
                (proxy, m, args) -> {
                    try {
                        return m.invoke(cursor, args);
                    } catch (java.lang.reflect.InvocationTargetException e) {
                        throw e.getCause();
                    }
                });
    }
}
