/* Stand-in for the host server API (com.wm.data): written from this project's callers; does the real work. */
package com.wm.data;

/** Marks a value that can travel inside an IData as it is. */
public interface IDataPortable {
}
