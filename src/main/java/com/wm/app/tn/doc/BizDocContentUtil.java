package com.wm.app.tn.doc;

import com.wm.app.tn.db.BizDocStore;
import com.wm.app.tn.err.EXMLException;
import com.wm.app.tn.err.SystemLog2;
import com.wm.util.tspace.Reservation;
import com.wm.util.tspace.ReservationAgent;

import java.io.ByteArrayInputStream;
import java.io.RandomAccessFile;
import java.net.URL;

/**
 * Reads content part data from a BizDocEnvelope either as an InputStream or as a byte range,
 * loading large parts from the database when no reservation is reachable.
 */
public class BizDocContentUtil {
	
	// Constant declarations
    public static final String GETAS_BYTES = "bytes";
    
    public static final String GETAS_STREAM = "stream";
	
    //  size of the buffer used to read the stream
    private static final int READ_BUFFER_SIZE = 40 * 1000;

	
	/**
     * getContentPartData
     * Get the data for a given content part as requested by the value for getAs:
     * "stream" = InputStream, "bytes" = byte[]
     * startIndex is the read starting offset in the byte array within the content part  
     * byteCount is the number of bytes to be read.
     * 
     * The method returns the content as an Object which can be either InputStream or
     * byte array.
     * 
     * @param bizdoc BizDocEnvelope object
     * @param partName Content part name
     * @param getAs Return the content as (stream|bytes)
     * @param startIndex Start offset of the data
     * @param byteCount length of bytes to be read
     * 
     * @return Content data
     * 
     * @throws EXMLException
     *
     */
    public static Object getContentPartData(BizDocEnvelope bizdoc, String partName, String getAs, 
                                            int startIndex, int byteCount) throws EXMLException {
        // Every exception inside the try, including the EXMLExceptions raised there, is rewrapped
        // as error 1003 by the catch at the end.
        Object partContent = null;
        try {
            //retrieve the part by name
            BizDocContentPart part = bizdoc.getContentPart(partName);
            
            if (part == null)
                throw EXMLException.fromResource(1, "1001", "", "", new String[] { partName, bizdoc.getInternalId() }, null);
            
            //If this is a large part and the main reservation is not available, re-fetch from DB.
            if (part.isLargePart()) {
                Reservation r = null;
                Object obj = part.getStorageRef();
                // A String reference is a reservation id key into the content cache; a cache miss
                // gives a null id passed to getReservation.
                if (obj instanceof String) {
                    String rid = BizDocContentCacheMgr.getFromCache(bizdoc.getInternalId(), partName);
                    r = ReservationAgent.current().getReservation(rid);
                }
                else if (obj instanceof Reservation)
                    r = (Reservation) obj;
                
                //Main reservation is not available, need to re-fetch from DB
                if (r == null) {
                    // The reloaded part replaces the entry of the same name in the envelope so
                    // later calls use the new reservation.
                    part = BizDocStore.retrieveContentPart(bizdoc.getInternalId(), partName);
                    //If re-fetch was successful, then
                    //need to update the part[] in the BizDocEnvelope object to use a reservation based on the fetched parts
                    if (part != null) {
                        BizDocContentPart[] parts = bizdoc.getContentParts();
                        if (parts != null) {
                            for (int i=0; i<parts.length; i++) {
                                // Compares names with equals on each stored part, so a part with a
                                // null name would throw here.
                                if (parts[i].getPartName().equals(partName)) {
                                    parts[i] = part;
                                    break;
                                }
                            }
                        }
                        // setContentParts is called even when parts is null.
                        bizdoc.setContentParts(parts);
                    } 
                }
            } 
            
            //Now check getAs.        
            if (GETAS_STREAM.equals(getAs)) {
                if (part.isLargePart()) {
                    Reservation r = null;
                    Object obj = part.getStorageRef();
                    if (obj instanceof String) {
                        String rid = BizDocContentCacheMgr.getFromCache(bizdoc.getInternalId(), partName);
                        
                        if (rid != null) {
                            r = ReservationAgent.current().getReservation(rid);
                        }
                        else {
                            throw EXMLException.fromResource(1, "1002", "", "", new String[] { partName, bizdoc.getInternalId() }, null);
                        }
                    }
                    else if (obj instanceof Reservation)
                        r = (Reservation) obj;
                    
                    if (r == null)
                        throw EXMLException.fromResource(1, "1002", "", "", new String[] { partName, bizdoc.getInternalId() }, null);
                    
                    partContent = r.getInputStream();
                } else {
                    partContent =  new ByteArrayInputStream(part.getBytes());
                }    
            } else if (GETAS_BYTES.equals(getAs)) {
                if (!part.isLargePart()) {
                    // Return only the number of bytes requested
                    byte[] dataBytes = part.getBytes();
                    int length = byteCount;
                    // Clamps the count to the bytes left after startIndex, e.g. 100 bytes, start
                    // 90, count 50 copies 10.
                    if (startIndex+byteCount > dataBytes.length)
                        length = dataBytes.length - startIndex;
                    
                    byte[] content = new byte[length];
                    System.arraycopy(dataBytes, startIndex, content, 0, length);
    
                    partContent = content;
                    content = null;
                } else {
                    //Retrieve the reservation and read the requested range from its backing file.
                    Reservation r = null;
                    Object obj = part.getStorageRef();
                    if (obj instanceof String) {    
                        String rid = BizDocContentCacheMgr.getFromCache(bizdoc.getInternalId(), partName);
                        if (rid != null) {
                            //see if it is in the cache
                            r = ReservationAgent.current().getReservation(rid);
                        } else {
                            throw EXMLException.fromResource(1, "1002", "", "", new String[] { partName, bizdoc.getInternalId() }, null);
                        }
                    }
                    else if (obj instanceof Reservation)
                        r = (Reservation) obj;
                    
                    if (r == null)
                        throw EXMLException.fromResource(1, "1002", "", "", new String[] { partName, bizdoc.getInternalId() }, null);
                    
                    // Byte ranges of a large part are read straight from the reservation's backing
                    // file, which needs a location URL.
                    URL url = r.getLocation();
                    if (url == null) {
                        //No location might mean reservation got cleaned up somehow, re-fetch reservation
                        r = BizDocStore.retrieveContentPartFromDB(bizdoc.getInternalId(), partName);
                        if (r == null)
                            throw EXMLException.fromResource(1, "1003", "", "", new String[] { partName, bizdoc.getInternalId(), "Cannot get reservation from Database", null }, null);
                        url = r.getLocation();
                    }
                    java.io.RandomAccessFile raf = new java.io.RandomAccessFile(url.getFile(), "r");
                    
                    byte[] data = null;
                    int bytesRead = -1;
                    int length = byteCount;
                    
                    // we will allow for a byteCount of 0 for an empty content
                    // but don't create a byte array
                    if ( (raf.length() < startIndex) || (!(length>0)) ) {
                        raf.close();
                        raf = null;
                    }
                    else {
                        data = new byte[length];
                        raf.skipBytes(startIndex);
                        // A single read may return fewer bytes than asked, including near the file
                        // end, so the result is trimmed below.
                        bytesRead = raf.read(data, 0, length);
                        raf.close();
                        raf = null;
                    }
                    
                    byte[] subData = null;
                    
                    if (bytesRead != -1) {
                        // Short reads are copied into an array of exactly bytesRead, so callers
                        // never see trailing zero padding.
                        if (length != bytesRead) {
                            //Transfer read bytes to a new byte array of the proper size.
                            subData = new byte[bytesRead];
                            System.arraycopy(data, 0, subData, 0, bytesRead);
                            partContent = subData;
                            subData = null;
                        } else {
                            partContent = data;
                        }
                        data = null;
                    }
                }
            }
        }
        catch (Throwable t) {
            // Carries the original message and stack trace as arguments of error 1003.
            throw EXMLException.fromResource(1, "1003", "", "", new String[] { partName, bizdoc.getInternalId(), t.getLocalizedMessage(), SystemLog2.getStackTrace(t) }, null);
        }
        return partContent;
    }	

}
