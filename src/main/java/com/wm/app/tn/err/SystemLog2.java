package com.wm.app.tn.err;

import com.entrust.toolkit.security.provider.Initializer;
import com.wm.app.b2b.server.InvokeState;
import com.wm.app.b2b.server.JournalLog;
import com.wm.app.b2b.server.ServerAPI;
import com.wm.app.log.JournalLogHandler;
import com.wm.app.log.JournalLogProducer;
import com.wm.app.tn.db.Datastore;
import com.wm.app.tn.db.EventOperations;
import com.wm.app.tn.resources.TNFacilitiesBundle;
import com.wm.app.tn.util.Config;
import com.wm.data.IData;
import com.wm.util.Debug;
import com.wm.util.JournalLogger;
import com.wm.util.Strings;
import com.wm.util.template.Reporter;

import java.io.CharArrayWriter;
import java.io.PrintWriter;
import java.text.DecimalFormat;
import java.text.MessageFormat;
import java.util.Collections;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.WeakHashMap;

/**
 * Encapsulate message formatting
 */

public class SystemLog2 {


    /*
     *    Severity Level
     */
    public static final int MESSAGE = 2;
    /**
     * MESSAGE and WARNING share the value 2.
     */
    public static final int UNKNOWN = -1;

    public static final String[] TYPE_NAMES = ActivityLogEntry.TYPE_NAMES;
    /*
     * Severity Level
     */
    public static final int CRITICAL        = 0;
    public static final int ERROR           = 1;
    public static final int WARNING = 2;
    public static final int INFO = 3;

    /*
     * DB Logging Level
     */
    public static int DB_LOG_LEVEL = UNKNOWN;
    /*
     * Facility Code
     */
    public static final int FAC_DATABASE    = 0;
    public static final int FAC_DOCUMENT    = 1;
    public static final int FAC_GENERAL     = 2;
    public static final int FAC_PARTNER             = 3;
    public static final int FAC_QUERY               = 4;
    public static final int FAC_ROUTING             = 5;
    public static final int FAC_SECURITY    = 6;
    public static final int FAC_WEBMGR              = 7;
    public static final int FAC_EDI                 = 8;

       /**
        * Component name
        */
       private static final String _prod = "TNS";

    /**
     * Table for mapping from facility code to facility description
     */
    private static Hashtable FACILITYCODE_TBL;

	private static JournalLogProducer _logProducer = null;

	private static boolean silent = false;

    /**
     * Table for mapping from facility code to resource bundle name
     */
    private static Hashtable BUNDLE_TBL;

    private static Locale LOCALE;

    public static Locale getDefaultLocale() {
        return LOCALE;
    }

	public static void init_silent() {
		silent = true;
	}

	public static void testInit() {
		try {
			init(null);
		} catch (Exception e) {} // Ignore
	    	// Any failure from init is ignored so the providers are still set.
	    	Initializer.getInstance().setProviders(0x1);
	}

