package com.wm.app.tn.portal;

import com.wm.util.Base64;

/**
 * Contains Base64-related methods.
 */
public class Base64Util {
    /** Default encoding value */
    public final static String BASE64_DEFAULT_ENCODING = "ASCII";
    
    /**
     * Get bytes from a Base64 encoded string.
     * 
     * @param value Base64 encoded string
     * @return array of bytes
     */
    public static byte[] getBytes(String value) {
	if (value == null || value.length() == 0) { 
	    return null;
	}
	
	try {
	    // Decoding expects the ASCII bytes of the text; any decode failure returns null, the same
	    // as empty input.
	    return Base64.decode(value.getBytes(BASE64_DEFAULT_ENCODING));
	} catch(Exception e) {
	    return null;
	}
    }
 
    
    /**
     * Returns the Base64 string representation of the byte array.
     * 
     * @param value byte array to convert
     * @return string representing the byte array
     */
    public static String getBase64String(byte[] value) {
        // Null or empty input returns null rather than an empty string, and encoding errors also
        // yield null.
        if (value == null || value.length == 0) { 
	    return null;
	}
        
	try {
	    byte[] base64EncBytes = Base64.encode(value);
	    return new String(base64EncBytes, BASE64_DEFAULT_ENCODING);
	} catch(Exception e) {
	    return null;
	}
    }
}
