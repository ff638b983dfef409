package com.wm.app.tn.util;

import com.wm.app.tn.util.text.Normalizer;
import com.wm.app.tn.util.text.NormalizerFactory;

import java.text.CollationKey;
import java.text.Collator;
import java.text.DecimalFormat;
import java.text.MessageFormat;
import java.text.NumberFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * This class provides a set of static routines for localizing done with regard to numbers, dates, currencies, strings, etc.
 */

public class I18NUtil {

	/**
	 * Class used to format numbers accoring to internationalization settings
	 */
	private static NumberFormat numberFormatter = NumberFormat.getInstance();
	/**
	 * Percentages always show exactly two fraction digits, set in the static block below; e.g.
	 * 0.1234 formats as about "12.34%" in an English locale.
	 */
	private static NumberFormat percentageFormatter = NumberFormat.getPercentInstance();
	/**
	 * Class used to format dates accoring to internationalization settings
	 */
	private static SimpleDateFormat dateFormatter = new SimpleDateFormat();
	/**
	 * Secondary strength ignores case but not accents; the contains, indexOf, startsWith, endsWith
	 * and ignore-case helpers use it.
	 */
	private static Collator collSecondary = Collator.getInstance();
	/**
	 * Tertiary strength distinguishes case as well as accents; only equals and isEqual use it.
	 */
	private static Collator collTertiary = Collator.getInstance();
	
	static {
		// These collators are shared and unsynchronized; the strengths set here must not be
		// changed by callers, or every comparison here changes meaning.
		collSecondary.setStrength(Collator.SECONDARY);
		collTertiary.setStrength(Collator.TERTIARY);
		// The percent formatter is never reset elsewhere, so these limits hold for every call to
		// formatPercentage.
		percentageFormatter.setMinimumFractionDigits(2);
		percentageFormatter.setMaximumFractionDigits(2);
	}
	
	/**
	 *  Formats the int as per the locale settings
	 */
	public static String formatNumber(int number) {
		String result = null;
		synchronized (numberFormatter) {
			// The formatter is shared and other overloads leave two fraction digits
			// on it, so the digit limits are reset on every call while holding the lock.
			numberFormatter.setMinimumFractionDigits(0);
			numberFormatter.setMaximumFractionDigits(0);
			result = numberFormatter.format(number);
		}
		return result;
	}

	/**
	 *  Formats the long as per the locale settings
	 */
	public static String formatNumber(long number) {
		String result = null;
		synchronized (numberFormatter) {
			numberFormatter.setMinimumFractionDigits(0);
			numberFormatter.setMaximumFractionDigits(0);
			result = numberFormatter.format(number);
		}
		return result;
	}

	/**
	 *  Formats the double as per the locale settings
	 */
	public static String formatNumber(double number) {
		// A null pattern means two fixed fraction digits, e.g. 3.14159 becomes "3.14".
		return formatNumber(number, null);
	}

	/**
	 *  Formats the float as per the locale settings
	 */
	public static String formatNumber(float number) {
		return formatNumber(number, null);
	}

	/**
	 *  Formats the number as per the locale settings and the given pattern
	 *  @see java.text.DecimalFormat
	 */
	public static String formatNumber(double number, String pattern) {
		String result = null;
		synchronized (numberFormatter) {
			// The cast assumes the default locale's NumberFormat is a DecimalFormat; applyPattern
			// is only available there.
			DecimalFormat formatter = (DecimalFormat)numberFormatter;
			if (pattern != null) {
				// A pattern is applied to a copy only, so the shared formatter keeps its own
				// pattern for later calls.
				formatter = (DecimalFormat)formatter.clone();
				formatter.applyPattern(pattern);
			}
			else {
				formatter.setMinimumFractionDigits(2);
				formatter.setMaximumFractionDigits(2);
			}
			result = formatter.format(number);
		}
		return result;
	}

	/**
	 * Parses the string and returns an int
	 */
	public static int parseInt(String number) throws ParseException {
		int result = 0;
		synchronized (numberFormatter) {
			// Parsing stops at the first character it cannot read, so "12abc" yields 12; intValue
			// truncates, so "3.9" yields 3 and out-of-range values wrap.
			result = numberFormatter.parse(number).intValue();
		}
		return result;
	}

