package com.wm.app.tn.util;

/**
 * Container for general string utility methods.
 *
 */
public class StringUtil {

	/**
	 * Create a delimited list from an array of strings.
	 *
	 * @param arr  the array of string to convert
	 * @param delimiter  the delimiter to put in between
	 *
     * @return a delimited list of strings, each optionally
	 *			quoted with single quotes.
	 */
	public static String arrayToDelimitedString(String[] arr,
                                                String delimiter,
                                                boolean withQuotes) {

		// Null or empty input gives an empty string, not null.
		if ((arr == null) || (arr.length == 0)) {
			return("");
        }

        StringBuffer buf = new StringBuffer();
        for (int iterator = 0; iterator < arr.length; iterator++) {
            // A null element is appended as the text "null", quoted when withQuotes is set.
            buf.append((withQuotes ? "\'" : "") + arr[iterator] +
                              (withQuotes ? "\'" : ""));

            // The delimiter goes only between elements, e.g. {"a","b"} with "," and quotes gives
            // 'a','b'.
            if (iterator < arr.length - 1) {
                buf.append(delimiter);
            }
        }

		return(buf.toString());

  }



  /**
   * Return whether of not the input is a match to the pattern.  Pattern
   * that just ends in %, ex: ABC% will match any character set that starts
   * with ABC and can be followed by any other set of characters.
   *
   * @param  pattern  pattern to compare against
   * @param  str      string to compare
   *
   * @return truth on matching
   */

  public static boolean matchPattern (String pattern, String str) {
      // '%' matches any run of characters, including none; a pattern without '%' must equal str
      // exactly.
      int index = I18NUtil.indexOf(pattern, "%");

      if (index > -1) {
        // search pattern
        String beforeStr = I18NUtil.subString(pattern, 0, index);
        String afterSearchStr = null;
        String newStr;
        String newSearchStr;

        // If there is no regular character at the beginning (example %X,%DEF), 
        // then it needs to be checked to see if the entire string exists.
        if (beforeStr==null || I18NUtil.isEqual(beforeStr, "")) {

            if (index < pattern.length()-1){
                afterSearchStr = I18NUtil.subString(pattern, index+1, pattern.length());
                int sIndex = I18NUtil.indexOf(afterSearchStr, "%");
    
                // multiple search strings are supported (ex: ABC%DEF%) 
                // spawning of recursive calls on substrings here
                if (sIndex > -1) {
                     
                    // A doubled '%' is folded into one by retrying on the rest of the pattern.
                    if(sIndex == 0 ){
                          return (matchPattern(afterSearchStr, str));
                    }
                    
                    // afterStr is the literal text between this '%' and the next.
                    String afterStr = I18NUtil.subString(afterSearchStr, 0, sIndex);

                    if(I18NUtil.contains(str, afterStr)){    

                        newSearchStr = I18NUtil.subString(afterSearchStr, sIndex, afterSearchStr.length());
                        
                        // str is cut at the end of the first occurrence of afterStr, so the
                        // next literal is searched only after the matched text,
                        // e.g. str "xABy" with afterStr "AB" leaves "y".
                        newStr = I18NUtil.subString(str, I18NUtil.indexOf(str, I18NUtil.subString(afterSearchStr, 0, sIndex)) + afterStr.length(), str.length());

                        return (matchPattern (newSearchStr, newStr));
                    } else {
                        return false;
                    }

                } else {
                    // only single sided matching
                    return (I18NUtil.endsWith(str, afterSearchStr));
                }

            } else {
                // just return when pattern starts and ends with '%'
                return true;
            }

        } else {
            // check to see if this str also has the search string (ex: ABC%) 
            if (I18NUtil.startsWith(str, beforeStr)) {
                // Both pattern and str drop the matched prefix and keep the leading '%', so the
                // next call starts in the leading-'%' branch.
                newSearchStr = I18NUtil.subString (pattern, beforeStr.length(), pattern.length());
                newStr = I18NUtil.subString (str, beforeStr.length(), str.length());

                // call recursively on the substrings
                return (matchPattern (newSearchStr, newStr));

            } else {
                // the first substring does not match up
                return false;
            }
        }

      } else {
        // basic match
        return (I18NUtil.isEqual(pattern, str));
      }

  }


    /**
     * Return true if the array contains the string value.
     *
     * @param   arr         an array of strings
     * @param   string      a string to compare (array element is on left)
     * @param   ignoreCase  true to do case insensitive compare
     * @return  true if value is present in array
     */
    public static boolean contains(String[] arr, String string,
                                   boolean ignoreCase) {

        // A null array or null search string never matches; a null array element throws
        // NullPointerException.
        if ((arr == null) || (string == null))
            return(false);

        if (ignoreCase) {
            for (String s : arr) {
                if (s.equalsIgnoreCase(string)) {
                    return(true);
                }
            }
        } else {
            for (String s : arr) {
                if (s.equals(string)) {
                    return(true);
                }
            }
        }

        return(false);
    }

    /**
     * Returns the current thread info
     * @return String representing the thread id & thread hashcode
     */
    public static String getCurrentThreadInfo(){
        
        // The thread id and the identity-based hash code of the Thread object together tell
        // threads apart in log lines.
        StringBuilder strbld = new StringBuilder();

        strbld.append("[ ThreadID: ").append((Thread.currentThread().getId())).
        append(" - ThreadHashCode: ").append((Thread.currentThread().hashCode())).
        append(" ]");

        return strbld.toString();

    }
}
