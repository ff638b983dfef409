package com.wm.app.tn.doc;

import com.wm.app.tn.db.BDTypeOperations;
import com.wm.app.tn.db.BizDocStore;
import com.wm.app.tn.util.TNFixedData;
import com.wm.data.IData;
import com.wm.data.MBoolean;
import com.wm.util.Strings;
import com.wm.util.tspace.Reservation;
import com.wm.util.tspace.ReservationAgent;
import com.wm.util.tspace.ReservationException;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.StringTokenizer;

/**
 * Identifies a part of BizDocEnvelope.
 */
public class BizDocContentPart extends TNFixedData {

    /**
     * Storage type names compared with equals(); STORAGE_TYPE_TSPACE is the only one that marks a
     * part as large in the constructors and in setStorageType.
     */
    public static final String STORAGE_TYPE_TSPACE = "tspace";
    public static final String STORAGE_TYPE_SHARED_DISK = "shared-disk";
    public static final String STORAGE_TYPE_DB = "database";
    
    //
    // Indexes
    //
    private static final int PARTNAME_IDX       = 0;
    /**
     * Slot positions must match the row order of the array passed to super in the full
     * constructor; reordering either side breaks every getter and setter.
     */
    private static final int MIMETYPE_IDX       = 1;
    private static final int LENGTH_IDX         = 2;
    private static final int BYTES_IDX          = 3;
    private static final int PARTINDEX_IDX      = 4;
    private static final int STORAGETYPE_IDX    = 5;
    private static final int STORAGEREF_IDX     = 6;
    private static final int LARGEPART_IDX      = 7;

    /** Default constructor, used by create() */     
    protected BizDocContentPart() {
        // Length and index default to 0 and largePart to false, so getLength and getPartIndex
        // never unbox a null on a created part.
        this(null, null, null, 0, 0, null, null, false);
    }

    /**
     * Constructor that accepts the basic fields of the BizDocContentPart.
     *
     * @param partName     The name of the content part.
     * @param mimeType     The MIME type of the content part.
     * @param bytes        Content data.
     * @param partIndex    The index of the content part in the BizDoc's array of content parts. 
     */          
    public BizDocContentPart(String partName, String mimeType, byte[] bytes, int partIndex) {
        // Length is taken from the byte array, 0 when bytes is null, and the part is never large.
        this(partName, mimeType, bytes, partIndex, (bytes == null ? 0 : bytes.length), null, null, false);
    }
    
    /**
     * Constructor that accepts the basic fields of the BizDocContentPart.
     *
     * @param partName     The name of the content part.
     * @param mimeType     The MIME type of the content part.
     * @param partIndex    The index of the content part in the BizDoc's array of content parts.     
     * @param length       The length of the content part.
     * @param storageType            The type of storage used to store the actual content of this content part,
     *                               e.g. STORAGE_TYPE_TSPACE ("tspace") or STORAGE_TYPE_SHARED_DISK ("shared-disk").     
     * @param storageRef   Once the content part has been stored, refrence should be saved here,
     *                     if tspace is the storage type, can specify a Reservation object,
     *                     if shared-disk is the storage type, can specify a string or some Object that can describe the file that houses the content part. 
     *
     */
    public BizDocContentPart(String partName, String mimeType, int partIndex, int length, String storageType, Object storageRef) {
        // largePart is derived from storageType: true only for "tspace", so a shared-disk or
        // database part built here is not large.
        this(partName, mimeType, null, partIndex, length, storageType, storageRef, STORAGE_TYPE_TSPACE.equals(storageType));
    }
    
    /**
     * Constructor that accepts the full BizDocContentPart.
     *
     * @param partName     The name of the content part.
     * @param mimeType     The MIME type of the content part.
     * @param bytes        Content data.
     * @param partIndex    The index of the content part in the BizDoc's array of content parts. 
     * @param length       The length of the content part.     
     * @param storageType            The type of storage used to store the actual content of this content part,
     *                               e.g. STORAGE_TYPE_TSPACE or STORAGE_TYPE_SHARED_DISK.
     * @param storageRef   Once the content part has been stored, reference should be saved here,
     *                     if tspace is the storage type, can specify a Reservation object,
     *                     if shared-disk is the storage type, can specify a string or some Object that can describe the file that houses the content part. 
     *
     **/     
    public BizDocContentPart(String partName, String mimeType, byte[] bytes, int partIndex, int length, String storageType, Object storageRef) {
        this(partName, mimeType, bytes, partIndex, length, storageType, storageRef, STORAGE_TYPE_TSPACE.equals(storageType));
    }
    
