/*
 * Forwards the pipeline to wm.b2b.editn.console:consoleSupport and returns that service's output,
 * but only when standard, version, transaction and createIfNotFound are all present and non-empty;
 * otherwise the same input, even null, comes back.
 */
package com.wm.app.tn.util;

import com.wm.app.b2b.server.Service;
import com.wm.data.IData;
import com.wm.data.IDataCursor;

public class EDIUtil {
  public static IData getEDISchema(IData input) throws Exception {

	  if (input != null ) {
		  IDataCursor inCursor = input.getCursor();
		  String standard = null;
		  String version = null;
		  String transaction = null;
		  String createIfNotFoundStr = null;
		  
		  // These casts throw ClassCastException if the value under the key is not a String.
		  if (inCursor.first( "standard" ) )
			  standard = (String)inCursor.getValue();
		  if (inCursor.first( "version" ) )
			  version = (String)inCursor.getValue();
		  if (inCursor.first( "transaction" ) )
			  transaction = (String)inCursor.getValue();
		  // createIfNotFound can hold any type, and a null value becomes "null", which is
		  // non-empty and passes the check.
		  if (inCursor.first( "createIfNotFound" ) )
			  createIfNotFoundStr = String.valueOf(inCursor.getValue());
		  
		  if (standard != null && standard.length() > 0 && 
		      version != null && version.length() > 0 &&
		      transaction != null && transaction.length() > 0 && 
		      createIfNotFoundStr != null && createIfNotFoundStr.length() > 0 ) {
      
		    input = Service.doInvoke( "wm.b2b.editn.console",
	  							  "consoleSupport",
								  input );
		  }
	  }
    return input;
  }
}