        /**
         * Parses the string and returns an int
         */
	public static int parseInt(String number, boolean normalizesString) throws ParseException {
		synchronized (numberFormatter) {
			if (!normalizesString) {
				return numberFormatter.parse(number).intValue();
			} else {
				// The string is normalized before parsing only when requested; the parse itself is
				// the same as the one-argument overload.
				Normalizer norm = NormalizerFactory.getInstance(2);
				return numberFormatter.parse(norm.normalize(number)).intValue();
			}
		}
	}
	
	/**
	 * Parses the string and returns a double
	 */
	public static double parseDouble(String number) throws ParseException {
		double result = 0.0;
		synchronized (numberFormatter) {
			result = numberFormatter.parse(number).doubleValue();
		}
		return result;
	}

        /**
         * Parses the string and returns a double
         */
	public static double parseDouble(String number, boolean normalizesString) throws ParseException {
		synchronized (numberFormatter) {
			if (!normalizesString) {
				return numberFormatter.parse(number).doubleValue();
			} else {
				Normalizer norm = NormalizerFactory.getInstance(2);
				return numberFormatter.parse(norm.normalize(number)).doubleValue();
			}
		}
	}
	
	/**
	 * Parses the string and returns a float
	 */
	public static float parseFloat(String number) throws ParseException {
		float result = 0.0f;
		synchronized (numberFormatter) {
			result = numberFormatter.parse(number).floatValue();
		}
		return result;
	}

        /**
         * Parses the string and returns a float
         */
	public static float parseFloat(String number, boolean normalizesString) throws ParseException {
		synchronized (numberFormatter) {
			if (!normalizesString) {
				return numberFormatter.parse(number).floatValue();
			} else {
				Normalizer norm = NormalizerFactory.getInstance(2);
				return numberFormatter.parse(norm.normalize(number)).floatValue();
			}
		}
	}
	
	/**
	 * Parses the string and returns a long
	 */
	public static long parseLong(String number) throws ParseException {
		long result = 0;
		synchronized (numberFormatter) {
			result = numberFormatter.parse(number).longValue();
		}
		return result;

	}

        /**
         * Parses the string and returns a long
         */
	public static long parseLong(String number, boolean normalizesString) throws ParseException {
		synchronized (numberFormatter) {
			if (!normalizesString) {
				return numberFormatter.parse(number).longValue();
			} else {
				Normalizer norm = NormalizerFactory.getInstance(2);
				return numberFormatter.parse(norm.normalize(number)).longValue();
			}
		}
	}

	/**
	 * Parses the string and returns a short
	 */
	public static short parseShort(String number) throws ParseException {
		short result = 0;
		synchronized (numberFormatter) {
			// shortValue narrows silently, so values outside the short range wrap rather than
			// fail.
			result = numberFormatter.parse(number).shortValue();
		}
		return result;
	}

        /**
         * Parses the string and returns a short
         */
	public static short parseShort(String number, boolean normalizesString) throws ParseException {
		synchronized (numberFormatter) {
			if (!normalizesString) {
				return numberFormatter.parse(number).shortValue();
			} else {
				Normalizer norm = NormalizerFactory.getInstance(2);
				return numberFormatter.parse(norm.normalize(number)).shortValue();
			}
		}
	}
	
	/**
	 * Synchronized on the shared formatter, like the other formatters.
	 */
	public static String formatPercentage(double number) {
		synchronized (percentageFormatter) {
			return percentageFormatter.format(number);
		}
	}

	public static String formatDate(Date date) {
		return formatDate(date, null);
	}

	/**
	 * Formats the date using the given pattern
	 */
	public static String formatDate(Date date, String pattern) {
		String result = null;
		synchronized (dateFormatter) {
			SimpleDateFormat formatter = dateFormatter;
			if (pattern != null) {
				formatter = (SimpleDateFormat)dateFormatter.clone();
				formatter.applyPattern(pattern);
			}
			// With a null pattern the default locale format is used, since a given pattern is
			// applied to a copy only.
			result = formatter.format(date);
		}
		return result;
	}