    /**
     * Constructor that accepts the full BizDocContentPart.
     *
     * @param partName     The name of the content part.
     * @param mimeType     The MIME type of the content part.
     * @param bytes        Content data.
     * @param partIndex    The index of the content part in the BizDoc's array of content parts. 
     * @param length       The length of the content part.     
     * @param storageType            The type of storage used to store the actual content of this content part,
     *                               e.g. STORAGE_TYPE_TSPACE or STORAGE_TYPE_SHARED_DISK.
     * @param storageRef   Once the content part has been stored, reference should be saved here,
     *                     if tspace is the storage type, can specify a Reservation object,
     *                     if shared-disk is the storage type, can specify a string or some Object that can describe the file that houses the content part.     
     * @param largePart    Set to true if this part is a large part.
     */     
    public BizDocContentPart(String partName, String mimeType, byte[] bytes, int partIndex, int length, String storageType, Object storageRef, boolean largePart) {
        // Row order fixes the *_IDX constants; Length and PartIndex are boxed and LargePart? is a
        // mutable MBoolean that setLargePart changes in place.
        super(new Object[][]
        {
              { "PartName",                 partName },
              { "MimeType",                 mimeType },
              { "Length",                   new Integer(length) },
              { "Bytes",                    bytes },
              { "PartIndex",                new Integer(partIndex) },
              { "StorageType",              storageType },
              { "StorageRef",               storageRef },
              { "LargePart?",               new MBoolean(largePart) }
  
        });
    }
    
    /** Creates an empty content part */
    public static IData create(){
        return new BizDocContentPart();
    }
    
    public String getPartName() {
        return (String) get(PARTNAME_IDX);
    }
    
    public String getMimeType() {
        return (String) get(MIMETYPE_IDX);
    }

    /**
     * Return the part's length
     */           
    public int getLength() {
        // Unboxes the stored Integer, so a null set directly into this slot would throw here.
        return ((Integer) get(LENGTH_IDX)).intValue();
    }
    
    /**
     * Get the part bytes
     */           
    public byte[] getBytes() {
        return (byte []) get(BYTES_IDX);
    }
    
    public int getPartIndex() {
        return ((Integer) get(PARTINDEX_IDX)).intValue();
    }
    
    public String getStorageType() {
        return (String) get(STORAGETYPE_IDX);
    }
    
    public Object getStorageRef() {
        return get(STORAGEREF_IDX);
    }
    
    public boolean isLargePart() {
        // Reads the MBoolean from the constructor; setLargePart mutates that same object rather
        // than replacing it.
        return ((MBoolean) get(LARGEPART_IDX)).getValue();
    }
    
    public final void setPartName(String partName) {
        set(PARTNAME_IDX, partName);
    }
    
    public final void setMimeType(String mimeType) {
        set(MIMETYPE_IDX, mimeType);
    }

    /**
     * Set the length of the content part.
     *
     * @param length       The length of the content part.     
     */          
    public final void setLength(int length) {
        set(LENGTH_IDX, new Integer(length));
    }
    
    /**
     * Set the content bytes.
     *
     * @param bytes        Content bytes.
     */          
    public final void setBytes(byte[] bytes) {
        set(BYTES_IDX, bytes);
    }
    
    public final void setPartIndex(int partIndex) {
        set(PARTINDEX_IDX, new Integer(partIndex));
    }
    
    public final void setStorageType(String storageType) {
        set(STORAGETYPE_IDX, storageType);
        
        // Changing the storage type always resets the large-part flag to match, overriding any
        // earlier setLargePart call.
        if (STORAGE_TYPE_TSPACE.equals(storageType))
            setLargePart(true);
        else
            setLargePart(false);
    }
    
    public final void setStorageRef(Object storageRef) {
        set(STORAGEREF_IDX, storageRef);
    }
    
    public void setLargePart(boolean largePart) {
        ((MBoolean) get(LARGEPART_IDX)).setValue(largePart);
    }
    
    public final Object getContent() throws IOException {
        // With a null docId, a tspace reservation failure cannot be recovered from the database,
        // and the String-reference path is skipped.
        return getContent(null);
    }
    
    /**
     * Returns byte[] for small parts, an InputStream for large ones, or null when no reservation
     * can be found.
     */
    public final Object getContent(String docId) throws IOException {
        if (!isLargePart())
            return getBytes();
        else {
            if (STORAGE_TYPE_TSPACE.equals(getStorageType())) {
                if (getStorageRef() instanceof Reservation) {
                    Reservation r = (Reservation) getStorageRef();
                    try {
                        // A non-Reservation reference under tspace storage falls through to the
                        // null return.
                        return r.getInputStream();
                    } catch (FileNotFoundException fnf) {
                        /*
                         * FileNotFoundException may mean that the reservation is expired,
                         * if reservation is expired, then need to pull content from DB
                         */
                        try {                            
                            // Second attempt reloads the part by document id and name; any failure
                            // there is printed and the method returns null.
                            Reservation temp = BizDocStore.retrieveContentPartFromDB(docId, getPartName());
                            return temp.getInputStream();
                        } catch(Exception ie) {
                            ie.printStackTrace();
                        }
                    }
                }
            } else if (docId != null && getStorageRef() instanceof String) {                        
                // For non-tspace storage a String reference is looked up in the content cache by
                // document id and part name; a cache miss yields null.
                String rid = BizDocContentCacheMgr.getFromCache(docId, getPartName());
                if (rid != null) {
                    Reservation r = ReservationAgent.current().getReservation(rid);
                    return r.getInputStream();
                }    
            }
        }
        
        return null;
    }    
    
