/* Stand-in for the host server API (com.wm.util.coder): written from this project's callers; does the real work in formats of its own. */
package com.wm.util.coder;

import com.wm.data.IData;

/** An object that saves itself as an IData and is rebuilt from one (no-argument constructor, then setIData). */
public interface IDataCodable {
    IData getIData();

    void setIData(IData data);
}