    /**
     * Rebuilds both tables and replaces LOCALE on every call, where a null loc means the JVM
     * default. With no journal handler it returns early: BUNDLE_TBL is filled but no producer
     * exists, so the log(...) methods do nothing.
     */
    public static void init(Locale loc) throws Exception {

		if (loc == null) {
			LOCALE = Locale.getDefault();
		}
		else {
			LOCALE = loc;
		}

		//Table which maps from facility code to a resource bundle
		BUNDLE_TBL = new Hashtable(30);

		BUNDLE_TBL.put(String.valueOf(0),"com.wm.app.tn.resources.DatabaseMsgRes");
		BUNDLE_TBL.put(String.valueOf(1),"com.wm.app.tn.resources.DocumentMsgRes");
		BUNDLE_TBL.put(String.valueOf(2),"com.wm.app.tn.resources.GeneralMsgRes");
		BUNDLE_TBL.put(String.valueOf(3),"com.wm.app.tn.resources.PartnerMsgRes");
		BUNDLE_TBL.put(String.valueOf(4),"com.wm.app.tn.resources.QueryMsgRes");
		BUNDLE_TBL.put(String.valueOf(5),"com.wm.app.tn.resources.RoutingMsgRes");
		BUNDLE_TBL.put(String.valueOf(6),"com.wm.app.tn.resources.SecurityMsgRes");
		BUNDLE_TBL.put(String.valueOf(7),"com.wm.app.tn.resources.WebMgrMsgRes");
		BUNDLE_TBL.put(String.valueOf(8),"com.wm.app.tn.resources.EDIResourceBundle");

		JournalLogHandler handler = null;
		Hashtable prods = null;
		int[] facilities = null;

		//Table which maps from facility code to a description
		FACILITYCODE_TBL = new Hashtable(10);

		FACILITYCODE_TBL.put("0000",TNFacilitiesBundle.facDatabase);
		FACILITYCODE_TBL.put("0001",TNFacilitiesBundle.facDocument);
		FACILITYCODE_TBL.put("0002",TNFacilitiesBundle.facGeneral);
		FACILITYCODE_TBL.put("0003",TNFacilitiesBundle.facPartner);
		FACILITYCODE_TBL.put("0004",TNFacilitiesBundle.facQuery);
		FACILITYCODE_TBL.put("0005",TNFacilitiesBundle.facRouting);
		FACILITYCODE_TBL.put("0006",TNFacilitiesBundle.facSecurity);
		FACILITYCODE_TBL.put("0007",TNFacilitiesBundle.facWebMngr);
		FACILITYCODE_TBL.put("0008",TNFacilitiesBundle.facEDI);

		// The work is guarded by the monitor of the interned literal "TNS", so any other code that
		// locks the same literal shares this lock.
		synchronized(_prod) {
			handler = JournalLog.getHandler();
			if (handler == null) {
				return;
			}
			prods = handler.getFilterProductIds();

			if(null != prods){
				facilities = (int[]) prods.get(_prod);
			}

			// setup journal logging data for Trading Networks server
			// register the component for journal logging
			if (facilities == null) {
				JournalLogger.registerComponent(_prod,TNFacilitiesBundle.tnCompDesc);
			}

			//create the new facility codes array
			int[] tnFacilityCodes = new int[FACILITYCODE_TBL.size()];

			String facilityCode = null;
			String facilityDesc = null;

			Set facilityCodeSet = FACILITYCODE_TBL.keySet();
			Iterator facilityCodeSetIterator = facilityCodeSet.iterator();

			// Hashtable key order is not fixed, so tnFacilityCodes comes out in no set order; only
			// its contents matter.
			int i = 0;

			//register the facilities for journal logging
			while(facilityCodeSetIterator.hasNext()){

				facilityCode = (String) facilityCodeSetIterator.next();

				tnFacilityCodes[i] = Integer.parseInt(facilityCode);
				facilityDesc = (String) FACILITYCODE_TBL.get(facilityCode);

				// The key is parsed and then padded again to four digits, so "0005" is parsed as 5
				// and registered again as "0005".
				JournalLogger.registerFacility(_prod, new DecimalFormat("0000").format(tnFacilityCodes[i]), facilityDesc);

				i++;

			}

			// The filter is replaced with all nine facility codes, 0 through 8, under product
			// "TNS".
			handler.addFilterProductId(_prod, tnFacilityCodes);
			
			_logProducer = JournalLog.newProducer();
		}
    }

    static final String[] NULL_ARY = new String[0];

    /*
     * Loads the message from the resource bundle of the given facility.
     */
    public static String getResource(int facilityCode, int minor) {
       return doGetResource( facilityCode, minor,true);
    }

    /**
     * Server calls always use LOCALE, the locale fixed by init. Client calls use the current
     * session's locale only when both a session and its locale exist, and fall back to LOCALE
     * otherwise. BUNDLE_TBL and LOCALE are set only by init, so calling this before init throws
     * NullPointerException.
     */
    private static String doGetResource(int facilityCode, int minor, boolean isServer) {
		String bundleNm = (String) BUNDLE_TBL.get(String.valueOf(facilityCode));
    	if (bundleNm == null)
    	    return null;

        ResourceBundle bundle = null;
    	if (!isServer && InvokeState.getCurrentSession() != null && InvokeState.getCurrentSession().getLocale() != null) {
    		Locale clientL = InvokeState.getCurrentSession().getLocale();
    		bundle = ResourceBundle.getBundle(bundleNm,clientL);
    	}
    	else {
    		bundle = ResourceBundle.getBundle(bundleNm,LOCALE);
    	}

    	if (bundle == null)
    	    return null;

    	// getObject throws MissingResourceException for an unknown minor, which returns null here,
    	// and ClassCastException if the value is not a String.
    	String val;
    	try {
    	    val = (String)bundle.getObject(String.valueOf(minor));
    	} catch (MissingResourceException e) {
    	    return null;
    	}
    	if (val == null)
    	    return null;

    	return val;
    }

