package com.wm.app.tn.manage;

import com.wm.app.tn.err.SystemLog2;
import com.wm.util.xform.StringDT;

import java.io.CharArrayWriter;
import java.io.PrintWriter;

/**
 * Exceptions thrown by the TN's OMI methods implementation class TaskMgrHelper.
 */
public class TNOmiException extends Exception
{
	private int majorCode;
	/**
	 * Product prefix used by getTNErrorCode; fixed for every instance.
	 */
	private int minorCode;
	private String product = "TRNSERV";
	/**
	 * Holds the printed trace of the cause, or null when no cause was given.
	 */
	private String stackTrace;
	
	public TNOmiException(int major, int minor) {
		majorCode = major;
		minorCode = minor;
		stackTrace = null;
	}
	public TNOmiException(int major, int minor, Throwable t) {
		majorCode = major;
		minorCode = minor;	
		if(t != null) {
			stackTrace = getStack(t);
		} else {
			stackTrace = null;
		}
	}
	
	/**
	 * @return A language-appropriate error message for the TN error specified
	 */
	public String getMessage() {
    // Message text comes from the code pair, not from any string passed at construction.
    return SystemLog2.clientFormat(getMajorCode(), getMinorCode());
  }
  
  /**
	 * @return The major error code
	 */
	public int getMajorCode() { return majorCode; }
	
	/**
	 * @return The minor error code 
	 */
	public int getMinorCode() { return minorCode; }
	
	/**
	 * @return The product category for the message code
	 */
	public String getProduct() { return product; }
	
	/**
	 * @return The code ID of form product.majorcode.minorcode, e.g. TRNSERV.000003.000123
	 */
	public String getTNErrorCode() { 
		String sMajor = StringDT.padLeft(String.valueOf(majorCode), "0", "6");
		String sMinor = StringDT.padLeft(String.valueOf(minorCode), "0", "6");
		StringBuffer sb = new StringBuffer(product);
		sb.append('.'); 
		sb.append(sMajor);
		sb.append('.');
		sb.append(sMinor);
		return sb.toString();
	}
	
	/**
	 * Renders the full stack trace of the cause into a string via an in-memory writer.
	 */
	private String getStack(Throwable throwable) {
    CharArrayWriter chars = new CharArrayWriter();
    PrintWriter writer = new PrintWriter(chars);
    throwable.printStackTrace(writer);
    return chars.toString();
  }
}
