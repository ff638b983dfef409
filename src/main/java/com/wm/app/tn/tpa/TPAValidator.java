package com.wm.app.tn.tpa;

import com.wm.app.b2b.server.Service;
import com.wm.app.tn.err.SystemLog2;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.lang.ns.NSName;

import java.util.Vector;

/** 
* <tt>TPAValidator</tt> validates a trading partner agreement's internal 
* consistency.  It ensures data schema and data consistency.  No queries
* against persistence are done.                        
* <p>
* <b>Usage</b>
* <pre>
*   TPA tpa = new TPA();                            // create TPA object
*   tpa.setDataSchema( dataSchema );                // set schema
*   tpa.setTPAData( tpaData ); 	                    // set the TPA
*   TPAValidator validator= new TPAValidator(tpa);  // instantiate validator
*   IData[] err = validator.validate();             // validate
* </pre> 
* If errors exist, an array of error records is returned; otherwise null.
*/

public class TPAValidator {

    /**
     * the TPA to validate 
     */
    private TPA tpa;

    /**
    * instantiate a TPAValidator                      
    */
    public TPAValidator(TPA tpa) {
	this.tpa = tpa;
    }


    /**
    * Validate the tpa
    */
    public IData[] validate() {
	// Schema validation runs only when both the schema and the data are present, so it never
	// receives a null object or schema.
	IData[] errs = basicValidation();
	if (errs == null) {
	    errs = schemaValidation();
	}	    
	return errs;
    }


    /**
    * Basic validation - not schema-based.
    */
    protected IData[] basicValidation() {
	Vector v = new Vector();
	String dataSchema = tpa.getDataSchema();
	if (dataSchema == null) {
	    // Each missing field adds its own record, so a TPA lacking both yields two errors.
	    TPAException e = new TPAException(SystemLog2.clientFormat(3,6004),"TPA/dataSchema",SystemLog2.clientFormat(3,6028));
	    v.addElement(e.getIData());
	}
	IData data = tpa.getTPAData();
	if (data == null) {
	    TPAException e = new TPAException(SystemLog2.clientFormat(3,6004),"TPA/tpaData",SystemLog2.clientFormat(3,6029));
	    v.addElement(e.getIData());
	}
	// An empty list is reported as null, not as a zero-length array, matching the validate()
	// contract.
	if (v.size() == 0) {
	    return null;
	}    
	IData[] errs = new IData[v.size()];
	v.copyInto(errs);
	return errs;
    }

    /**
    * Apply the schema for the agreement.
    */
    protected IData[] schemaValidation() {
	IData in = IDataFactory.create();
	IDataCursor c = in.getCursor();
	c.insertAfter("object", tpa.getTPAData());
	c.insertAfter("conformsTo",tpa.getDataSchema());
	try {
	    // Results come back in the same IData "in", so the cursor c stays valid for reading
	    // "errors" afterward.
	    Service.doInvoke(NSName.create("pub.schema:validate"),in);
	} catch (Exception e) {
	    c.destroy();
	    // Any failure of the validation service becomes a single error record with location
	    // "TPA/".
	    TPAException err = new TPAException(SystemLog2.clientFormat(3,6004),"TPA/",SystemLog2.clientFormat(3,6030));
	    IData[] errs = new IData[1];
	    errs[0] = err.getIData();
	    return errs;
	}

	IData[] errors = null;
	if (c.first("errors")) {
	    errors = (IData[]) c.getValue();
	}
	c.destroy();
	if (errors == null) {
	    return null;
	}
	// Convert each schema error into a severity/location/errMsg record.
	for (int i=0; i< errors.length; i++) {
	    // Each element is replaced in place, so the returned array is the service's own array with
	    // rewritten entries.
	    c = errors[i].getCursor();
	    String pathName = null;
	    if (c.first("pathName")) {
		pathName = (String)c.getValue();
	    }
	    String errorCode = null;
	    if (c.first("errorCode")) {
		errorCode = (String) c.getValue();
	    }
	    String errorMessage = null;
	    if (c.first("errorMessage")) {
		errorMessage = (String) c.getValue();
	    }
	    c.destroy();
	    IData item = IDataFactory.create();
	    c = item.getCursor();
	    // The schema error code is stored under "severity"; fields missing from the source entry
	    // are inserted as null.
	    c.insertAfter("severity",errorCode);
	    c.insertAfter("location",pathName);
	    c.insertAfter("errMsg",errorMessage);
	    c.destroy();
	    errors[i] = item;
	}
	return errors;
    }	
}