    public static String getMessage(int facilityCode, int minor, boolean isServer) {
		return doGetResource(facilityCode, minor, isServer);
	}

    public static String getMessage(int facilityCode, int minor) {
		return getMessage(facilityCode, minor, true);
    }

    public static String getMessage(Throwable t) {
        StringBuffer buf = new StringBuffer();
        buf.append(t.getClass().getName());
        buf.append(": ");
        buf.append(t.getLocalizedMessage());
        return buf.toString();
    }

    public static String getStackTrace(Throwable t) {
        CharArrayWriter chars = new CharArrayWriter();
        t.printStackTrace(new PrintWriter(chars));
        return chars.toString();
    }
    /**
     * A facility code with no bundle gives a null msg, and the MessageFormat constructor then
     * throws. Passing the text through MessageFormat and toPattern turns it into pattern form
     * before Reporter fills it from pipe.
     */
    public static String report (int facilityCode, int minor, IData  pipe){
    	Reporter r = null;
	String msg = doGetResource(facilityCode, minor,true);
        MessageFormat f = new MessageFormat(msg);
	r = new Reporter (f.toPattern(), "UTF8");

        return Strings.getStringUTF8(r.reportIData (pipe));
   }


    static Map arrayCache = Collections.synchronizedMap(new WeakHashMap());
    public static final int MSG_IDX = 0;
    public static final int ACT_IDX = 1;
    public static final int LEV_IDX = 2;

    /**
     * Each thread gets its own cached arrays of length 1 to 5, keyed weakly by the Thread so an
     * ended thread's entry can be collected. len must be 1..5: 0 gives index -1 and 6 or more runs
     * past the array. The array handed back is reused by the same thread on its next call of that
     * length, so callers must not keep it.
     */
    private static Object[] getArray(int len) {
	Thread t = Thread.currentThread();
	Object[][] ary = (Object[][])arrayCache.get(t);
	if (ary == null)
	    arrayCache.put(t, ary = new Object[][] {
		    new Object[1],new Object[2],new Object[3], new Object[4], new Object[5]
		});
	return ary[len-1];
    }

    public static String format(int facilityCode, int minor) {
	return serverFormat(facilityCode, minor);
    }

    public static String serverFormat(int facilityCode, int minor) {
	return doFormat(facilityCode, minor, true, (Object[])null);
    }

    public static String clientFormat(int facilityCode, int minor) {
	return doFormat(facilityCode, minor, false, (Object[])null);
    }

    public static String format(int facilityCode, int minor, Object arg1) {
	return serverFormat(facilityCode, minor, arg1);
    }

    public static String serverFormat(int facilityCode, int minor, Object arg1) {
	// Reuse means arg1 stays referenced by this thread's cached array until a later one-argument
	// call overwrites it.
	Object[] ary = getArray(1);
	ary[0] = arg1;
	return doFormat(facilityCode, minor, true, ary);
    }

    public static String clientFormat(int facilityCode, int minor, Object arg1) {
	Object[] ary = getArray(1);
	ary[0] = arg1;
	return doFormat(facilityCode, minor, false, ary);
    }

    public static String format(int facilityCode, int minor, Object arg1, Object arg2) {
	return serverFormat(facilityCode, minor, arg1, arg2);
    }

    public static String serverFormat(int facilityCode, int minor, Object arg1, Object arg2) {
	Object[] ary = getArray(2);
	ary[0] = arg1;
	ary[1] = arg2;
	return doFormat(facilityCode, minor, true, ary);
    }

    public static String clientFormat(int facilityCode, int minor, Object arg1, Object arg2) {
	Object[] ary = getArray(2);
	ary[0] = arg1;
	ary[1] = arg2;
	return doFormat(facilityCode, minor, false, ary);
    }

    public static String format(int facilityCode, int minor, Object arg1, Object arg2, Object arg3) {
	return serverFormat(facilityCode, minor, arg1, arg2, arg3);
    }

    public static String serverFormat(int facilityCode, int minor, Object arg1, Object arg2, Object arg3) {
	Object[] ary = getArray(3);
	ary[0] = arg1;
	ary[1] = arg2;
	ary[2] = arg3;
	return doFormat(facilityCode, minor, true, ary);
    }

