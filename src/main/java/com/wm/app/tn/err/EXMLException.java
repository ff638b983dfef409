package com.wm.app.tn.err;

import com.wm.app.b2b.server.ServiceException;
import com.wm.app.tn.db.Embedded;
import com.wm.app.tn.util.I18NUtil;

import java.text.DecimalFormat;

/**
 * A ServiceException subclass intended for use in documents, such as XML,
 * that cannot contain nested documents or objects.  This kind of ServiceException
 * is flat (just strings).
 * <p>
 * This is a simple class for keeping an exception structured
 * as a flat, easily-represented object.  This class is used to get
 * one layer of information about an exception -- typically one that
 * has been generated in a lower-level service and which you wish
 * to keep.
 * A Throwable is passed into the constructor, and comes out
 * the other side broken into pieces.  These pieces can be printed
 * out in the form of a tagged document using the
 * <code>getMessage()</code> method, which is appropriate for
 * eventual use in an XML document.
 * <p> 
 * To rebuild the embedded exception, take the pieces you find
 * appropriate from <code>EXMLExceptionParser.processMessage</code>.  These pieces
 * can be used to reconstruct an approximate exception.
 *
 * @see EXMLExceptionParser
 */
public class EXMLException
    extends ServiceException
{
    /**
     * Java class name of the underlying exception.
     */
    protected String  t_cls;

    /**
     * The message from the exception
     */
    protected String  t_msg;

    /**
     * The stack trace of the exception
     */
    protected String  t_stack;

    /**
     * The message for this ServiceException.
     */
    protected String  info;

    /**
     * The error/status code for this ServiceException.
     */
    protected String  code;


    /**
     * Action string describing a suggested form of action.
     */
    protected String  action;


    /**
     * Level string for this exception.
     */
    protected String  level;


    /**
     * Set while this exception's own stack trace is being captured,
     * so that <code>getMessage()</code> returns an empty string meanwhile.
     */
    protected boolean cons = false;


    /**
     * Constructor.  Takes the info string and, when given, the
     * class, message and stack trace of the underlying throwable.
     */
    public EXMLException(String info, Throwable t)
    {
        // --- set the info string if specified
        this.info = info;

        // --- get the rest from the throwable, if specified
        if(t == null) {
            // self-construction
            this.t_cls   = this.getClass().getName();
            this.t_msg   = null;
            // While cons is true, getMessage returns "", so the stack trace captured from this
            // object leaves out the tagged body, which is still empty at this point.
            this.cons    = true;
            this.t_stack = SystemLog2.getStackTrace(this);
            this.cons    = false;

            // Only the self-constructed path clears these fields explicitly; fromResource sets
            // them afterwards either way.
            code = null;
            action = null;
            level = null;
        }
        else {
            this.t_cls   = t.getClass().getName();
            this.t_msg   = t.getLocalizedMessage();
            this.t_stack = SystemLog2.getStackTrace(t);
        }
    }


    /**
     * Create an EXMLException with an initial <code>info</code>
     * string from a resource manager message associated with the
     * specified facility and minor error code.
     */
    public static EXMLException fromResource(int facility, String minor,
                                             String action, String level,
                                             Object[] ary, Throwable t)
    {
        String msg;

        // --- get the resource message
        if(!minor.equals("")) {
            // A minor code that is not numeric is used as the message text itself.
            try {
                msg = SystemLog2.clientFormat
                    (facility, Integer.parseInt(minor), ary);
            } catch(NumberFormatException nfe) {
                // --- sanity
                msg = minor;
            }
        }
        else
            msg = minor;

        // --- use the pre-generated util to create the object
        EXMLException e = new EXMLException(msg, t);

        // --- add the constructed code
        String code =
            new DecimalFormat("0000").format(facility) + "." + minor;

        e.code = code;
        // an empty action is kept as is; otherwise it is
        // looked up as a message number when possible
        if(!action.equals(""))
            // translate action number into an action string
            try
            {
                // A numeric action is treated as a message number of the same facility; any other
                // text is kept as given.
                e.action = SystemLog2.clientFormat(facility, Integer.parseInt(action));
            }
            catch(NumberFormatException nfe)
            {
                // --- sanity
                e.action = action;
            }
        else
            e.action = action;

        e.level = level;

        return e;
    }


    /**
     * Prepend a string to the information field.
     */
    public EXMLException prependInfo(String preStr)
    {
        this.info = I18NUtil.concat(preStr, " ", this.info);
        return this;
    }


    /**
     * Get a message representing the exception in the form
     * of a tag-oriented document (this is appropriate, for example,
     * to be viewed in XML).
     */
    @Override
    public String getMessage()
    {
        // -- code, message, action and level are emitted empty when null
        StringBuffer msg = new StringBuffer();
        // During self-construction the tagged form is skipped and an empty string is returned.
        if(!cons) {
            msg.append("<EXMLException>\n");
            msg.append("   <ErrorCode>");
            if(code!=null)
                msg.append(code); 
            msg.append("</ErrorCode>\n");
            // Info, class and stack are appended even when null and then show as "null"; no text
            // is escaped, so a value containing a closing tag breaks processMessage.
            msg.append("   <Info>").append(info).append("</Info>\n");
            msg.append("   <OriginalException>\n");
            msg.append("      <JavaClass>").append(t_cls).append("</JavaClass>\n");
            msg.append("      <Message>");
            if(t_msg!=null)
                msg.append(t_msg);
            msg.append("</Message>\n");
            msg.append("      <StackTrace>").append(t_stack).append("</StackTrace>\n");
            msg.append("   </OriginalException>\n");
            msg.append("   <Action>");
            if(action!=null)
                msg.append(action);
            msg.append("</Action>\n");
            msg.append("   <Level>");
            if(level!=null)
                msg.append(level);
            msg.append("</Level>\n");
            msg.append("</EXMLException>");
        }
        return msg.toString();
    }


    /**
     * Return the displayable string of this object.  The string is <b>not</b>
     * in XML format.
     *
     * @return the displayable message string
     */
    public String getInfoString()
    {
        return info;
    }


    /**
     * Extract relevant values from a string generated as the
     * result of getMessage().
     * @param msg Message, a single string created by using
     *        <code>EXMLException.getMessage()</code>, from which information will
     *        be extracted.
     * @return A string array containing all of the information that can be
     *        extracted from the string.
     * @see EXMLException#getMessage()
     */
     // same logic as EXMLExceptionParser.processMessage
     public static String[] processMessage(String msg)
     {
         int start;
         int end;
         // This relies on every tag being present, as getMessage writes them; a missing tag gives
         // -1 and substring throws.
         start = msg.indexOf("<ErrorCode>");
         end = msg.indexOf("</ErrorCode>");
         // 11 is the length of "<ErrorCode>"; each offset below is the length of its own opening
         // tag.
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
         
         // The order here must match the EXCEPTION_* indices in EXMLExceptionParser.
         return new String[]{info, cls, mess, stack, cd, act, lev};
     }


    /**
     * parse printer for demo.
     */
    private static void parsePrint(EXMLException e)
    {
        // --- demonstrate reconstruction via the utility string pieces
        String[] info = EXMLExceptionParser.processMessage(e.getLocalizedMessage());
        // getLocalizedMessage returns the tagged form from getMessage, which processMessage needs.
        System.err.println("info = " + info[EXMLExceptionParser.EXCEPTION_INFO]);
        System.err.println("jcls = " + info[EXMLExceptionParser.EXCEPTION_CLASS]);
        System.err.println("msg = " + info[EXMLExceptionParser.EXCEPTION_MSG]);
        System.err.println("stack = " + info[EXMLExceptionParser.EXCEPTION_STACK]);
        System.err.println("code = " + info[EXMLExceptionParser.EXCEPTION_CODE]);
        System.err.println("action = " + info[EXMLExceptionParser.EXCEPTION_ACTION]);
        System.err.println("level = " + info[EXMLExceptionParser.EXCEPTION_LEVEL]);
    }


    /**
     * Demo code printing a few sample exceptions.
     */
    public static void main(String[] args)
        throws Exception
    {
        // This initializes the embedded server from a fixed path before any resource messages are
        // formatted.
        Embedded.init("d:\\webmethods\\nile_server");

        EXMLException e;

        // test it with a direct-creation
        e = new EXMLException("Error here", new NullPointerException());
	System.err.println("-----");

        System.err.println(e.getMessage());
	System.err.println("-----");
	parsePrint(e);

        // test the empty-initializer feature
        e = new EXMLException("Second error here", null);
	System.err.println("-----");

        System.err.println(e.getMessage());
	System.err.println("-----");
	parsePrint(e);


	// test message with no arguments
	e = fromResource (3, "7015", "9019", "", null, null);
	System.err.println("-----");

        System.err.println(e.getMessage());
	System.err.println("-----");
	parsePrint(e);

	// test message with no args, with a throwable
	e = fromResource (2, "1007", "", "", null, new ClassCastException ("argggh!"));
	System.err.println("-----");

        System.err.println(e.getMessage());
	System.err.println("-----");
	parsePrint(e);


	// test message with args, no throwable
	e = fromResource (0, "1003", "", "", new String[]{"tn.warpspeed", "BOGUS_VALUE"}, null);
	System.err.println("-----");


        System.err.println(e.getMessage());
	System.err.println("-----");
	parsePrint(e);

	// test message with args, throwable with message
	e = fromResource (1, "2040", "", "", new String[]{"MOOOOOOOO"}, new NullPointerException("you made a boo-boo"));
	System.err.println("-----");

        System.err.println(e.getMessage());
	System.err.println("-----");
	parsePrint(e);

	// test message with args, throwable without message
	e = fromResource (1, "2040", "", "", new String[]{"BOOOOOOOO"}, new NullPointerException());
	System.err.println("-----");
        System.err.println(e.getMessage());
	System.err.println("-----");
	parsePrint(e);

    }
}