    /**
     * Always returns a new array one longer with part at the end; a null ary yields a one-element
     * array.
     */
    public static BizDocContentPart[] addContentPart(BizDocContentPart[] ary, BizDocContentPart part) {
        if (ary == null) {
            return new BizDocContentPart[] { part };
        }
    
        int len = ary.length;
        BizDocContentPart[] ary2 = new BizDocContentPart[len + 1];
        System.arraycopy(ary, 0, ary2, 0, len);
        ary2[len] = part;
    
        return ary2;
    }
    
    /**
     * Returns the same array when it already has the runtime type; otherwise copies, and arraycopy
     * throws ArrayStoreException if any element is not a BizDocContentPart.
     */
    public static BizDocContentPart[] arrayCast(Object[] ary) {
        if (ary == null) {
            return null;
        }
    
        if (ary instanceof BizDocContentPart[]) {
            return (BizDocContentPart[]) ary;
        }
    
        if (ary.length == 0) {
            return new BizDocContentPart[0];
        }
    
        BizDocContentPart[] rv = new BizDocContentPart[ary.length];
    
        System.arraycopy(ary, 0, rv, 0, ary.length);
    
        return rv;
    }     
    
    public static BizDocContentPart createLargeContentPart(String partName, String mimeType, 
                                                           int partIndex, InputStream contentStream, int contentLength) 
    throws IOException, ReservationException {
    
        // 40 * 1000 = 40,000 bytes, used for the input buffer, the output buffer and the read
        // chunk.
        int BUFFER_SIZE = 40 * 1000;
        BufferedInputStream bis = new BufferedInputStream(contentStream, BUFFER_SIZE);
        Reservation r = null;
        
        // A positive length sizes the reservation up front; zero or negative means unknown length
        // and the reservation grows as bytes arrive.
        if (contentLength > 0) {
            ReservationAgent ra = ReservationAgent.current();
    
            r = ra.createReservation(contentLength);
            OutputStream outs = r.getOutputStream();
            BufferedOutputStream bos = new BufferedOutputStream(outs, BUFFER_SIZE);
            byte[] data = new byte[BUFFER_SIZE];
            int bytesRead = 0;
            
            while (true) {
                // The loop copies until end of stream regardless of contentLength, so the stored
                // size comes from r.getUsed() and not from the argument.
                bytesRead = bis.read(data, 0, BUFFER_SIZE);
                if (bytesRead < 0) {
                    bos.flush();
                    bos.close();
                    break;
                }
    
                bos.write(data, 0, bytesRead);
            }
        } else {
            ReservationAgent ra = ReservationAgent.current();
            
            // Length unknown: start with one buffer and grow the reservation as data arrives
            int size = 0;
            // Starts at one buffer; after reading e.g. 40,000 then 15,000 bytes the reservation is
            // resized to 40,000 then 55,000 before each write.
            r = ra.createReservation(BUFFER_SIZE);
            OutputStream outs = r.getOutputStream();
    
            BufferedOutputStream bos = new BufferedOutputStream(outs, BUFFER_SIZE);
            byte[] data = new byte[BUFFER_SIZE];
            int bytesRead = 0;
            
            while (true) {
                bytesRead = bis.read(data, 0, BUFFER_SIZE);
                if (bytesRead < 0) {
                    bos.flush();
                    bos.close();
                    break;
                }
                
                size += bytesRead;
                // Resize happens before the write so the reservation always covers the bytes about
                // to be written.
                ra.resizeReservation(r, size);
                bos.write(data, 0, bytesRead);
            }
        }
        // Length recorded on the part is what the reservation actually used, truncated to int.
        int contentSize = Long.valueOf(r.getUsed()).intValue();
        return new BizDocContentPart(partName, mimeType, partIndex, 
                                     contentSize, 
                                     STORAGE_TYPE_TSPACE, 
                                     r);
    }
    
    /**
     * Returns the value of a key=value parameter from a semicolon-separated MIME type, or null
     * when either argument is empty or the key is absent.
     */
    public static String getFromMimeType(String mimeType, String key) {
        if (Strings.isEmpty(mimeType) || Strings.isEmpty(key))
            return null;
        
        String value = null;
        StringTokenizer st = new StringTokenizer(mimeType, ";");
        while (st.hasMoreTokens()) {
            String next = st.nextToken().trim();
            // Matches key= anywhere in the token, so a key that is a suffix of another parameter
            // name also matches.
            int pos = next.indexOf((key + "="));
            if (pos < 0)
                continue;
            else {
                // Takes text after the first '=' in the token, e.g. "charset=UTF-8" with key
                // "charset" gives "UTF-8"; quotes and whitespace after '=' are kept.
                pos = next.indexOf("=");
                if (pos >= 0)
                    value = next.substring(pos + 1);
                break;
            }
        }    
        return value;
    }
    
    public static Reservation retrieveContentPartFromDB(String internalId, String partName)
    throws Exception {
        return BDTypeOperations.retrieveContentPartFromDB(internalId, partName);
    }
}