    public static String clientFormat(int facilityCode, int minor, Object arg1, Object arg2, Object arg3) {
	Object[] ary = getArray(3);
	ary[0] = arg1;
	ary[1] = arg2;
	ary[2] = arg3;
	return doFormat(facilityCode, minor, false, ary);
    }

    public static String format(int facilityCode, int minor, Object arg1, Object arg2, Object arg3, Object arg4) {
	return serverFormat(facilityCode, minor, arg1, arg2, arg3, arg4);
    }

    public static String serverFormat(int facilityCode, int minor, Object arg1, Object arg2, Object arg3, Object arg4) {
	Object[] ary = getArray(4);
	ary[0] = arg1;
	ary[1] = arg2;
	ary[2] = arg3;
	ary[3] = arg4;
	return doFormat(facilityCode, minor, true, ary);
    }

    public static String clientFormat(int facilityCode, int minor, Object arg1, Object arg2, Object arg3, Object arg4) {
	Object[] ary = getArray(4);
	ary[0] = arg1;
	ary[1] = arg2;
	ary[2] = arg3;
	ary[3] = arg4;
	return doFormat(facilityCode, minor, false, ary);
    }

    public static String format(int facilityCode, int minor, Object arg1, Object arg2, Object arg3, Object arg4, Object arg5) {
	return serverFormat(facilityCode, minor, arg1, arg2, arg3, arg4, arg5);
    }

    public static String serverFormat(int facilityCode, int minor, Object arg1, Object arg2, Object arg3, Object arg4, Object arg5) {
	Object[] ary = getArray(5);
	ary[0] = arg1;
	ary[1] = arg2;
	ary[2] = arg3;
	ary[3] = arg4;
	ary[4] = arg5;
	return doFormat(facilityCode, minor, true, ary);
    }

    public static String clientFormat(int facilityCode, int minor, Object arg1, Object arg2, Object arg3, Object arg4, Object arg5) {
	Object[] ary = getArray(5);
	ary[0] = arg1;
	ary[1] = arg2;
	ary[2] = arg3;
	ary[3] = arg4;
	ary[4] = arg5;
	return doFormat(facilityCode, minor, false, ary);
    }

    public static String format(int facilityCode, int minor, Object[] args) {
	return serverFormat(facilityCode, minor, args);
    }

    public static String serverFormat(int facilityCode, int minor, Object[] args) {
	return doFormat(facilityCode, minor, true, args);
    }

    public static String clientFormat(int facilityCode, int minor, Object[] args) {
	return doFormat(facilityCode, minor, false, args);
    }

    /**
     * Returns "" when silent, null when the facility code has no bundle, and otherwise the
     * formatted text. A missing message resource formats as an empty pattern, so the result is ""
     * rather than null.
     */
    public static String doFormat(int facilityCode, int minor, boolean isServer, Object[] args) {
	if (silent)
	    return "";
        StringBuffer msg;
		String bundleName = null;
		bundleName = (String) BUNDLE_TBL.get(String.valueOf(facilityCode));
		if (bundleName == null) {
			return null;
	}

		MessageFormat f   =  null;
        String resource = doGetResource(facilityCode, minor, isServer);
	if (resource != null) {
	    f = new MessageFormat(resource);
	}

	if(f == null)
	    f = new MessageFormat("");

        msg = new StringBuffer();
        try {
            if (f != null) {
                // A null args array is allowed here; MessageFormat then leaves any placeholders in
                // the pattern as written.
                msg =f.format(args, msg, null);
            }
        }
        catch (Exception e) {
            String codeStr = Integer.toString(facilityCode)+ " "+ Integer.toString(minor);
            logCritical(FAC_GENERAL, 1010, new String[]{codeStr, e.toString()});
        }

        return msg.toString();
    }

	/**
	 * Only priorities at or below the journal level are passed on, since a lower number is more
	 * severe. ServerAPI.logError is skipped while the Datastore is off line.
	 */
	public static void log(int priority, Throwable thr) {
	    if (silent)
		return;

		if (JournalLogger.getLevel() < priority) {
			return;
		}
		Debug.log(priority, thr, null);
		if (!Datastore.isOffLine()) {
			ServerAPI.logError(thr);
		}
    }

