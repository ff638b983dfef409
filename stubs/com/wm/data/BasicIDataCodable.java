/* Stand-in for the host server API (com.wm.data): written from this project's callers; does the real work. */
package com.wm.data;

import com.wm.util.coder.IDataCodable;

/**
 * A coded object whose class the decoder could not load: it keeps the object's saved fields
 * (ImportUtility reads them, e.g. "TypeName"/"TypeID" of a document type).
 */
public class BasicIDataCodable implements IDataCodable {
    private IData data;

    public BasicIDataCodable() {
    }

    public BasicIDataCodable(IData data) {
        this.data = data;
    }

    public IData getIData() {
        return data;
    }

    public void setIData(IData data) {
        this.data = data;
    }
}