	/**
	 * Internal utility used by some of the APIs
	 * @param str1
	 * @param str2
	 * @return true if str1 contains str2 else false
	 */
	public static final boolean contains(String str1, String str2) {
		if (str1 == null) {
			if (str2 == null) {
				return false;
			}
			else {
				return false;
			}
		}
		else {
			if (str2 == null) {
				return false;
			}
		}
		// Only the source strings of the keys are compared, so matching here is plain,
		// case-sensitive String.indexOf, not collation-based.
		CollationKey key1 = collSecondary.getCollationKey(str1);
		CollationKey key2 = collSecondary.getCollationKey(str2);
		int index = key1.getSourceString().indexOf(key2.getSourceString());
		if (index >= 0) {
			return true;
		}
		else {
			return false;
		}
	}

	/**
	 * Internal utility used by some of the APIs
	 * @param str1
	 * @param str2
	 * @return the index of str1 where str2 starts
	 */
	public static final int indexOf(String str1, String str2) {
		// Any null argument yields -1, the same value as "not found".
		if (str1 == null) {
			if (str2 == null) {
				return -1;
			}
			else {
				return -1;
			}
		}
		else {
			if (str2 == null) {
				return -1;
			}
		}
		CollationKey key1 = collSecondary.getCollationKey(str1);
		CollationKey key2 = collSecondary.getCollationKey(str2);
		return key1.getSourceString().indexOf(key2.getSourceString());
	}

	/**
	 * Internal utility used by some of the APIs
	 * @param number
	 * @param start
	 * @param end
	 * @return the substring of number from 'start' to 'end'
	 */
	public static final String subString(String number, int start, int end) {
		if (number == null) {
			return null;
		}
		CollationKey key = collSecondary.getCollationKey(number);
		// start and end index the original string; out-of-range values throw
		// StringIndexOutOfBoundsException.
		return key.getSourceString().substring(start, end);
	}

	/**
	 * Utility used by some of the APIs
	 * @param str1
	 * @param str2
	 * @return true if str1 starts with str2
	 */
	public static final boolean startsWith(String str1, String str2) {
		if (str1 == null || str2 == null) {
			return false;
		}
		CollationKey key1 = collSecondary.getCollationKey(str1);
		CollationKey key2 = collSecondary.getCollationKey(str2);
		return key1.getSourceString().startsWith(key2.getSourceString());
	}

	/**
	 * Utility used by some of the APIs
	 * @param str1
	 * @param str2
	 * @return true of str1 ends with str2 else false
	 */
	public static final boolean endsWith(String str1, String str2) {
		if (str1 == null || str2 == null) {
			return false;
		}
		CollationKey key1 = collSecondary.getCollationKey(str1);
		CollationKey key2 = collSecondary.getCollationKey(str2);
		return key1.getSourceString().endsWith(key2.getSourceString());
	}

	/**
	 * Utility used by some of the APIs
	 * @param str1
	 * @param str2
	 * @return 0 if str1 = str2, a positive value if str1 > str2, a negative value if str1 < str2
	 */
	public static final int equals(String str1, String str2) {
		// Null sorts before any non-null string; two nulls compare as 0.
		if (str1 == null) {
			if (str2 == null) {
				return 0;
			}
			else {
				return -1;
			}
		}
		else {
			if (str2 == null) {
				return 1;
			}
		}
		// Full decomposition makes composed and decomposed forms of the same accented character
		// compare equal; setting it mutates the shared collator.
		collTertiary.setDecomposition(Collator.FULL_DECOMPOSITION);
		CollationKey key1 = collTertiary.getCollationKey(str1);
		CollationKey key2 = collTertiary.getCollationKey(str2);
		return key1.compareTo(key2);
	}

