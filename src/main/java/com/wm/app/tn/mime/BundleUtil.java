/*
 * Loads resource bundles for the caller's session locale and turns message keys into text. When a
 * bundle or entry is missing, it falls back to the key itself. Message entries are string arrays:
 * the first element is a pattern filled in by I18NUtil.getFormatted, followed by a tab and the
 * bracketed key.
 */
package com.wm.app.tn.mime;

import com.wm.app.b2b.server.InvokeState;
import com.wm.app.b2b.server.Session;
import com.wm.app.tn.util.I18NUtil;

import java.text.DateFormat;
import java.text.NumberFormat;
import java.util.Date;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

public class BundleUtil {
	public final static short ACTION_MESSAGE_IDX = 0;

	public static ResourceBundle getBundle(String bundle) {
		Locale locale = null;
		// With no active session the locale stays null, and the two-argument overload then uses
		// the default-locale lookup.
		Session session = InvokeState.getCurrentSession();
		if (session != null) {
			locale = session.getLocale();
		}

		return getBundle(bundle, locale);
	}

	public static ResourceBundle getBundle(String bundle, Locale locale) {
		try {
			if (locale != null) {
				return ResourceBundle.getBundle(bundle, locale);
			}
			else {
				return ResourceBundle.getBundle(bundle);
			}
		}
		catch (Exception e) {
			// Any lookup failure, including a missing bundle, yields null; getString, getStrings
			// and format all accept that null and return the key.
			return null;
		}
	}

	public static String getString(ResourceBundle bundle, String key) {
		if (bundle == null) {
			return key;
		}

		try {
			return bundle.getString(key);
		}
		catch (MissingResourceException mre) {
			return key;
		}
	}

	public static String[] getStrings(ResourceBundle bundle, String key, String[] parms) {
		if (bundle == null) {
			// The fallback has the shape of a message array: the key as text, then an empty string
			// and "0".
			return new String[] {key, "", "0"};
		}

		try {
			// The clone keeps the bundle's own array from being changed when element 0 is replaced
			// below.
			String[] msg = bundle.getStringArray(key).clone();
			StringBuffer sb = new StringBuffer(I18NUtil.getFormatted(msg[0], parms));
			// Tags the text with the key, so key "E1" ends the message with a tab and "[E1] ".
			sb.append("\t[" + key + "] ");
			msg[0] = sb.toString();
			return msg;
		}
		catch (MissingResourceException mre) {
			return new String[] {key, "", "0"};
		}
	}

	public static String format(ResourceBundle bundle, String key, String[] parms) {
		if (bundle == null) {
			return key;
		}

		try {
			String[] msg = bundle.getStringArray(key);
			StringBuffer sb = new StringBuffer(
				I18NUtil.getFormatted(msg[0], parms));
			sb.append("\t[" + key + "] ");
			return sb.toString();
		}
		catch (MissingResourceException mre) {
			return key;
		}
	}

	/**
	 * Numbers go through NumberFormat and dates through MEDIUM date style for the locale; other
	 * objects use toString. Null elements stay null, and a null array returns null.
	 */
	public static String[] formatArgs(Object[] objs, Locale locale) {
		String[] retval = null;
		if (objs != null) {
			retval = new String[objs.length];
			NumberFormat format = NumberFormat.getNumberInstance(locale);
			DateFormat dFormat = DateFormat.getDateInstance(DateFormat.MEDIUM, locale);
		
			for (int i = 0; i < objs.length; i++) {
				if (objs[i] != null) {
					try {
						if (objs[i] instanceof Number) {
							retval[i] = format.format(objs[i]);
						}
						else if (objs[i] instanceof Date) {
							retval[i] = dFormat.format((Date)objs[i]);
						}
						else { // object (if null, we never get here)
							retval[i] = objs[i].toString();
						}
					}
					catch (IllegalArgumentException e) {
						// If the formatter rejects the value, its toString is used instead.
						retval[i] = objs[i].toString();
					}
				}
			}
		}

		return retval;
	}

	public static void main(String[] args) {
	}
}
