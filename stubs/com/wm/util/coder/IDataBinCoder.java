/* Stand-in for the host server API (com.wm.util.coder): written from this project's callers; does the real work in formats of its own. */
package com.wm.util.coder;

import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import java.io.*;

/** A binary form of IData of its own: a magic word, then tagged entries. */
public class IDataBinCoder extends IDataCoder {
    static final int MAGIC = 0x54444231;
    static final int NULL = 0, STRING = 1, IDATA = 2, ARRAY = 3, BYTES = 4, INT = 5, LONG = 6,
            BOOLEAN = 7, DOUBLE = 8, SERIAL = 9, END = 10, VECTOR = 11, HASHTABLE = 12;

    public IDataBinCoder() {
    }

    /** Coded objects are rebuilt from classes of that loader. */
    public IDataBinCoder(ClassLoader loader) {
        this.loader = loader;
    }

    public void encode(OutputStream out, IData data) throws IOException {
        DataOutputStream o = new DataOutputStream(out);
        o.writeInt(MAGIC);
        writeValue(o, data);
        o.flush();
    }

    public IData decode(InputStream in) throws IOException {
        DataInputStream i = new DataInputStream(in);
        if (i.readInt() != MAGIC) throw new IOException("not an IData binary document");
        return (IData) readValue(i);
    }

    void writeFields(DataOutputStream o, IData d) throws IOException {
        IDataCursor c = d.getCursor();
        while (c.next()) {
            o.writeBoolean(true);
            o.writeUTF(c.getKey());
            writeValue(o, c.getValue());
        }
        c.destroy();
        o.writeBoolean(false);
    }

    IData readFields(DataInputStream i) throws IOException {
        IData d = IDataFactory.create();
        IDataCursor c = d.getCursor();
        while (i.readBoolean()) {
            String key = i.readUTF();
            c.insertAfter(key, readValue(i));
        }
        c.destroy();
        return d;
    }

    void writeValue(DataOutputStream o, Object v) throws IOException {
        if (v == null) {
            o.writeByte(NULL);
        } else if (v instanceof String) {
            o.writeByte(STRING);
            writeString(o, (String) v);
        } else if (v instanceof IDataCodable || v instanceof IData) {
            o.writeByte(IDATA);
            String cls = classOf(v);
            o.writeUTF(cls == null ? "" : cls);
            writeFields(o, fieldsOf(v));
        } else if (v instanceof Object[]) {
            Object[] a = (Object[]) v;
            o.writeByte(ARRAY);
            o.writeUTF(a.getClass().getComponentType().getName());
            o.writeInt(a.length);
            for (Object e : a) writeValue(o, e);
        } else if (v instanceof byte[]) {
            o.writeByte(BYTES);
            o.writeInt(((byte[]) v).length);
            o.write((byte[]) v);
        } else if (v instanceof Integer) {
            o.writeByte(INT);
            o.writeInt((Integer) v);
        } else if (v instanceof Long) {
            o.writeByte(LONG);
            o.writeLong((Long) v);
        } else if (v instanceof Boolean) {
            o.writeByte(BOOLEAN);
            o.writeBoolean((Boolean) v);
        } else if (v instanceof Double) {
            o.writeByte(DOUBLE);
            o.writeDouble((Double) v);
        } else if (v.getClass() == java.util.Vector.class) {
            o.writeByte(VECTOR); // elements coded one by one, so codable elements are kept
            o.writeInt(((java.util.Vector<?>) v).size());
            for (Object e : (java.util.Vector<?>) v) writeValue(o, e);
        } else if (v.getClass() == java.util.Hashtable.class) {
            o.writeByte(HASHTABLE); // keys and values coded one by one, as for a Vector
            o.writeInt(((java.util.Hashtable<?, ?>) v).size());
            for (java.util.Map.Entry<?, ?> e : ((java.util.Hashtable<?, ?>) v).entrySet()) {
                writeValue(o, e.getKey());
                writeValue(o, e.getValue());
            }
        } else if (v instanceof Serializable) {
            o.writeByte(SERIAL);
            ByteArrayOutputStream b = new ByteArrayOutputStream();
            try (ObjectOutputStream s = new ObjectOutputStream(b)) {
                s.writeObject(v);
            }
            o.writeInt(b.size());
            o.write(b.toByteArray());
        } else {
            o.writeByte(STRING);
            writeString(o, v.toString());
        }
    }

    static void writeString(DataOutputStream o, String s) throws IOException {
        byte[] b = s.getBytes("UTF-8");
        o.writeInt(b.length);
        o.write(b);
    }

    static byte[] readBytes(DataInputStream i) throws IOException {
        byte[] b = new byte[i.readInt()];
        i.readFully(b);
        return b;
    }

    Object readValue(DataInputStream i) throws IOException {
        int tag = i.readByte();
        switch (tag) {
            case NULL: return null;
            case STRING: return new String(readBytes(i), "UTF-8");
            case IDATA: {
                String cls = i.readUTF();
                return rebuild(cls.isEmpty() ? null : cls, readFields(i));
            }
            case ARRAY: {
                String comp = i.readUTF();
                Object[] a;
                try {
                    a = (Object[]) java.lang.reflect.Array.newInstance(
                            Class.forName(comp, false, IDataBinCoder.class.getClassLoader()), i.readInt());
                } catch (ClassNotFoundException e) {
                    throw new IOException(e);
                }
                for (int k = 0; k < a.length; k++) a[k] = readValue(i);
                return a;
            }
            case VECTOR: {
                int n = i.readInt();
                java.util.Vector<Object> vec = new java.util.Vector<Object>(n);
                for (int k = 0; k < n; k++) vec.add(readValue(i));
                return vec;
            }
            case HASHTABLE: {
                int n = i.readInt();
                java.util.Hashtable<Object, Object> h = new java.util.Hashtable<Object, Object>();
                for (int k = 0; k < n; k++) h.put(readValue(i), readValue(i));
                return h;
            }
            case BYTES: return readBytes(i);
            case INT: return i.readInt();
            case LONG: return i.readLong();
            case BOOLEAN: return i.readBoolean();
            case DOUBLE: return i.readDouble();
            case SERIAL:
                try (ObjectInputStream s = new ObjectInputStream(new ByteArrayInputStream(readBytes(i)))) {
                    return s.readObject();
                } catch (ClassNotFoundException e) {
                    throw new IOException(e);
                }
            default: throw new IOException("bad tag " + tag);
        }
    }
}
