package com.wm.app.tn.deployer;

/**
 * This is constants class. 
 * It defines strings which are used in different classes.
 */
public class DeployerConstants{
    /**
     * Identifies the composite type produced by the deployer, in the same namespace as
     * PRODUCT_NAMESPACE_TN.
     */
    public final static String COMPOSITE_TYPE = "TN";
	public static final String PRODUCT_NAMESPACE_TN = "TN";
	public static final String SEPARATOR = "_";
	public static final String OP_DISPLAY_OPEN = "(";
	public static final String OP_DISPLAY_CLOSED = ")";
	/**
	 * Has no zone or millis, so a value formatted with it keeps only whole seconds in local time.
	 */
	public static final String DATE_FORMAT="yyyy-MM-dd'T'HH:mm:ss";//each letter stands for a time component like year month etc
}
