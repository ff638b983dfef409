package com.wm.app.tn.db;

import com.wm.app.tn.err.SystemLog2;
import com.wm.util.EncodingNames;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;

/**
 * Utility class to load column length limits and chop data down to them
 */
public class SQLLimits {
    /**
     * Only main sets this to false. Parse errors then print a stack trace instead of going to the
     * system log.
     */
    static boolean RUNTIME = true;
    static Hashtable TBL_LIMITS;
    static String ENCODING = null;
    static String PROP_ENC = "tn.store.encoding";
    static String TEST_STRING = "This is a test string we\'ll encode to determine if the encoding declared for"+
                                " the datastore is valid";
    /**
    * Loads the table limits specified in the property file
    * The file is loaded with java.util.Properties so there
    * are no dup table entres
    */
    public static void init(File sqlFile) throws IOException{
        // Test-encoding a string here makes an unsupported encoding fail at init with an
        // IOException instead of later in chop. Without the property, limits count characters
        // rather than bytes.
        ENCODING = System.getProperty(PROP_ENC);
        if (ENCODING != null) {
            ENCODING = EncodingNames.getJavaName(ENCODING);
            try {
                // Check for exception on unsupported encoding
                TEST_STRING.getBytes(ENCODING);
                SystemLog2.log(7, 0, 2187, ENCODING);
            } catch (UnsupportedEncodingException e) {
                throw new IOException(SystemLog2.clientFormat(0, 2036, ENCODING));
            }
        } else {
            SystemLog2.log(7, "Datastore using simple encoding");
        }

        Properties limP = new Properties();
        FileInputStream r = new FileInputStream(sqlFile);
        limP.load(r);
        r.close();

        // A value that is not an integer is logged and skipped; the other keys still load.
        Hashtable lims = new Hashtable();
        Enumeration e = limP.keys();
        while (e.hasMoreElements()){
            String k = (String)e.nextElement();
            String v = limP.getProperty(k);
            try{
                Integer i = Integer.valueOf(v);
                if (RUNTIME)
                    SystemLog2.log(9, 0, 2095,new String[]{k,i.toString()});
                lims.put(k,i);
            }catch(Exception x){
                if (RUNTIME){
                    SystemLog2.log(5, 0, 2103,new String[]{k,v});
                    SystemLog2.log(7, x);
                }else{
                    x.printStackTrace();
                }
            }
        }
        // The table is published only once it is fully built, so readers see either the old table
        // or the complete new one.
        TBL_LIMITS = lims;
    }

    public static Hashtable getLimits(){
        return(TBL_LIMITS);
    }

    /**
    * returns the limit for the given key or -1 if not found
    */
    public static int getLimit(String which){
        // Before init every limit is -1, and chop returns data unchanged.
        Integer i = (Integer)(TBL_LIMITS == null? null : TBL_LIMITS.get(which));
        return(i == null? -1 : i.intValue());
    }

    /**
    * Check to see if any column limits exist
    * if a limit exists, chop the string down
    */
    public static String chop(String which, String data){
        if (data == null) {
            return null;
        }
        int l = getLimit(which);

        if (l < 0) {
            return data;
        }
        if (ENCODING == null) {
            // no encoding declared, simple 8 bit model
            if (data.length() <= l) {
                return data;
            }
            SystemLog2.logInfo(0, 2054, new String[] {which,
                    String.valueOf(data.length()), String.valueOf(l)});
            return data.substring(0, l);
        }
        // can only chop data down not up
        try {
            String s = data;
            // encode first
            byte[] b = s.getBytes(ENCODING);
            // The limit is in encoded bytes. One character is dropped and the string re-encoded
            // until it fits. In UTF-8, "héllo" (6 bytes) at limit 5 becomes "héll".
            while (b.length > l) {
                s = s.substring(0, s.length() - 1);
                b = s.getBytes(ENCODING);
            }
            if (!s.equals(data)) {
                SystemLog2.logInfo(0, 2054, new String[] {which,
                        String.valueOf(data.length()), String.valueOf(l)});
            }
            return s;
        }catch(UnsupportedEncodingException une){
            // Falls back to counting characters.
            if (l < 0 || data.length() <= l) {
                return data;
            }
            // couldn't find encoding...
            SystemLog2.logInfo(0, 2054, new String[] {which,
                    String.valueOf(data.length()), String.valueOf(l)});
            return data.substring(0, l);
        }
    }
    /**
    * test driver
    */
    public static void main(String[] args) throws Exception{
        RUNTIME = false;
        init(new File(args[0]));
        for (int i=1;i<args.length;i++)
        System.err.println(args[i]+" ==> "+getLimit(args[i]));
    }
}
