/*
 * Builds password handles by prepending one of two prefixes to an alias, strips those prefixes off
 * again, and passes handles to OutboundPasswordManager to store, fetch or remove a password. A
 * null handle or password returns false or null without calling the manager. makePassword draws a
 * random password from an IRandomizer service found in the launcher's OSGi context.
 */
package com.wm.app.tn.util;

import com.zallador.osgi.is.launcher.ISLauncher;
import com.zallador.security.sin.esapi.IEncoderConstants;
import com.zallador.security.sin.esapi.IRandomizer;
import com.wm.app.b2b.server.OutboundPasswordManager;
import com.wm.passman.PasswordManagerException;
import com.wm.util.security.WmSecureString;

import java.util.Set;

import org.osgi.framework.ServiceReference;

public class PasswordHelper {

    public static final String STORED_PW_INDICATOR = "HANDLE";
    private static final String TN_HANDLE_PREFIX = "wm.tn.admin.";
    private static final String SVC_PW_HANDLE_PREFIX = TN_HANDLE_PREFIX + "deliverService.";
    private static final String DEST_PW_HANDLE_PREFIX = TN_HANDLE_PREFIX + "deliverDestination.";

    /**
     * Prefix lengths are computed once; the extract methods cut this many leading characters.
     */
    private static final int SVC_PW_HANDLE_PREFIX_LEN = SVC_PW_HANDLE_PREFIX.length();
    private static final int DEST_PW_HANDLE_PREFIX_LEN = DEST_PW_HANDLE_PREFIX.length();

    public static String createDeliveryServiceHandle( String inAlias ) {

    	return( SVC_PW_HANDLE_PREFIX + inAlias );

    }	// createDeliveryServiceHandle()
    
    public static String extractDeliveryServiceAlias( String inHandle ) {

    	String returnAlias = null;
    	
    	// Requires text beyond the prefix, so a handle that is only the prefix gives null; the
    	// leading characters are cut without being compared to the prefix, e.g.
    	// wm.tn.admin.deliverService.abc yields abc.
    	if (( inHandle != null ) && ( inHandle.length() > SVC_PW_HANDLE_PREFIX_LEN )) {

    		returnAlias = inHandle.substring( SVC_PW_HANDLE_PREFIX_LEN );

    	}

    	return( returnAlias );

    }	// extractDeliveryServiceAlias()
    
    public static String createProfileDestinationHandle( String inAlias ) {

    	return( DEST_PW_HANDLE_PREFIX + inAlias );

    }	// createProfileDestinationHandle()
    
    public static String extractProfileDestinationAlias( String inHandle ) {

    	String returnDestId = null;
    	
    	// Same rule as the service variant but with the longer deliverDestination prefix, so the
    	// two extract methods are not interchangeable on one handle.
    	if (( inHandle != null ) && ( inHandle.length() > DEST_PW_HANDLE_PREFIX_LEN )) {

    		returnDestId = inHandle.substring( DEST_PW_HANDLE_PREFIX_LEN );

    	}

    	return( returnDestId );

    }	// extractProfileDestinationAlias()


    public static boolean storePassword (
    		String inHandle,
    		String inPw
    		)
    throws PasswordManagerException {

    	boolean returnBool = false;
    	
    	if (( inHandle != null ) && ( inPw != null )) {

    	    WmSecureString secPw = new WmSecureString(inPw);
    	    returnBool = OutboundPasswordManager.storePassword( inHandle, secPw );

    	}

    	return( returnBool );
    	
    }	// storePassword()

    

    public static String retrievePassword( String inHandle )
    throws PasswordManagerException {

    	String returnPw = null;
        WmSecureString secPw = null;
    	
    	if ( inHandle != null ) {

    		secPw = OutboundPasswordManager.retrievePassword( inHandle );

    	}

    	// secPw stays null both for a null handle and when the manager finds nothing, so both
    	// cases return null.
    	if ( secPw != null ) {

    		returnPw = secPw.toString();

    	}

    	return( returnPw );

    }	// retrievePassword()

    

    public static boolean removePassword( String inHandle )
    throws PasswordManagerException {

    	boolean returnBool = false;
    	
    	if ( inHandle != null ) {

    		returnBool = OutboundPasswordManager.removePassword( inHandle );

    	}

    	return( returnBool );
    }	// removePassword()

    
    
       public static  String makePassword() 
       {
    	    String password = null;
    		// Length comes from the watt.server.password.minLength system property, defaulting to
    		// 8 when it is unset or not an integer.
    		int length 	= Integer.getInteger("watt.server.password.minLength", 8);
       		ServiceReference reference = ISLauncher.getContext().getServiceReference(IRandomizer.class.getName());
    		IRandomizer random = (IRandomizer)ISLauncher.getContext().getService(reference);
    		Set<Character> Chars = IEncoderConstants.ALNUM_SPECIALS;
    		   password= random.getRandomString(length,Chars);
    		return password;
      }
	
} // end of class