    /**
     * Use this method for anything major that happens within TN or any error
     * that cannot be tied to object related EDISS
     * @param severity logging severity level
     * @param facilityCode  facility code of the specific entity
     * @param minor         specific error message
     * @param args          additional arguments for the MessageFormat
     * @param defaultText default text
     */
    public static void log (int severity, int facilityCode, int minor,
                            String[] args, String defaultText) {

		// Drops the entry without any output when init has not created a producer. An unmapped
		// facility code passes a null bundle name.
		if (_logProducer != null) {
			String bundleName = "";
			bundleName = (String) BUNDLE_TBL.get(String.valueOf(facilityCode));
		    _logProducer.logEntry(bundleName, _prod, facilityCode, minor, severity, defaultText, args, false);
		}
    }

    public static void log (int severity, int facilityCode, int minor, String[] args) {
    	log(severity, facilityCode, minor, args, null);
    }

    /**
     * Use this method for anything major that happens within TN or any error
     * that cannot be tied to object related EDISS
     * @param facilityCode  facility code of the specific entity
     * @param minor         specific error message
     * @param severity  specify whether the severity of this entry (err/warn/msg)
     */
    public static void log (int severity, int facilityCode, int minor, String arg) {
    	log(severity, facilityCode, minor, new String[] {arg}, null);
    }

    /**
     * Use this method for anything major that happens within TN or any error
     * that cannot be tied to object related EDISS
     * @param facilityCode  facility code of the specific entity
     * @param minor         specific error message
     */
    public static void log (int severity, int facilityCode, int minor) {
    	log(severity, facilityCode, minor, null, null);
    }

    /**
     * Use this method for anything major that happens within TN or any error
     * that cannot be tied to object
     * @param defaultMessage      string message to log (default)
     */
    public static void log (int severity, String defaultMessage) {
    	// With no specific message, the text goes out as the single argument of GENERAL message
    	// 1082.
    	log(severity, 2, 1082, new String[] {defaultMessage}, null);
    }


    /**
     * Use this method for anything major that happens within TN or any error
     * that cannot be tied to object related EDISS
     * @param facilityCode  facility code of the specific entity
     * @param minor         specific error message
     * @param args          additional arguments for the MessageFormat
     */
    public static void logCritical(int facilityCode, int minor, String[] args, String defaultMessage) {
    	log(0, facilityCode, minor, args, defaultMessage);
    }

    /**
     * Use this method for anything major that happens within TN or any error
     * that cannot be tied to object related EDISS
     * @param facilityCode  facility code of the specific entity
     * @param minor         specific error message
     * @param args          additional arguments for the MessageFormat
     */
    public static void logCritical(int facilityCode, int minor, String[] args) {
    	log(0, facilityCode, minor, args, null);
    }

    /**
     * Use this method for anything major that happens within TN or any error
     * that cannot be tied to object related EDISS
     * @param facilityCode  facility code of the specific entity
     * @param minor         specific error message
     */
    public static void logCritical(int facilityCode, int minor, String arg) {
    	log(0, facilityCode, minor, new String[] {arg}, null);
    }

    /**
     * Use this method for anything major that happens within TN or any error
     * that cannot be tied to object related EDISS
     * @param facilityCode  facility code of the specific entity
     * @param minor         specific error message
     */
    public static void logCritical(int facilityCode, int minor, String arg1, String arg2) {
        log(0, facilityCode, minor, new String[] {arg1, arg2}, null);
    }


    /**
     * Use this method for anything major that happens within TN or any error
     * that cannot be tied to object related EDISS
     * @param facilityCode  facility code of the specific entity
     * @param minor         specific error message
     */
    public static void logCritical(int facilityCode, int minor) {
    	log(0, facilityCode, minor, null, null);
    }

    /**
     * Use this method for anything major that happens within TN or any error
     * that cannot be tied to object
     * @param defaultMessage      string message to log (default)
     */
    public static void logCritical(String defaultMessage) {
    	log(0, 2, 1082, new String[] {defaultMessage}, null);
    }

    /**
     * Use this method for errors that cannot be handled internally
     * @param thr exception
     */
    public static void logCritical(Throwable thr) {
    	log(0, thr);
    }

    /**
     * Use this method for anything major that happens within TN or any error
     * that cannot be tied to object related EDISS
     * @param facilityCode  facility code of the specific entity
     * @param minor         specific error message
     * @param args          additional arguments for the MessageFormat
     */
    public static void logError(int facilityCode, int minor, String[] args, String defaultMessage) {
    	log(1, facilityCode, minor, args, defaultMessage);
    }