	/**
	 * Utility used by some of the APIs
	 * @param str1
	 * @param str2
	 * @return 0 if str1 = str2, a positive value if str1 > str2, a negative value if str1 < str2
	 * equalsIgnoreCase may not be case insensitive if the 
	 * locale does not consider them same. For example, in Turkish, 
	 * i and I are two different characters
	 */
	public static final int equalsIgnoreCase(String str1, String str2) {
		if (str1 == null) {
			if (str2 == null) {
				return 0;
			}
			else {
				return -1;
			}
		}
		else {
			if (str2 == null) {
				return 1;
			}
		}
		// The plain case-insensitive check is a shortcut; only strings that differ beyond simple
		// case go to the secondary-strength collator.
		if (str1.equalsIgnoreCase(str2)) {
			return 0;
		}
		else {
			CollationKey key1 = collSecondary.getCollationKey(str1);
			CollationKey key2 = collSecondary.getCollationKey(str2);
			return key1.compareTo(key2);
		}
	}

	/**
	 * Utility used by some of the APIs
	 * @param str1
	 * @param str2
	 * @return true if str1 = str2 else false
	 */
	public static final boolean isEqual(String str1, String str2) {
		if (str1 == null) {
			if (str2 == null) {
				return true;
			}
			else {
				return false;
			}
		}
		else {
			if (str2 == null) {
				return false;
			}
		}
		collTertiary.setDecomposition(Collator.FULL_DECOMPOSITION);
		CollationKey key1 = collTertiary.getCollationKey(str1);
		CollationKey key2 = collTertiary.getCollationKey(str2);
		return (key1.compareTo(key2) == 0);
	}

	/**
	 * equalsIgnoreCase may not be case insensitive if the 
	 * locale does not consider them same. For example, in Turkish, 
	 * i and I are two different characters
	 * @param str1
	 * @param str2
	 * @return true if str1 = str2 else false
	 */
	public static final boolean isEqualIgnoreCase(String str1, String str2) {
		if (str1 == null) {
			if (str2 == null) {
				return true;
			}
			else {
				return false;
			}
		}
		else {
			if (str2 == null) {
				return false;
			}
		}
		// Exact equality is tried first to skip building collation keys.
		if (str1.equals(str2)) {
			return true;
		}
		else {
			CollationKey key1 = collSecondary.getCollationKey(str1);
			CollationKey key2 = collSecondary.getCollationKey(str2);
			return (key1.compareTo(key2) == 0);
		}
	}

	/**
	 * This is an optimized version of the getFormatted() method used
	 * when the number of substitutions in the string is only 1
	 * @param parm
	 * @return
	 */
	public static final String get(String formatStr, String parm) {
		String[] parms = new String[1];
		parms[0] = parm;
		return getFormatted(formatStr, parms);
	}

	/**
	 * Alias for getFormatted().
	 * This will replace the parameters in the first argument and return the resultant string
	 * @param formatStr
	 * @param parms
	 * @return
	 */
	public static final String get(String formatStr, String[] parms) {
		return getFormatted(formatStr, parms);
	}

	/**
	 * This will replace the parameters in the first argument and return the resultant string
	 * @param formatStr
	 * @param parms
	 * @return
	 */
	public static final String getFormatted(String formatStr, String[] parms) {
		// MessageFormat treats single quotes and braces in formatStr as syntax, so literal quotes
		// must be doubled.
		return MessageFormat.format(formatStr, (Object[]) parms);
	}

	/**
	 * This will concatenate all the strings passed into one string
	 * @param strs
	 * @return
	 */
	public static final String concat(String[] strs) {
		if (strs == null) {
			return null;
		}
		StringBuffer fmt = new StringBuffer();
		// Arrays shorter than 10 are formatted in one pass with placeholders {0} to {n-1}.
		if (strs.length < 10) {
			for (int i = 0; i < strs.length; i++) {
				if (strs[i] == null) {
					// Null entries are replaced in the caller's array, which is modified by this
					// method.
					strs[i] = "null";
				}
				fmt.append("{");
				fmt.append(Integer.toString(i));
				fmt.append("}");
			}
			return MessageFormat.format(fmt.toString(), (Object[]) strs);
		}
		else {
			StringBuffer fmt2 = new StringBuffer();
			String[] strs2 = null;
			boolean more = true;
			int i = 0;
			int len = 0;
			while (more) {
				// Index 0 is never checked for null here, and elements are copied in blocks of
				// nine ending at each multiple of 9; e.g. with 20 entries blocks are 1..9 and
				// 10..18 and then 19..19, so entry 0 is skipped.
				i++; len++;
				if (i == strs.length) {
					more = false;
				}
				if (more && (strs[i] == null)) {
					strs[i] = "null";
				}
				if (((i % 9) == 0) || !more) {
					strs2 = new String[len];
					// The block copied runs from i - len up to i - 1.
					System.arraycopy(strs, i - len, strs2, 0, len);
					fmt2.setLength(0);
					for (int j = 0; j < strs2.length; j++) {
						fmt2.append("{");
						fmt2.append(Integer.toString(j));
						fmt2.append("}");
					}
					// Each chunk's text is formatted with MessageFormat, so quotes or braces in
					// the values themselves pass through unchanged because they are arguments, not
					// pattern text.
					fmt.append(MessageFormat.format(fmt2.toString(), (Object[]) strs2));
					len = 0;
				}
			}
			return fmt.toString();
		}
	}

