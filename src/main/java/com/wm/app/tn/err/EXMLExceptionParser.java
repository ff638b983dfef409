package com.wm.app.tn.err;

/**
 * This class is used to parse a String representing an <code>EXMLException</code>, or
 * one of its subclasses. The individual pieces of data are returned in a String array.
 *
 * @see EXMLException
 */
public class EXMLExceptionParser
{
    /**
     * Integer tag identifying information in the <code>String[]</code> returned
     * by {@link #processMessage}.
     */
    public static final int EXCEPTION_INFO = 0;

    /**
     * Integer tag identifying a Java class in the <code>String[]</code>
     * returned by {@link #processMessage}.
     */
    public static final int EXCEPTION_CLASS = 1;

    /**
     * Integer tag identifying a message in the <code>String[]</code> returned
     * by {@link #processMessage}.
     */
    public static final int EXCEPTION_MSG = 2;
    
    /**
     * Integer tag identifying a stack trace in the <code>String[]</code> returned
     * by {@link #processMessage}.
     */
    public static final int EXCEPTION_STACK = 3;
    
    /**
     * Integer tag identifying an error code in the <code>String[]</code> returned
     * by {@link #processMessage}.
     */
    public static final int EXCEPTION_CODE = 4;

    /**
     * Integer tag identifying an error action in the <code>String[]</code> returned
     * by {@link #processMessage}.
     */
    public static final int EXCEPTION_ACTION = 5;
   
    /**
     * Integer tag identifying an error level in the <code>String[]</code> returned
     * by {@link #processMessage}.
     */
    public static final int EXCEPTION_LEVEL = 6;
    
    /**
     *
     * Returns the pieces of an EXMLException in a string array.  These pieces
     * can be used to reconstruct the exception (approximately, anyway).
     *
     * @param  msg A message that was created using <code>EXMLException.getMessage()</code>.
     *
     * @return a <code>String[]</code> containing various information from the exception.
     *         The information is stored at the following indices:
     *         <UL>
     *                  <LI>0 (EXCEPTION_INFO) - The message for this EXMLException
     *                  <LI>1 (EXCEPTION_CLASS) - The Java class name of the original exception
     *                  <LI>2 (EXCEPTION_MSG) - The exception message from the original exception
     *                  <LI>3 (EXCEPTION_STACK) - The stack trace of the original exception
     *                  <LI>4 (EXCEPTION_CODE) - The error code associated with this exception
     *                  <LI>5 (EXCEPTION_ACTION) - The action for this exception
     *                  <LI>6 (EXCEPTION_LEVEL) - The level for this exception
     *         </UL>
     */
    // static so that the exception itself isn't needed
    public static String[] processMessage(String msg)
    {
        int start;
        int end;
        // The first occurrence of each tag is used, so a field whose text contains a tag name such
        // as "<Message>" can shift the later fields.
        start = msg.indexOf("<ErrorCode>");
        end = msg.indexOf("</ErrorCode>");
        // 11 is the length of "<ErrorCode>"; each offset below is the length of its own opening
        // tag. A missing tag makes substring throw.
        String cd = msg.substring(start+11, end);
        
        start = msg.indexOf("<Info>");
        end = msg.indexOf("</Info>");
        String info = msg.substring(start+6, end);

        start = msg.indexOf("<JavaClass>");
        end = msg.indexOf("</JavaClass>");
        String cls = msg.substring(start+11, end);

        start = msg.indexOf("<Message>");
        end = msg.indexOf("</Message>");
        String mess = msg.substring(start+9, end);
         
        start = msg.indexOf("<StackTrace>");
        end = msg.indexOf("</StackTrace>");
        String stack = msg.substring(start+12, end);

        start = msg.indexOf("<Action>");
        end = msg.indexOf("</Action>");
        String act = msg.substring(start+8, end);
                 
        start = msg.indexOf("<Level>");
        end = msg.indexOf("</Level>");
        String lev = msg.substring(start+7, end);

        // The order of the returned array matches the EXCEPTION_* constants, for example index 4
        // is the code.
        return new String[]{info, cls, mess, stack, cd, act, lev};
    }
}
