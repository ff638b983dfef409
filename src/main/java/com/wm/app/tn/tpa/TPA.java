/*
 * Holds one trading partner agreement as a fixed-slot IData record and writes an audit entry when
 * an agreement changes. Each agreement field lives in a slot of the TNFixedData base, whose layout
 * comes from TPASchema(), and the typed getters and setters read and write those slots by index.
 * toString and toMwSString render the record, the latter as indented multi-line text with labels
 * produced by SystemLog2.clientFormat. logTPAUpdate compares an old and a new record and recurses
 * into the nested tpaData documents through getMessageForTPADataUpdate and
 * getMessageForISMemDataUpdate. It gathers changed, added and deleted entries in three buffers and
 * writes them to the activity log, split over several entries when the text exceeds the column
 * limit.
 */
package com.wm.app.tn.tpa;

import com.wm.app.b2b.server.InvokeState;
import com.wm.app.tn.db.SQLLimits;
import com.wm.app.tn.err.ActivityLogEntry;
import com.wm.app.tn.err.SystemLog2;
import com.wm.app.tn.profile.ProfileStore;
import com.wm.app.tn.profile.ProfileStoreException;
import com.wm.app.tn.profile.ProfileSummary;
import com.wm.app.tn.util.TNBuild;
import com.wm.app.tn.util.TNFixedData;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
import com.wm.data.ISMemDataImpl;