	public static final String concat(String str1, String str2) {
		String[] strs = new String[2];
		if (str1 == null) {
			str1 = "null";
		}
		if (str2 == null) {
			str2 = "null";
		}
		strs[0] = str1;
		strs[1] = str2;
		// Nulls become the literal "null", matching string concatenation.
		return MessageFormat.format("{0}{1}", (Object[]) strs);
	}

	public static final String concat(String str1,
		String str2, String str3) {
		String[] strs = new String[3];
		if (str1 == null) {
			str1 = "null";
		}
		if (str2 == null) {
			str2 = "null";
		}
		if (str3 == null) {
			str3 = "null";
		}
		strs[0] = str1;
		strs[1] = str2;
		strs[2] = str3;
		return MessageFormat.format("{0}{1}{2}", (Object[]) strs);
	}

	public static final String concat(String str1,
		String str2, String str3, String str4) {
		String[] strs = new String[4];
		if (str1 == null) {
			str1 = "null";
		}
		if (str2 == null) {
			str2 = "null";
		}
		if (str3 == null) {
			str3 = "null";
		}
		if (str4 == null) {
			str4 = "null";
		}
		strs[0] = str1;
		strs[1] = str2;
		strs[2] = str3;
		strs[3] = str4;
		return MessageFormat.format("{0}{1}{2}{3}", (Object[]) strs);
	}

	/**
	 * Utility API to append strs2 to str1
	 * @param str1
	 * @param str2
	 * @return
	 */
	public static String[] combineStringArrays(String[] str1, String[] str2) {
		// Both arrays present: a new array with str1 elements first, then str2.
		if ((str1 != null) && (str2 != null)) {
			String[] retArray = new String[str2.length + str1.length];
			int i, j;
			for (i=0; i < str1.length; i++) {
				retArray[i] = str1[i];
			}
			for (i=str1.length, j=0; i < (str2.length+str1.length); i++, j++) {
				retArray[i] = str2[j];
			}
			return retArray;
		}
		else if ((str1 != null) && (str2 == null)) {
			// With one side null the other array is returned itself, not a copy.
			return str1;
		}
		else if ((str1 == null) && (str2 != null)) {
			return str2;
		}
		return null;
	}

	/**
	 * Internal utility used by some of the APIs
	 * @param str1
	 * @param str2
	 * @param ignoreCase - if true then lower case both strings before comparison, else 
	 * do normal comparison
	 * @return 0 if str1 = str2, a positive value if str1 > str2, a negative value if str1 < str2
	 */
	public static final int compare(String str1, String str2, boolean ignoreCase) {
		if (str1 == null) {
			if (str2 == null) {
				return 0;
			}
			else {
				return -1;
			}
		}
		else {
			if (str2 == null) {
				return 1;
			}
		}
		if (ignoreCase) {
			// toLowerCase uses the default locale, so results can differ by locale, for example
			// for Turkish i.
			str1 = str1.toLowerCase();
			str2 = str2.toLowerCase();
		}
		// A fresh collator per call avoids sharing state with the static collators.
		Collator coll = Collator.getInstance();
		// No decomposition means composed and decomposed forms of the same character can compare
		// unequal.
		coll.setDecomposition(Collator.NO_DECOMPOSITION);
		return coll.compare(str1, str2);
	}


}
