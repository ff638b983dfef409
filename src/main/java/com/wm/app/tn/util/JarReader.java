/*
 * Collects the full bytes of every non-directory file in a directory that a FileFilter accepts,
 * returning one byte array per file in a Vector. The three named getters differ only in the filter
 * instance they pass to getConsoleExtensions, which does all the reading.
 */
package com.wm.app.tn.util;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Vector;

public final class JarReader {

    public static Vector getWmTNConsoleExtensions(File extDir) {
        return getConsoleExtensions(extDir, new JarFilter());
    }

    public static Vector getEDIINTConsoleExtensions(File extDir) {
        return getConsoleExtensions(extDir, new EDINTJarFilter());
    }

    public static Vector getEDIforTNConsoleExtensions(File extDir) {
        return getConsoleExtensions(extDir, new EDIforTNJarFilter());
    }

    public static Vector getConsoleExtensions(File extDir, FileFilter ff) {
    	Vector v = new Vector();
        // A null, missing or non-directory path yields an empty Vector rather than an error.
        if ((extDir == null) || !extDir.exists() || !extDir.isDirectory()) {
            return v;
        }
        
        File[] jarFiles = extDir.listFiles(ff);
    	if (jarFiles == null || jarFiles.length == 0)
    	    return v;
    	for (int i = 0; i < jarFiles.length; i++) {
            File file = jarFiles[i];
            if (file.isDirectory())
        		continue;
        	
    		// A file that cannot be opened or read is skipped silently, so the Vector may hold
    		// fewer entries than matched files.
    		try {
    	        BufferedInputStream in = new BufferedInputStream(new FileInputStream(file));
    	        ByteArrayOutputStream bout = new ByteArrayOutputStream(); 
    	        byte [] buf = new byte[2048];
    	        int count = 0;
    	        // Reads 2048-byte chunks until read returns -1; only positive counts are copied.
    	        while (count != -1) {
    	        	count = in.read(buf, 0, 2048); 
    	        	if (count > 0)
    	        		bout.write(buf, 0, count);
    	        }
    	        v.addElement(bout.toByteArray());
    	        in.close();
    	     }
    	     catch (FileNotFoundException fnfe) {}
    	     catch (IOException ioe) {}
        }
        return v;
	}
}