    /**
     * Use this method for anything major that happens within TN or any error
     * that cannot be tied to object related EDISS
     * @param facilityCode  facility code of the specific entity
     * @param minor         specific error message
     * @param args          additional arguments for the MessageFormat
     */
    public static void logError(int facilityCode, int minor, String[] args) {
    	log(1, facilityCode, minor, args, null);
    }

    /**
     * Use this method for anything major that happens within TN or any error
     * that cannot be tied to object related EDISS
     * @param facilityCode  facility code of the specific entity
     * @param minor         specific error message
     */
    public static void logError(int facilityCode, int minor, String arg) {
    	log(1, facilityCode, minor, new String[] {arg}, null);
    }

    /**
     * Use this method for anything major that happens within TN or any error
     * that cannot be tied to object related EDISS
     * @param facilityCode  facility code of the specific entity
     * @param minor         specific error message
     */
    public static void logError(int facilityCode, int minor) {
    	log(1, facilityCode, minor, null, null);
    }

    /**
     * Use this method for anything major that happens within TN or any error
     * that cannot be tied to object
     * @param defaultMessage      string message to log (default)
     */
    public static void logError(String defaultMessage) {
    	log(1, 2, 1082, new String[] {defaultMessage}, null);
    }

    /**
     * Use this method for errors that cannot be handled internally
     * @param thr exception
     */
    public static void logError(Throwable thr) {
    	log(1, thr);
    }

    /**
     * Use this method for anything major that happens within TN or any error
     * that cannot be tied to object related EDISS
     * @param facilityCode  facility code of the specific entity
     * @param minor         specific error message
     * @param args          additional arguments for the MessageFormat
     */
    public static void logWarning(int facilityCode, int minor, String[] args, String defaultMessage) {
    	log(2, facilityCode, minor, args, defaultMessage);
    }

    /**
     * Use this method for anything major that happens within TN or any error
     * that cannot be tied to object related EDISS
     * @param facilityCode  facility code of the specific entity
     * @param minor         specific error message
     * @param args          additional arguments for the MessageFormat
     */
    public static void logWarning(int facilityCode, int minor, String[] args) {
    	log(2, facilityCode, minor, args, null);
    }

    /**
     * Use this method for anything major that happens within TN or any error
     * that cannot be tied to object related EDISS
     * @param facilityCode  facility code of the specific entity
     * @param minor         specific error message
     */
    public static void logWarning(int facilityCode, int minor, String arg) {
    	log(2, facilityCode, minor, new String[] {arg}, null);
    }

    /**
     * Use this method for anything major that happens within TN or any error
     * that cannot be tied to object related EDISS
     * @param facilityCode  facility code of the specific entity
     * @param minor         specific error message
     */
    public static void logWarning(int facilityCode, int minor, String arg1, String arg2) {
    	log(2, facilityCode, minor, new String[] {arg1, arg2}, null);
    }

    /**
     * Use this method for anything major that happens within TN or any error
     * that cannot be tied to object related EDISS
     * @param facilityCode  facility code of the specific entity
     * @param minor         specific error message
     */
    public static void logWarning(int facilityCode, int minor, String arg1, String arg2, String arg3) {
    	log(2, facilityCode, minor, new String[] {arg1, arg2, arg3}, null);
    }

    /**
     * Use this method for anything major that happens within TN or any error
     * that cannot be tied to object related EDISS
     * @param facilityCode  facility code of the specific entity
     * @param minor         specific error message
     */
    public static void logWarning(int facilityCode, int minor) {
    	log(2, facilityCode, minor, null, null);
    }

    /**
     * Use this method for anything major that happens within TN or any error
     * that cannot be tied to object
     * @param defaultMessage      string message to log (default)
     */
    public static void logWarning(String defaultMessage) {
    	log(2, 2, 1082, new String[] {defaultMessage}, null);
    }

    /**
     * Use this method for errors that cannot be handled internally
     * @param thr exception
     */
    public static void logWarning(Throwable thr) {
    	log(2, thr);
    }

    /**
     * Use this method for anything major that happens within TN or any error
     * that cannot be tied to object related EDISS
     * @param facilityCode  facility code of the specific entity
     * @param minor         specific error message
     * @param args          additional arguments for the MessageFormat
     */
    public static void logInfo(int facilityCode, int minor, String[] args, String defaultMessage) {
    	log(3, facilityCode, minor, args, defaultMessage);
    }