import java.io.IOException;
import java.lang.reflect.UndeclaredThrowableException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class TPA extends TNFixedData {

	// TPA document acronyms and english names
	public static final String TPAID = "tpaID";
	public static final String SENDERID = "senderID";
	public static final String RECEIVERID = "receiverID";
	public static final String AGREEMENTID = "agreementID";
	public static final String CREATED = "created";
	public static final String LASTMODIFIED = "lastModified";
	public static final String CONTROLNUMBER = "controlNumber";
	public static final String STATUS = "status";
	public static final String EXPORTSERVICE = "exportService";
	public static final String INITSERVICE = "initService";
	public static final String DATASCHEMA = "dataSchema";
	public static final String DATASTATUS = "dataStatus";
	public static final String TPADATA = "tpaData";
	public static final String VERSION = "version";
	public static final String DESCRIPTION = "description";
	public static final String SENDERNAME = "senderDisplayName";
	public static final String RECEIVERNAME = "receiverDisplayName";
	public static final String SENDERCORPNAME = "senderCorpName";
	public static final String RECEIVERCORPNAME = "receiverCorpName";
	public static final String SENDERORGUNITNAME = "senderOrgUnitName";
	public static final String RECEIVERORGUNITNAME = "receiverOrgUnitName";
	public static final String VALIDATIONSERVICE = "validationService";
	
	/**
	 * Values for the status field; TPASchema() starts a new record at STATUS_PROPOSED.
	 */
	public static final String STATUS_PROPOSED = "proposed";
	public static final String STATUS_AGREED = "agreed";
	public static final String STATUS_DISABLED = "disabled";

	/**
	 * Values for the dataStatus field; a new record starts at DATASTATUS_IMMUTABLE.
	 */
	public static final String DATASTATUS_MUTABLE = "mutable";
	public static final String DATASTATUS_IMMUTABLE = "immutable";

	/**
	 * PARTNERID_UNKNOWN is the default sender and receiver ID in TPASchema(), so a record built
	 * without partners still carries a non-null ID.
	 */
	public static final String PARTNER_UNKNOWN = "Unknown";
	public static final String PARTNERID_UNKNOWN = "000000000000000000000000";
	
	/**
	 * Date and time patterns for the header lines of toMwSString and logTPAUpdate; both formatters
	 * are shared by every caller of this class.
	 */
	public static SimpleDateFormat simpleDateFormat = new SimpleDateFormat(
			"yyyy-MM-dd");
	public static SimpleDateFormat simpleTimeFormat = new SimpleDateFormat(
			"hh:mm:ss:SSS");
	
	/**
	 * Platform line separator used to join the lines of the generated log text.
	 */
	private static String newline = System.getProperty("line.separator");
    /**
     * Four spaces of indentation used for each nesting level in the log text and in
     * getFormatedISMemData.
     */
    private static String alignmentString   = "    ";
    
    
	/**
	 * Field initializers run in declaration order, so these slot indices are handed out in the
	 * same order as the rows of TPASchema(); a new field needs its row at the same position in the
	 * schema and its index field at the same place here.
	 */
	private final int TPAID_IDX = nextID();
	private final int SENDERID_IDX = nextID();
	private final int RECEIVERID_IDX = nextID();
	private final int AGREEMENTID_IDX = nextID();
	private final int CREATED_IDX = nextID();
	private final int LASTMODIFIED_IDX = nextID();
	private final int CONTROLNUMBER_IDX = nextID();
	private final int STATUS_IDX = nextID();
	private final int EXPORTSERVICE_IDX = nextID();
	private final int INITSERVICE_IDX = nextID();
	private final int DATASCHEMA_IDX = nextID();
	private final int DATASTATUS_IDX = nextID();
	private final int TPADATA_IDX = nextID();
	private final int VERSION_IDX = nextID();
	private final int DESCRIPTION_IDX = nextID();
	private final int SENDERNAME_IDX = nextID();
	private final int RECEIVERNAME_IDX = nextID();
	private final int SENDERCORPNAME_IDX = nextID();
	private final int RECEIVERCORPNAME_IDX = nextID();
	private final int SENDERORGUNITNAME_IDX = nextID();
	private final int RECEIVERORGUNITNAME_IDX = nextID();
	private final int VALIDATIONSERVICE_IDX  = nextID();
	
	/**
	 * Builds the slot layout as key and default-value pairs. A fresh array and a fresh empty
	 * tpaData document are made on each call, so two TPA instances never share the default nested
	 * document.
	 */
	public static Object[][] TPASchema() { 
		return new Object[][] { { TPAID, null },
				{ SENDERID, PARTNERID_UNKNOWN },
				{ RECEIVERID, PARTNERID_UNKNOWN }, { AGREEMENTID, null },
				{ CREATED, null }, { LASTMODIFIED, null },
				{ CONTROLNUMBER, "0" }, { STATUS, STATUS_PROPOSED },
				{ EXPORTSERVICE, null }, { INITSERVICE, null },
				{ DATASCHEMA, null }, { DATASTATUS, DATASTATUS_IMMUTABLE },
				{ TPADATA, IDataFactory.create() }, { VERSION, TNBuild.getVersion() },
				{ DESCRIPTION, null }, { SENDERNAME, null },
				{ RECEIVERNAME, null }, { SENDERCORPNAME, null },
				{ RECEIVERCORPNAME, null }, { SENDERORGUNITNAME, null },
				{ RECEIVERORGUNITNAME, null }, { VALIDATIONSERVICE, null } };
	}

	/**
	 * Creates a record with every slot at its TPASchema() default, e.g. controlNumber "0" and
	 * status "proposed".
	 */
	public TPA() {
		super( TPASchema() );
	}

	/**
	 * Lets a subclass add its own rows; they are merged with the base rows so the base slots keep
	 * the indices assigned below.
	 */
	protected TPA( Object[][] subSchema ) {
		super( merge(TPASchema(),subSchema) );
	}

	/**
	 * Factory returning a new TPA with default values, typed as plain IData.
	 */
	public static IData create() {
		return new TPA(); 
	}
	
	/**
	 * Each getter casts the slot value to its declared type; a slot holding another type fails
	 * with ClassCastException.
	 */
	public String getTPAID() {
		return (String) get( TPAID_IDX ); 
	}
	public String getSenderID() { 
		return (String) get( SENDERID_IDX ); 
	}
	public String getReceiverID() { 
		return (String) get( RECEIVERID_IDX ); 
	}
	public String getAgreementID() { 
		return (String) get( AGREEMENTID_IDX ); 
	}
	public String getCreated() { 
		return (String) get( CREATED_IDX ); 
	}
	public String getLastModified() { 
		return (String) get( LASTMODIFIED_IDX ); 
	}
	public String getControlNumber() { 
		return (String) get( CONTROLNUMBER_IDX ); 
	}
	public String getStatus() { 
		return (String) get( STATUS_IDX ); 
	}
	public String getExportService() { 
		return (String) get( EXPORTSERVICE_IDX ); 
	}
	public String getInitService() { 
		return (String) get( INITSERVICE_IDX ); 
	}
	public String getDataSchema() { 
		return (String) get( DATASCHEMA_IDX ); 
	}
	public String getDataStatus() { 
		return (String) get( DATASTATUS_IDX ); 
	}
	/**
	 * Returns the nested document itself, so changes made to it go straight into this record.
	 */
	public IData getTPAData() { 
		return (IData) get( TPADATA_IDX ); 
	}
	public String getVersion() { 
		return (String) get( VERSION_IDX );
	}
	public String getDescription() { 
		return (String) get( DESCRIPTION_IDX ); 
	}
	public String getSenderDisplayName() {
		return (String) get( SENDERNAME_IDX ); 
	}
	public String getReceiverDisplayName() { 
		return (String) get( RECEIVERNAME_IDX ); 
	}
	public String getSenderCorpName() { 
		return (String) get( SENDERCORPNAME_IDX ); 
	}
	public String getReceiverCorpName() { 
		return (String) get( RECEIVERCORPNAME_IDX ); 
	}
	public String getSenderOrgUnitName() { 
		return (String) get( SENDERORGUNITNAME_IDX ); 
	}
	public String getReceiverOrgUnitName() { 
		return (String) get( RECEIVERORGUNITNAME_IDX ); 
	}

	public String getValidationService() { 
		return (String) get( VALIDATIONSERVICE );
	}

	/**
	 * Parses the control number, returning -1 when it is null or not an integer; e.g. "0" gives 0
	 * and "12a" gives -1.
	 */
	public int getControlNumberInt() {
		int num = -1;
		try {
			num = Integer.parseInt( getControlNumber() );
		} catch ( Exception e ) {
			num = -1;
		}
		return num;
	}

	/**
	 * Setters store the value as given, with no check of type, range or allowed status value.
	 */
	public void setTPAID( String value ) { set( TPAID_IDX, value ); }
	public void setSenderID( String value ) { set( SENDERID_IDX, value ); }
	public void setReceiverID( String value ) { set( RECEIVERID_IDX, value ); }
	public void setAgreementID( String value ) { set( AGREEMENTID_IDX, value ); }
	public void setCreated( String value ) { set( CREATED_IDX, value ); }
	public void setLastModified( String value ) { set( LASTMODIFIED_IDX, value ); }
	public void setControlNumber( String value ) { set( CONTROLNUMBER_IDX, value ); }
	public void setStatus( String value ) { set( STATUS_IDX, value ); }
	public void setExportService( String value ) { set( EXPORTSERVICE_IDX, value ); }
	public void setInitService( String value ) { set( INITSERVICE_IDX, value ); }
	public void setDataSchema( String value ) { set( DATASCHEMA_IDX, value ); }
	public void setDataStatus( String value ) { set( DATASTATUS_IDX, value ); }
	public void setTPAData( IData value ) { set( TPADATA_IDX, value ); }
	public void setVersion( String value ) { set( VERSION_IDX, value ); }
	public void setDescription( String value ) { set( DESCRIPTION_IDX, value ); }
	public void setSenderDisplayName( String value ) { set( SENDERNAME_IDX, value ); }
	public void setReceiverDisplayName( String value ) { set( RECEIVERNAME_IDX, value ); }
	public void setSenderCorpName( String value ) { set( SENDERCORPNAME_IDX, value ); }
	public void setReceiverCorpName( String value ) { set( RECEIVERCORPNAME_IDX, value ); }
	public void setSenderOrgUnitName( String value ) { set( SENDERORGUNITNAME_IDX, value ); }
	public void setReceiverOrgUnitName( String value ) { set( RECEIVERORGUNITNAME_IDX, value ); }
	public void setValidationService( String value ) { set( VALIDATIONSERVICE , value ); }
	
	
	/**
	 * Looks up the partner profile and copies its display name into the sender name. A null ID, a
	 * failed lookup or a missing profile leaves the current name in place.
	 */
	public void setSenderDisplayNameFromID( String partnerId ) {
		if( partnerId == null ) return;
		ProfileSummary sum = null;
		try {
			sum = ProfileStore.getProfileSummary( partnerId );
		} catch (ProfileStoreException e1) {sum = null;}
		if (sum != null) setSenderDisplayName( sum.getDisplayName() );
	}

	/**
	 * Same lookup as setSenderDisplayNameFromID, applied to the receiver display name.
	 */
	public void setReceiverDisplayNameFromID( String partnerId ) {
		if( partnerId == null ) return;
		ProfileSummary sum = null;
		try {
			sum = ProfileStore.getProfileSummary( partnerId );
		} catch (ProfileStoreException e2) {sum = null;}
		if (sum != null) setReceiverDisplayName( sum.getDisplayName() );
	}

	/**
	 * Single-line debug text listing the main fields between <<< and >>>; null fields appear as
	 * "null".
	 */
	public String toString() {
		final StringBuffer sb = new StringBuffer();
		sb.append( "<<<TPA" );
		sb.append( " ID = " ).append( getTPAID() );
		sb.append( ", " );
		sb.append( "Sender ID = " ).append( getSenderID() );
		sb.append( ", " );
		sb.append( "Receiver ID = " ).append( getReceiverID() );
		sb.append( ", " );
		sb.append( "Agreement ID = " ).append( getAgreementID() );
		sb.append( ", " );
		sb.append( "Created Time = " ).append( getCreated() );
		sb.append( ", " );
		sb.append( "Last Modified Time = " ).append( getLastModified() );
		sb.append( ", " );
		sb.append( "Control Number = " ).append( getControlNumber() );
		sb.append( ", " );
		sb.append( "Status = " ).append( getStatus() );
		sb.append( ", " );
		sb.append( "Export Service = " ).append( getExportService() );
		sb.append( ", " );
		sb.append( "Initialization Service = " ).append( getInitService() );
		sb.append( ", " );
		sb.append( "Schema = " ).append( getDataSchema() );
		sb.append( ", " );
		sb.append( "Status = " ).append( getDataStatus() );
		sb.append( ", " );
		sb.append( "TPA Data = " ).append( getTPAData() );
		sb.append( ", " );
		sb.append( "Version = " ).append( getVersion() );
		sb.append( ", " );
		sb.append( "Description = " ).append( getDescription() );
		sb.append( ", " );
		sb.append( "ValidationService = " ).append( getValidationService() );
		sb.append( ">>>" );

		return sb.toString();
	}

	/**
	 * Multi-line text for the log. It starts with a header holding the current date, the time and
	 * the invoking user's name. Then comes one indented line per field, with two tabs and four
	 * spaces before each label.
	 */
	public String toMwSString(){
		Date currentDate 	= new Date();
		StringBuffer buff 	= new StringBuffer ( SystemLog2.clientFormat(2, 5004 , 
								simpleDateFormat.format(currentDate),simpleTimeFormat.format(currentDate), InvokeState.getCurrentUser().getName() ) + newline );
				
		buff.append( newline +"\t\t"+ alignmentString + SystemLog2.clientFormat(2, 5005 , getSenderDisplayName()));
		buff.append( newline +"\t\t"+ alignmentString + SystemLog2.clientFormat(2, 5006 , getReceiverDisplayName()));
		buff.append( newline +"\t\t"+ alignmentString + SystemLog2.clientFormat(2, 5007 , getAgreementID()));
		buff.append( newline + "\t\t" + alignmentString + SystemLog2.clientFormat(2, 5015 , getControlNumber()));
		buff.append( newline + "\t\t" + alignmentString + SystemLog2.clientFormat(2, 5016 , getDataStatus()));
		buff.append( newline + "\t\t" + alignmentString + SystemLog2.clientFormat(2, 5017 , getExportService()));
		buff.append( newline + "\t\t" + alignmentString + SystemLog2.clientFormat(2, 5018 , getInitService()));
		
		buff.append( newline + "\t\t" + alignmentString + SystemLog2.clientFormat(2, 5019 , getDataSchema()));
		
		buff.append( newline + "\t\t" + alignmentString + SystemLog2.clientFormat(2, 5020 , getDescription()));
		buff.append( newline + "\t\t" + alignmentString + SystemLog2.clientFormat(2, 5039 , getValidationService()));
		
		// The nested tpaData dump is added only when the document exists; it is rendered from
		// level 0 by pipelineDataToString.
		if( getTPAData() != null) {
			buff.append( newline + "\t\t" + alignmentString + SystemLog2.clientFormat(2, 5035 , pipelineDataToString ( getTPAData(), 0) ) );
		}
		
		return buff.toString();
	}
	
	/**
	 * Renders an IData as "key : value" lines, recursing into nested documents with level + 1.
	 * Returns null when data is null.
	 */
	public String pipelineDataToString( IData data, int level) {
		String newline         = System.getProperty("line.separator");
	    IData pipelineData     = data;
	    String pipelineDataStr = null;
	    if( pipelineData != null ) {
	        StringBuffer buff = new StringBuffer();
		    IDataCursor cur = pipelineData.getCursor();
		    while( cur.next() ) {
		    	String key = cur.getKey();
		    	Object obj = cur.getValue();
		    	String value = null;
		    	// Only String and IData values are rendered; any other value type, such as an
		    	// array, is written as the text "null".
		    	if( obj instanceof IData ) {
		    		value = pipelineDataToString ( (IData)obj, level + 1 );
		    	} else if ( obj instanceof String ) {
		    		value = (String)cur.getValue();
		    	} else {
		    		value = "null";
		    	}
		    	buff.append(newline);
		    	// Indentation is level + 1 tabs plus four more; e.g. level 0 gives five tabs, and
		    	// a nested document at level 1 gives six. Each entry is preceded and followed by a
		    	// newline, so entries end up separated by blank lines.
		    	for( int k = 0; k < ( level + 1) ; k++ ) {
		    		buff.append("\t");
		    	}
		    	buff.append("\t\t\t\t" + key + " : "+ value + newline);
		    	
		    }
		    pipelineDataStr = buff.toString();
		    // The cursor is released only after the loop finishes; an exception inside the loop
		    // skips this call.
		    cur.destroy();
	     }
	     return pipelineDataStr;
	}

	/**
	 * Copies the fields into a new default TPA. Fields with a null value are skipped, so the clone
	 * keeps the schema default there; e.g. a null status in the source becomes "proposed" in the
	 * clone.
	 */
	public Object clone() {
		TPA clone = new TPA();
		
		clone.set( TPAID_IDX, new String( (String)get( TPAID_IDX ) ) );
		clone.set( SENDERID_IDX, (String)get( SENDERID_IDX ) );
		clone.set( RECEIVERID_IDX, (String)get( RECEIVERID_IDX ) );
		clone.set( AGREEMENTID_IDX, (String)get( AGREEMENTID_IDX ) );
		clone.set( CREATED_IDX, (String)get( CREATED_IDX ) );
		clone.set( LASTMODIFIED_IDX, (String)get( LASTMODIFIED_IDX ) );
		String value = null;
		value = (String)get( CONTROLNUMBER_IDX );
		if( value != null ) clone.set( CONTROLNUMBER_IDX, value );
		value = (String)get( STATUS_IDX );
		if( value != null ) clone.set( STATUS_IDX, value );
		value = (String)get( EXPORTSERVICE_IDX );
		if( value != null ) clone.set( EXPORTSERVICE_IDX, value );
		value = (String)get( INITSERVICE_IDX );
		if( value != null ) clone.set( INITSERVICE_IDX, value );
		value = (String)get( DATASCHEMA_IDX );
		if( value != null ) clone.set( DATASCHEMA_IDX, value );
		value = (String)get( DATASTATUS_IDX );
		if( value != null ) clone.set( DATASTATUS_IDX, value );
		// The nested document is deep-cloned so that edits to the clone's tpaData leave the
		// original untouched. The checked IOException is rethrown wrapped in an unchecked
		// exception because clone() cannot declare it.
		try {
			clone.set( TPADATA_IDX, IDataUtil.deepClone( (IData)get( TPADATA_IDX ) ) );
		} catch (IOException e) {
			throw new UndeclaredThrowableException(e);
		}
		value = (String)get( VERSION_IDX );
		if( value != null ) clone.set( VERSION_IDX, value );
		value = (String)get( DESCRIPTION_IDX );
		if( value != null ) clone.set( DESCRIPTION_IDX, value );
		value = (String)get( VALIDATIONSERVICE_IDX );
		if( value != null ) clone.set( VALIDATIONSERVICE_IDX, value );
		return clone;
	}
	/**
	 * Package-private reset that writes null into the listed slots.
	 */
	void setNull() {
		Object value = null;
		set( TPAID_IDX, value );
		set( SENDERID_IDX, value );
		set( RECEIVERID_IDX, value );
		set( AGREEMENTID_IDX, value );
		set( CREATED_IDX, value );
		set( LASTMODIFIED_IDX, value );
		set( CONTROLNUMBER_IDX, value );
		set( STATUS_IDX, value );
		set( EXPORTSERVICE_IDX, value );
		set( INITSERVICE_IDX, value );
		set( DATASCHEMA_IDX, value );
		set( DATASTATUS_IDX, value );
		set( TPADATA_IDX, value );
		set( VERSION_IDX, value );
		set( DESCRIPTION_IDX, value );
		set( SENDERNAME_IDX, value );
		set( RECEIVERNAME_IDX, value );
		set( VALIDATIONSERVICE_IDX, value );
	}
	
	/**
	 * Builds and writes the activity log entry for an update from oldTPA to newTPA. Any exception
	 * is caught and discarded, so a logging failure does not reach the caller and may leave the
	 * entry unwritten.
	 */
	public static final void logTPAUpdate( TPA oldTPA ,TPA newTPA ) {
		
		try{
			 String newline = System.getProperty("line.separator");
			 // Refreshes oldTPA's sender and receiver display names from the profile store, so
			 // this call changes oldTPA; the header then shows the names stored for those partner
			 // IDs.
			 oldTPA.setSenderDisplayNameFromID( oldTPA.getSenderID());
			 oldTPA.setReceiverDisplayNameFromID( oldTPA.getReceiverID());
			 String briefMsg = SystemLog2.clientFormat(2, 5003);
			 Date currentDate = new Date();
			 StringBuffer fullMessage  	= new StringBuffer( SystemLog2.clientFormat(2, 5010 ,
					 simpleDateFormat.format(currentDate),simpleTimeFormat.format(currentDate), InvokeState.getCurrentUser().getName())) ;	
			 fullMessage.append( newline );
			 				
			 fullMessage.append(newline+ alignmentString + SystemLog2.clientFormat(2, 5005 , oldTPA.getSenderDisplayName()));
			 fullMessage.append( newline+ alignmentString + SystemLog2.clientFormat(2, 5006 , oldTPA.getReceiverDisplayName()));
			 fullMessage.append( newline+ alignmentString + SystemLog2.clientFormat(2, 5007 , oldTPA.getAgreementID()) );
			 fullMessage.append( newline );
			 // Each buffer starts with its heading. The check near the end tells whether anything
			 // was added by comparing the buffer to that heading.
			 StringBuffer valueChangedBuff   =	new StringBuffer( SystemLog2.clientFormat(2, 5027) );
			 StringBuffer valueAddedBuff   =	new StringBuffer( newline + SystemLog2.clientFormat(2, 5028) );
			 StringBuffer valueDeletedBuff   =	new StringBuffer( newline + SystemLog2.clientFormat(2, 5029) );
			 
			 // Walks the new record's keys and looks each one up in the old record; keys present
			 // only in the old record are not reported at this level.
			 IDataCursor oldTPACursor = oldTPA.getCursor(); 
			 IDataCursor newTPACursor = newTPA.getCursor();
		
			 // The first key is handled here because the while loop below starts with next() and
			 // would otherwise skip it.
			 if(newTPACursor.first()) {
				 String key = newTPACursor.getKey() ;
				 Object newValue = newTPACursor.getValue();
				 // first(key) moves the old cursor to the matching key. A missing key gives null,
				 // so a field present only in the new record reads as changed from null.
				 Object oldValue =  oldTPACursor.first(key) ? oldTPACursor.getValue() : null ;
				 // tpaData is compared separately further down. lastModified and the two display
				 // names are left out of the comparison.
				 if(!( TPA.TPADATA.equals(key) || 
					
						TPA.LASTMODIFIED.equals(key) 	||
						TPA.SENDERNAME.equals(key) 		||
						TPA.RECEIVERNAME.equals(key) )){
					 	
						if(isTPAAttributeChanged(oldValue,newValue)){
							valueChangedBuff.append( newline + SystemLog2.clientFormat(2, 5011 , key , oldValue , newValue ) ) ; 
						}
				 }						 
				 
	    	 }
			 
			 while(newTPACursor.next()) {
				 String key = newTPACursor.getKey() ;
				 Object newValue = newTPACursor.getValue();
				 Object oldValue =  oldTPACursor.first(key) ? oldTPACursor.getValue() : null ;
				 // TPA data changes are reported separately below
				 if(!( TPA.TPADATA.equals(key) || 
					
						TPA.LASTMODIFIED.equals(key) 	||
						TPA.SENDERNAME.equals(key) 		||
						TPA.RECEIVERNAME.equals(key) )){
						 	
							if(isTPAAttributeChanged(oldValue,newValue)){
								valueChangedBuff.append( newline + SystemLog2.clientFormat(2, 5011 , key , oldValue , newValue ) ) ; 
							}
					 }						 
					 
				 }
			 // Appends the nested document differences to the same three buffers.
			 IData oldTPAData = oldTPA.getTPAData();
			 IData newTPAData = newTPA.getTPAData();
			 getMessageForTPADataUpdate(oldTPAData, newTPAData,valueChangedBuff,valueAddedBuff,valueDeletedBuff);
			 
			 // A section is appended only if its buffer grew past its heading. The added and
			 // deleted headings begin with a newline, so that newline is part of the comparison.
			 if( !(SystemLog2.clientFormat(2, 5027 )).equals(valueChangedBuff.toString()))
				 fullMessage.append(newline+ valueChangedBuff);
			 if( !( (newline + SystemLog2.clientFormat(2, 5028 ) )).equals(valueAddedBuff.toString()))
				 fullMessage.append(newline+valueAddedBuff);
			 if( !( (newline + SystemLog2.clientFormat(2, 5029 ) )).equals(valueDeletedBuff.toString()))
				 fullMessage.append(newline +valueDeletedBuff);
			 
			 //If the full message is larger than the column length then write multiple records in the activities tab.
			 int activityFullMessageColSize = SQLLimits.getLimit("ActivityLog.FullMessage");
			 // fullMessage is dropped once its text is taken, so only the string copy is used from
			 // here on.
			 String fullMessageString = fullMessage.toString();
			 fullMessage = null;
			 
			 // Text longer than the column limit is logged as several entries; otherwise a single
			 // entry holds it all.
			 if(fullMessageString.length() > activityFullMessageColSize ){
				 
				 
				 String tempString = "";
				 int count = 0;
				 
				 while(fullMessageString.length() > activityFullMessageColSize ){									 
					 
					 // Takes the limit minus 90 characters, leaving room for the labels added
					 // around each chunk. With a limit of 1000, the first 910 characters are
					 // taken; if the last newline among them is at 880, the chunk is 880
					 // characters long and the rest starts with that newline.
					 tempString = fullMessageString.substring(0,activityFullMessageColSize - 90);
					 //get the last newline and cut after that newline as the last newline will/should not be a part of the activities.
					 int cutIndex = tempString.lastIndexOf(newline);
					 // When the only newline is the leading one, the chunk is cut at the length
					 // limit instead so that the remaining text always shrinks.
					 if( cutIndex == 0 )
						 cutIndex = tempString.length();
					 tempString = tempString.substring(0,cutIndex);
					 // The cut starts where the chunk ends, so the next chunk begins with the
					 // newline kept off the chunk, if any, and no text is lost or repeated.
					 fullMessageString = fullMessageString.substring(tempString.length() , fullMessageString.length());
					 // The first chunk gets only the trailing continuation label; later chunks
					 // also get the leading label from clientFormat(2, 5025).
					 if( count == 0)
						 tempString += newline + SystemLog2.clientFormat(2, 5026);
					 else	
						 tempString = SystemLog2.clientFormat(2, 5025) + tempString + newline + SystemLog2.clientFormat(2, 5026);
					 
					 // Every chunk is logged with the same brief message, so all parts of one
					 // update share a heading.
					 ActivityLogEntry entry = new ActivityLogEntry(2, "TPA Usage and Settings", briefMsg, tempString);
					 SystemLog2.dbLog(entry);
					 count++;
					 // Pauses 10 ms after each chunk is inserted; an interruption is printed and
					 // the loop goes on.
					 try{
						 Thread.sleep(10);
					 } catch(InterruptedException e){e.printStackTrace();}
					
				
				 }
				 // The remainder, now within the limit, is logged with the leading label and no
				 // trailing continuation label.
				 tempString = SystemLog2.clientFormat(2, 5025) + newline + fullMessageString;
				 ActivityLogEntry entry = new ActivityLogEntry(2,"TPA Usage and Settings", briefMsg, tempString);
				 SystemLog2.dbLog(entry);		
				 
			 }
			 else{
				 ActivityLogEntry entry = new ActivityLogEntry(2, "TPA Usage and Settings", briefMsg, fullMessageString);
				 SystemLog2.dbLog(entry);
				 
				 
			 }
		 }catch(Exception e){
			 
		 }
		
		}
	/**
	 * Compares the top-level entries of two tpaData documents. Nested documents go to
	 * getMessageForISMemDataUpdate, and other values are compared with isTPAAttributeChanged.
	 * Exceptions are swallowed, which ends the comparison early, and no caller sees an error.
	 */
	private static void getMessageForTPADataUpdate( IData oldTPAData ,IData newTPAData, StringBuffer valueChangedBuff,StringBuffer valueAddedBuff,StringBuffer valueDeletedBuff ) {
		
		try{
			 String newline = System.getProperty("line.separator");
			 
			 IDataCursor oldCursor = oldTPAData.getCursor();	 
			 IDataCursor newCursor = newTPAData.getCursor();
			 // Records every key of the new document so that the second pass over the old document
			 // can find keys that were removed.
			 List<String> newCursorKeys = new ArrayList<String>();
			 
			 if(newCursor.first()) 
			 {
				 String key = newCursor.getKey() ;
				 newCursorKeys.add(key);
				 Object newValue = newCursor.getValue();
				 Object oldValue =  oldCursor.first(key) ? oldCursor.getValue() : null ;
				 // The type check is on the new value only; the old value at that key is passed on
				 // as a document as well.
				 if(newValue instanceof ISMemDataImpl)
				 {
					 getMessageForISMemDataUpdate(key,(ISMemDataImpl)oldValue ,(ISMemDataImpl)newValue,valueChangedBuff,valueAddedBuff,valueDeletedBuff);
				 }
				 else
				 {
					 
					 	// A scalar present only in the new document reads as changed from null and
					 	// goes to the changed buffer, not the added one.
					 	if(isTPAAttributeChanged( oldValue, newValue )){
					 		valueChangedBuff.append( newline + SystemLog2.clientFormat(2, 5011 , key , oldValue , newValue ) ) ; 
						}
				 }
			 }
			 
			 while(newCursor.next()){
				 
				 String key = newCursor.getKey() ;
				 newCursorKeys.add(key);
				 Object newValue = newCursor.getValue();
				 Object oldValue =  oldCursor.first(key) ? oldCursor.getValue() : null ;
				 if(newValue instanceof ISMemDataImpl)
				 {
					 getMessageForISMemDataUpdate(key,(ISMemDataImpl)oldValue ,(ISMemDataImpl)newValue,valueChangedBuff,valueAddedBuff,valueDeletedBuff);
					 
				 }
				 else 
				 {
					 	if(isTPAAttributeChanged( oldValue, newValue ))
					 	{
					 		valueChangedBuff.append( newline + SystemLog2.clientFormat(2, 5011 , key , oldValue , newValue ) ) ; 
					 	}
					 
				 }
				 
			 }
			// Deleted keys: only removed entries whose old value is a nested document are reported
			// here, with their full content. A removed scalar is not listed.
			if(oldCursor.first())   //For deleted key
			{
				String key = oldCursor.getKey();
				if(!newCursorKeys.contains(key))
				{
					Object oldValue = oldCursor.getValue();
					if(oldValue instanceof ISMemDataImpl)
					{
						valueDeletedBuff.append(newline + SystemLog2.clientFormat(2, 5013, key, getFormatedISMemData((ISMemDataImpl)oldValue,1)));
					}
				}
			}
			while(oldCursor.next())   
			{
				String key = oldCursor.getKey();
				if(!newCursorKeys.contains(key))
				{
					Object oldValue = oldCursor.getValue();
					if(oldValue instanceof ISMemDataImpl)
					{
						valueDeletedBuff.append(newline + SystemLog2.clientFormat(2, 5013, key, getFormatedISMemData((ISMemDataImpl)oldValue,1)));
					}
				}
			}
		}catch(Exception e){
			
		}
		
	}
	/**
	 * Recursively compares two nested documents, building dotted paths such as parent.child and
	 * parent.list[2]. A null old document means the whole new document was added, and a null new
	 * document means the whole old one was deleted.
	 */
	private static void getMessageForISMemDataUpdate(String parentKey, ISMemDataImpl oldMemData ,ISMemDataImpl newMemData ,StringBuffer valueChangedBuff,StringBuffer valueAddedBuff,StringBuffer valueDeletedBuff){
		 try{
		 // Nothing to report when neither side exists.
		 if(oldMemData == null &&  newMemData==null)
		 {
			 return;
		 }
		 String newline = System.getProperty("line.separator");
		 if(oldMemData == null)
		 {
			 valueAddedBuff.append(newline + SystemLog2.clientFormat(2, 5012, "'"+parentKey+"'", getFormatedISMemData(newMemData,1)));
			 return;			
		 }
		 if(newMemData == null)
		 {
			 valueDeletedBuff.append(newline + SystemLog2.clientFormat(2, 5013, parentKey, getFormatedISMemData(oldMemData,1)));
			 return;			
		 }
		 IDataCursor oldCursor = oldMemData.getCursor();	 
		 IDataCursor newCursor = newMemData.getCursor();
		 List<String> newMemDatakeyList = new ArrayList<String>();
		 
		// The first key is handled before the next() loop, which would otherwise skip it.
		if(newCursor.first()) 
		{
			String key = newCursor.getKey() ;
			newMemDatakeyList.add(key);  //for deleted key
			 Object newValue = newCursor.getValue();
			 Object oldValue =  oldCursor.first(key) ? oldCursor.getValue() : null ;
			 if(newValue instanceof ISMemDataImpl)
			{
				getMessageForISMemDataUpdate(parentKey+"."+key,(ISMemDataImpl)oldValue ,(ISMemDataImpl)newValue,valueChangedBuff,valueAddedBuff,valueDeletedBuff);
			}
			
			else 
				{
					if(isTPAAttributeChanged( oldValue, newValue )){
	
					 	valueChangedBuff.append(newline +parentKey + "." + SystemLog2.clientFormat(2, 5011 , key , oldValue , newValue ) ) ; 
						
					}
				}
			}
		
		while(newCursor.next()){
			String key = newCursor.getKey() ;
			Object newValue = newCursor.getValue();
			newMemDatakeyList.add(key);    //for deleted key
			Object oldValue =  oldCursor.first(key) ? oldCursor.getValue() : null ;
			// A nested document on the new side is compared against the old one when the old value
			// is also a document; otherwise it is treated as entirely new.
			if(newValue instanceof ISMemDataImpl)
				 {
					if(oldValue instanceof ISMemDataImpl)
					{
						getMessageForISMemDataUpdate(parentKey+"."+key,(ISMemDataImpl)oldValue ,(ISMemDataImpl)newValue,valueChangedBuff,valueAddedBuff,valueDeletedBuff);
					}
					else
					{
						getMessageForISMemDataUpdate(parentKey+"."+key,null ,(ISMemDataImpl)newValue,valueChangedBuff,valueAddedBuff,valueDeletedBuff);
					}
				}
			else if(newValue instanceof IData[])
			{
				// Document lists: report added or removed entries, or compare entry by entry
				IData[] newValueArray = (IData[])newValue;			
				IData[] oldValueArray = (IData[])oldValue;
				// A list with no old counterpart is reported as added in full. E.g. three new
				// entries produce the plural message 5024 with count 3 and path 'parent.key[]',
				// and continue moves on to the next key.
				if(oldValueArray == null){
					int noOfNewEnties = newValueArray.length;
					if(noOfNewEnties == 1){
						valueAddedBuff.append(newline + SystemLog2.clientFormat(2, 5023, noOfNewEnties ,"'"+ parentKey + "." + key + "[]'"));
					}else {
						valueAddedBuff.append(newline + SystemLog2.clientFormat(2, 5024, noOfNewEnties , "'"+ parentKey + "." + key + "[]'"));
					}
					continue;
				}
				// Lists of different length are reported only by the difference in entry count.
				// E.g. old length 2 and new length 3 produce the singular added message 5023 with
				// count 1, and no entry is compared.
				if(newValueArray.length > oldValueArray.length)
				{
					int noOfNewEnties = newValueArray.length - oldValueArray.length;
					if(noOfNewEnties == 1){
						valueAddedBuff.append(newline + SystemLog2.clientFormat(2, 5023, noOfNewEnties ,"'"+ parentKey + "." + key + "[]'"));
					}else {
						valueAddedBuff.append(newline + SystemLog2.clientFormat(2, 5024, noOfNewEnties , "'"+ parentKey + "." + key + "[]'"));
					}
				}
				else if(newValueArray.length < oldValueArray.length)
				{
					int noOfNewEnties = oldValueArray.length - newValueArray.length;
					if(noOfNewEnties == 1){
						valueDeletedBuff.append(newline + SystemLog2.clientFormat(2, 5021, noOfNewEnties ,"'"+  parentKey + "." + key + "[]'"));
					}else {
						valueDeletedBuff.append(newline + SystemLog2.clientFormat(2, 5022, noOfNewEnties , "'"+  parentKey + "." + key + "[]'"));
					}
				}
				else 
				{
					// Lists of equal length are compared entry by entry, with the index in the
					// path, e.g. parent.key[0].
					for(int i=0;i<newValueArray.length;i++)
					{
						 
						getMessageForISMemDataUpdate(parentKey+"."+key + "[" +i+ "]",(ISMemDataImpl)oldValueArray[i] ,(ISMemDataImpl)newValueArray[i],valueChangedBuff,valueAddedBuff,valueDeletedBuff);
					}
				}
				
			}
			else {
					if(isTPAAttributeChanged( oldValue, newValue )){

				 	valueChangedBuff.append(newline +parentKey + "." + SystemLog2.clientFormat(2, 5011 , key , oldValue , newValue ) ) ; 
					}
				}
			}
		// Second pass over the old document for keys missing from the new one. Removed lists are
		// reported by entry count and removed documents with their content.
		if(oldCursor.first()) //to find Deleted Key with old value
		{
			String key = oldCursor.getKey();
			if(!newMemDatakeyList.contains(key))
			{
				Object oldValue = oldCursor.getValue();
				if(oldValue instanceof IData[])
				{
					IData[] oldValueArray = (IData[])oldValue;
					int noOfOldEnties = oldValueArray.length;
					if(noOfOldEnties == 1){
						valueDeletedBuff.append(newline + SystemLog2.clientFormat(2, 5021, noOfOldEnties ,"'"+ parentKey + "." + key + "[]'"));
					}else {
						valueDeletedBuff.append(newline + SystemLog2.clientFormat(2, 5022, noOfOldEnties , "'"+ parentKey + "." + key + "[]'"));
					}
				}
				else if(oldValue instanceof ISMemDataImpl)
				{
					valueDeletedBuff.append(newline + parentKey + "."+ SystemLog2.clientFormat(2, 5013, key, getFormatedISMemData((ISMemDataImpl)oldValue,1)));
				}
			}
		}
		while(oldCursor.next())   
		{
			String key = oldCursor.getKey();
			if(!newMemDatakeyList.contains(key))
			{
				Object oldValue = oldCursor.getValue();
				if(oldValue instanceof IData[])
				{
					IData[] oldValueArray = (IData[])oldValue;
					int noOfOldEnties = oldValueArray.length;
					if(noOfOldEnties == 1){
						valueDeletedBuff.append(newline + SystemLog2.clientFormat(2, 5021, noOfOldEnties ,"'"+ parentKey + "." + key + "[]'"));
					}else {
						valueDeletedBuff.append(newline + SystemLog2.clientFormat(2, 5022, noOfOldEnties , "'"+ parentKey + "." + key + "[]'"));
					}
				}
				else if(oldValue instanceof ISMemDataImpl)
				{
					valueDeletedBuff.append(newline + parentKey + "."+ SystemLog2.clientFormat(2, 5013, key, getFormatedISMemData((ISMemDataImpl)oldValue,1)));
				}
			}
		}
		 }catch(Exception e){}
	}
	/**
	 * Formats a nested document as indented "key = value" lines, with level times four spaces
	 * before each key. E.g. at level 1, {a="1", b={c="2"}} gives a line "    a = 1", then "    b",
	 * then "        c = 2", each preceded by a newline. Returns null for a null document.
	 */
	private static String getFormatedISMemData(ISMemDataImpl data, int level) {
	    String newline = System.getProperty("line.separator");
	    if( data == null ) return null;
	    StringBuffer buff = new StringBuffer();
	    String tab = "";
	    IDataCursor cursor = null;
	    try{
		    cursor = data.getCursor();
		    for ( int i = 0; i < level; i++) {
		    	tab += alignmentString;
		    }
		    if (cursor.first()) {
		    	String key = cursor.getKey();
		    	Object value = cursor.getValue();
		    	if(value instanceof ISMemDataImpl){
		    		// A nested document puts its key on one line and its entries on the following
		    		// lines, one level deeper.
		    		buff.append(newline + tab + key + getFormatedISMemData((ISMemDataImpl)value,level + 1));
		    	}else{
		    		buff.append(newline + tab + key + " = " + value);
		    	}
		    }
		    while (cursor.next()) {
		    	String key = cursor.getKey();
		    	Object value = cursor.getValue();
		    	if(value instanceof ISMemDataImpl){
		    		buff.append(newline + tab + key + getFormatedISMemData((ISMemDataImpl)value,level + 1));
		    	}else{
		    		buff.append(newline + tab + key + " = " + value);
		    	}
		    }
	    }finally{
	    	// The cursor is released in finally, so it is freed even when formatting a value
	    	// throws.
	    	if(cursor != null ) cursor.destroy();
	    }
	    return buff.toString();	
	}
	/**
	 * Two nulls count as unchanged and one null against a value counts as changed. Otherwise
	 * equals decides, so two distinct String objects with the same text count as unchanged.
	 */
	private static boolean isTPAAttributeChanged(Object oldValue,Object newValue)
	{
		if ( oldValue == null && newValue==null) return false;
		if (oldValue == null || newValue == null) return true;
		if(!oldValue.equals(newValue)) return true;
		return false;
	}	
}
