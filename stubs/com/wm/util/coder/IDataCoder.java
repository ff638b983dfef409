/* Stand-in for the host server API (com.wm.util.coder): written from this project's callers; does the real work in formats of its own. */
package com.wm.util.coder;

import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import java.io.*;

/** Encodes IData to a stream and back; the subclasses choose the format. */
public abstract class IDataCoder {
    /** Where the classes of coded objects are loaded from; null: this class's own loader. */
    ClassLoader loader;

    ClassLoader classLoader() {
        return loader;
    }

    public abstract void encode(OutputStream out, IData data) throws IOException;

    public abstract IData decode(InputStream in) throws IOException;

    public byte[] encodeToBytes(IData data) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        encode(out, data);
        return out.toByteArray();
    }

    public IData decodeFromBytes(byte[] bytes) throws IOException {
        return decode(new ByteArrayInputStream(bytes));
    }

    public void writeToFile(File file, IData data) throws IOException {
        try (OutputStream out = new BufferedOutputStream(new FileOutputStream(file))) {
            encode(out, data);
        }
    }

    public void writeToFile(String file, IData data) throws IOException {
        writeToFile(new File(file), data);
    }

    public IData readFromFile(File file) throws IOException {
        try (InputStream in = new BufferedInputStream(new FileInputStream(file))) {
            return decode(in);
        }
    }

    public IData readFromFile(String file) throws IOException {
        return readFromFile(new File(file));
    }

    /** Rebuilds an IData of the named class (IDataCodable, IData subclass) or a plain one. */
    Object rebuild(String className, IData fields) throws IOException {
        if (className == null) return fields;
        try {
            Class<?> c;
            try {
                c = Class.forName(className, true, classLoader() != null ? classLoader() : IDataCoder.class.getClassLoader());
            } catch (ClassNotFoundException e) {
                return new com.wm.data.BasicIDataCodable(fields); // a class this side does not have
            }
            java.lang.reflect.Constructor<?> k = c.getDeclaredConstructor();
            k.setAccessible(true);
            Object o = k.newInstance();
            if (o instanceof IDataCodable) {
                ((IDataCodable) o).setIData(fields);
            } else if (o instanceof IData) {
                IDataCursor s = fields.getCursor();
                IDataCursor d = ((IData) o).getCursor();
                while (s.next()) {
                    if (d.first(s.getKey())) d.setValue(s.getValue());
                    else {
                        d.last();
                        d.insertAfter(s.getKey(), s.getValue());
                    }
                }
            }
            return o;
        } catch (ReflectiveOperationException | RuntimeException e) {
            throw new IOException("cannot rebuild " + className + ": " + e, e);
        }
    }

    /** The class to record for an IData value, or null for a plain one. */
    static String classOf(Object v) {
        if (v instanceof IDataCodable) return v.getClass().getName();
        return v instanceof com.wm.data.ISMemDataImpl && v.getClass() == com.wm.data.ISMemDataImpl.class
                ? null : v.getClass().getName();
    }

    /** The fields to write for an IData or IDataCodable value. */
    static IData fieldsOf(Object v) {
        IData d = v instanceof IDataCodable ? ((IDataCodable) v).getIData() : (IData) v;
        return d == null ? IDataFactory.create() : d;
    }
}