    /**
     * Use this method for anything major that happens within TN or any error
     * that cannot be tied to object related EDISS
     * @param facilityCode  facility code of the specific entity
     * @param minor         specific error message
     * @param args          additional arguments for the MessageFormat
     */
    public static void logInfo(int facilityCode, int minor, String[] args) {
    	log(3, facilityCode, minor, args, null);
    }

    /**
     * Use this method for anything major that happens within TN or any error
     * that cannot be tied to object related EDISS
     * @param facilityCode  facility code of the specific entity
     * @param minor         specific error message
     */
    public static void logInfo(int facilityCode, int minor, String arg) {
    	log(3, facilityCode, minor, new String[] {arg}, null);
    }

    /**
     * Use this method for anything major that happens within TN or any error
     * that cannot be tied to object related EDISS
     * @param facilityCode  facility code of the specific entity
     * @param minor         specific error message
     */
    public static void logInfo(int facilityCode, int minor, String arg1, String arg2) {
    	log(3, facilityCode, minor, new String[] {arg1, arg2}, null);
    }

    /**
     * Use this method for anything major that happens within TN or any error
     * that cannot be tied to object related EDISS
     * @param facilityCode  facility code of the specific entity
     * @param minor         specific error message
     */
    public static void logInfo(int facilityCode, int minor, String arg1, String arg2, String arg3) {
    	log(3, facilityCode, minor, new String[] {arg1, arg2, arg3}, null);
    }

    /**
     * Use this method for anything major that happens within TN or any error
     * that cannot be tied to object related EDISS
     * @param facilityCode  facility code of the specific entity
     * @param minor         specific error message
     */
    public static void logInfo(int facilityCode, int minor) {
    	log(3, facilityCode, minor, null, null);
    }

    /**
     * Use this method for anything major that happens within TN or any error
     * that cannot be tied to object
     * @param defaultMessage      string message to log (default)
     */
    public static void logInfo(String defaultMessage) {
    	log(3, 2, 1082, new String[] {defaultMessage}, null);
    }

    /**
     * Use this method for errors that cannot be handled internally
     * @param thr exception
     */
    public static void logInfo(Throwable thr) {
    	log(3, thr);
    }

    /**
     * Logs a general activity entry to the database.
     */
    public static void dbLog(int type, String brief, String full, String doc, String partner) {
    	// The level check runs before the silent check. The first call can therefore log the level
    	// message through logInfo even in silent mode.
    	if (getDBLogLevel() < type) return;
	    if (silent)
		return;

		ActivityLogEntry e =
			new ActivityLogEntry(type, "General", brief, full);
		// The related document id is left unset when Config.isMWSArchiveQuery() is true.
		if(!Config.isMWSArchiveQuery())
			e.setRelatedDocId(doc);

		e.setRelatedPartnerId(partner);
		dbLog(e);
    }
    
    /**
     * Use this to get the value of tn.db.log.level property
     */
    public static int getDBLogLevel(){
    	if(UNKNOWN == DB_LOG_LEVEL){
    		 String s = System.getProperty("tn.db.log.level",
                        Integer.toString(2));
    		 if (s != null) {
                 try {
                	 DB_LOG_LEVEL = Integer.parseInt(s);
                	 SystemLog2.logInfo("DB Logging level is set to : "+DB_LOG_LEVEL);
                 }
                 catch (Exception e) {
                	 SystemLog2.logWarning("Error while reading tn.db.log.level property. Setting it to default value "+UNKNOWN+". Error: "+e.getMessage());
                 }
             }
    	}
    	return DB_LOG_LEVEL;
    }


    /**
     * Use this method to do a database logging. Will check for the DB logging
     * level and will not log if it is turned off
     * @param e The log entry
     */
    public static int dbLog(ActivityLogEntry e) {

		// Returns 0 without writing when the entry type is above the level or when silent is set.
		// Otherwise it returns the result of EventOperations.log.
		if (getDBLogLevel() < e.getEntryType())
			return 0;

	    if (silent) 
		return 0;

		return EventOperations.log(e);
    }
    public static void main (String[] args) throws Exception {
    	init(null);
    	System.err.println("  "+serverFormat(FAC_GENERAL, 1045));
    	System.err.println("  "+serverFormat(FAC_GENERAL, 1043, "aaa","bbb"));
    }
}
