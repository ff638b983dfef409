/*
 * Holds one business document as a fixed-slot record. Each row in the constructor's table is a
 * named field, and the private index constants address those rows through the inherited get and
 * set. Routing ids, status, content, custom attributes, an error set and document relationships
 * all live in those slots. The persist options are kept in plain Java fields outside the record.
 * Content is held either whole or as content parts; the document type assembles the parts into
 * bytes on first request, and the result is cached in the content slot.
 */
package com.wm.app.tn.doc;

import com.wm.app.tn.db.BizDocStore;
import com.wm.app.tn.db.Counter;
import com.wm.app.tn.err.ActivityLogEntry;
import com.wm.app.tn.err.SystemLog2;
import com.wm.app.tn.route.PreRoutingFlags;
import com.wm.app.tn.util.I18NUtil;
import com.wm.app.tn.util.TNBuild;
import com.wm.app.tn.util.TNFixedData;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
import com.wm.data.ValuesEmulator;
import com.wm.util.Strings;

import java.io.IOException;
import java.io.InputStream;
import java.sql.Timestamp;
import java.text.ParseException;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Vector;

public final class BizDocEnvelope extends TNFixedData 
{
	private Integer				persistSetting;
	/**
	 * Persist option read by addError to decide whether errors also go to the system log; it is
	 * kept outside the record, so it is not among the named fields.
	 */
	private String				persistOption;
	/**
	 * Defaults to true and is only read back through getInternalPersistOption here.
	 */
	private boolean				internalPersistOption = true;

	//the associations between field names and field IDs
	private static final int 	INTERNAL_ID_IDX			= 0;
	private static final int 	TYPE_IDX				= 1;
	private static final int 	TIME_IDX				= 2;
	private static final int 	MOD_IDX					= 3;
	private static final int 	SENDER_IDX				= 4;
	private static final int 	RECEIVER_IDX			= 5;
	private static final int 	DOC_ID_IDX				= 6;
	private static final int	GROUP_ID_IDX			= 7;
	private static final int	CONVERSATION_IDX		= 8;
	private static final int	SYS_STATUS_IDX			= 9;
	private static final int	USER_STATUS_IDX			= 10;
	private static final int	ATTRIBUTES_IDX			= 11;
	private static final int 	SIGNATURE_IDX			= 12;
	private static final int 	SIGNED_BODY_IDX			= 13;
	private static final int 	CONTENT_PARTS_IDX		= 14;
	private static final int 	CONTENT_IDX				= 15;
	private static final int 	PERSISTED_IDX			= 16;
	private static final int 	ERRORS_IDX			    = 17;
	private static final int 	RELATIONSHIPS_IDX		= 18;
	private static final int 	LARGEDOCUMENT_IDX		= 19;
	private static final int 	VERSION_IDX				= 20;
	private static final int 	RECEIVESVC_IDX			= 21;
	private static final int 	ORIG_SENDER_IDX			= 22;
	private static final int 	ORIG_RECEIVER_IDX		= 23;
	private static final int 	COMMENTS_IDX			= 24;
	private static final int 	MONITORING_ENABLED_IDX		= 25;
	private static final int 	MONITORING_DATAITEMS_IDX	= 26;
	private static final int 	MONITORING_ACTION_IDX		= 27;
	private static final int 	REPEAT_IDX				= 28;
	private static final int 	ROUTING_TYPE_IDX		= 29;
	private static final int 	DUPLICATE_IDX			= 30;

	//DO NOT FORGET TO CHANGE THE CONST IDX if you change this array
	protected BizDocEnvelope() 
	{
        // Each index constant must equal the position of its row here; DUPLICATE_IDX = 30
        // addresses the last of 31 rows. Both timestamps default to the creation time in
        // Timestamp.toString form, which getTimestamp later parses back with Timestamp.valueOf.
        // Flags such as Persisted?, LargeDocument? and Duplicate are stored as the strings "true"
        // or "false". Each envelope gets its own empty BizDocErrorSet.
        super(new Object[][]{
			{"InternalID", null},
			{"DocType", null},
			{"DocTimestamp", new Timestamp(System.currentTimeMillis()).toString()},			
			{"LastModified", new Timestamp(System.currentTimeMillis()).toString()},			
			{"SenderID", null},
			{"ReceiverID", null},
			{"DocumentID", null},
			{"GroupID", null},
			{"ConversationID", null},
			{"SystemStatus", "NEW"},
			{"UserStatus", null},
			{"Attributes", null},
			{"Signature", null},
			{"SignedBody", null},
			{"ContentParts", null},
			{"Content", null},
			{"Persisted?", "false"},
			{"Errors", new BizDocErrorSet()},
			{"Relationships", null},
			{"LargeDocument?", "false"},
			{"VERSION_NO", TNBuild.getVersion()},
			{"ReceiveSvc", null},
			{"OriginalSenderID", null},
			{"OriginalReceiverID", null},
			{"Comments", null},
			{"MonitoringEnabled", null},
			{"MonitoringDataItems", null},  //MonitoringDataItems - list of data-items that can be monitored
			{"SetMonitoringAction", null},  //Action taken when document meets monitor conditions. 
			{"RepeatNum", null},
			{"RoutingType", ""},		//type of routing  		
			{"Duplicate", "false"}		//is document a duplicate
        });    
    }
    
	public void setInternalId(String id) 
	{ 
		// A null id is ignored, leaving any earlier id in place.
		if(id == null)return;
		set(INTERNAL_ID_IDX, id); 
	}
   
	public void setDocType(BizDocType type) { set(TYPE_IDX, type); }
		
	/**
	 * Stored as a string; a null time throws NullPointerException from toString.
	 */
	public void setTimestamp(Timestamp time) { set(TIME_IDX, time.toString()); }
	
	public void setLastModifiedTime(Timestamp time) { set(MOD_IDX, time.toString()); }
	
	public void setSenderId(String id) 
	{ 
		// Null is ignored here, unlike setOriginalSenderId, which stores null and so can clear its
		// field.
		if(id == null)return;
		set(SENDER_IDX, id); 
	}

	public void setOriginalSenderId(String id)
	{ 
		set(ORIG_SENDER_IDX, id); 
	}

	public void setReceiverId(String id) 
	{ 
		// Same null rule as setSenderId: a null receiver keeps the current value.
		if(id == null)return; 
		set(RECEIVER_IDX, id); 
	}
	
	public void setOriginalReceiverId(String id) 
	{ 
		set(ORIG_RECEIVER_IDX, id); 
	}

	public void setDocumentId(String id) { set(DOC_ID_IDX, id); }	
	
	public void setGroupId(String id) { set(GROUP_ID_IDX, id); }
	
	public void setConversationId(String id) { set(CONVERSATION_IDX, id); }
	
	public void setSystemStatus(String stat) { set(SYS_STATUS_IDX, stat); }

	public void setUserStatus(String stat) { set(USER_STATUS_IDX, stat); }

	public void setComments(String comment) { set(COMMENTS_IDX, comment); }

	/**
	 * Stored as the string form of the flag, which isMonitored parses back.
	 */
	public void setMonitoring(boolean monitoring) { set(MONITORING_ENABLED_IDX, String.valueOf(monitoring)); }
	
	public void setMonitoringDataItems(Vector<HashMap<String,String>> monitoredDataItems) { set(MONITORING_DATAITEMS_IDX, monitoredDataItems); }

	public void setMonitoringAction(String action) { set(MONITORING_ACTION_IDX, action); }

	/**
	 * Autoboxed to Integer; getRepeatNum casts it back.
	 */
	public void setRepeatNum(int repeat) { set(REPEAT_IDX, repeat); }

	public void setRoutingType(String routingType) { set(ROUTING_TYPE_IDX,routingType); }

	/**
	 * Kept as a string; isDuplicate treats anything other than a case-insensitive "true" as false.
	 */
	public void setDuplicate(String duplicate) { set(DUPLICATE_IDX,duplicate); }

    /**
     * Signature and signed body are always set together, so the pair comes from one call.
     */
    public void setSigInfo(byte[] sig, byte[] signedBody) 
	{ 
		set(SIGNATURE_IDX, sig); 
		set(SIGNED_BODY_IDX, signedBody); 
	}

	/** 
	 * setContent - stores the assembled content of the document.
	 * For separate content parts, use addContentPart
	 */
	public void setContent(byte[] content) { set(CONTENT_IDX, content); }
	
	/*
	 * setContentBytes
	 *
	 * Lets the document type process the content before it is stored
	 * on this envelope
	 */
	public void setContentBytes(byte [] cont)
	{
		// The document type sees the bytes before they are stored, so a type must already be set;
		// a null type throws NullPointerException here.
		getDocType().setContentBytes(this,cont);
		setContent(cont);
	}

	public void setPersisted(boolean persx) { set(PERSISTED_IDX, String.valueOf(persx)); }
	
	public void setLargeDocument(boolean largeDocument) { set(LARGEDOCUMENT_IDX, String.valueOf(largeDocument)); }
    
	/**
	 * Casts the slot value to String, so it only suits string-typed slots.
	 */
	private String getString(int i) { return (String)get(i); }

	public String getInternalId() {return getString(INTERNAL_ID_IDX); }

	public BizDocType getDocType() {return (BizDocType)get(TYPE_IDX); }
	
	/**
	 * Parses the stored string, which works on the defaults because they were written with
	 * Timestamp.toString.
	 */
	public Timestamp getTimestamp() { return Timestamp.valueOf(getString(TIME_IDX)); }
	
	public Timestamp getLastModifiedTime() { return Timestamp.valueOf(getString(MOD_IDX)); }
		
    public String getSenderId() { return getString(SENDER_IDX); }
	
	public String getOriginalSenderId() { return getString(ORIG_SENDER_IDX); }
	
	public String getReceiverId() { return getString(RECEIVER_IDX); }

	public String getOriginalReceiverId() { return getString(ORIG_RECEIVER_IDX); }
	
	public String getDocumentId() { return getString(DOC_ID_IDX); }
	
	public String getGroupId() { return getString(GROUP_ID_IDX); }
	
	public String getConversationId() {	return getString(CONVERSATION_IDX);}
	
	public String getSystemStatus() {return getString(SYS_STATUS_IDX); }

	public String getUserStatus() {return getString(USER_STATUS_IDX); }

	public String getComments() {return getString(COMMENTS_IDX); }

	public Vector<HashMap<String,String>> getMonitoringDataItems() {return (Vector<HashMap<String,String>>)get(MONITORING_DATAITEMS_IDX); }

	public String getMonitoringAction() {return getString(MONITORING_ACTION_IDX); }

	/**
	 * Returns 0 both when the slot was never set and when it was set to 0.
	 */
	public int getRepeatNum() {Integer iValue = (Integer)get(REPEAT_IDX);  if( iValue != null) return iValue.intValue(); else return 0;}
	
	public String getRoutingType() {return getString(ROUTING_TYPE_IDX); }

	public boolean isDuplicate() {return Boolean.valueOf(getString(DUPLICATE_IDX)); }

    public byte[] getSignature() { return (byte[])get(SIGNATURE_IDX); }

    public byte[] getSignedBody() { return (byte[])get(SIGNED_BODY_IDX); }
	
    public byte[] getContentBytes() 
	{ 
		byte [] content = getContent();

		//no assembled content yet, build it from the parts
		if (content == null && getContentParts() != null) 
		{
			content=getDocType().getContentBytes(this);
			
			//store the content 
			setContent(content);
		}

		return content;
	}
    
    public Object getDeliveryContent() throws IOException
    {
		//the document type decides how to produce the delivery content
		return getDocType().getDeliveryContent(this);
	}

	public byte[] getContent() { return (byte[])get(CONTENT_IDX); }

	/**
	 * Boolean.parseBoolean on the stored string, so a null slot reads as false.
	 */
	public boolean isPersisted() { return Boolean.parseBoolean(getString(PERSISTED_IDX)); }
	
	public boolean isLargeDocument() { return Boolean.parseBoolean(getString(LARGEDOCUMENT_IDX)); }
   
    public boolean isMonitored() { return Boolean.parseBoolean(getString(MONITORING_ENABLED_IDX)); }
    
    public BizDocErrorSet getErrorSet() { return (BizDocErrorSet)get(ERRORS_IDX); }

	public void addError(ActivityLogEntry a) 
	{
		 //set the related doc
		 a.setRelatedDocId( getInternalId() );

		 getErrorSet().addError(a); 

		//store the error into the system log - if the document is persisted
		//and the activity log is asked to be persisted
		if(isPersisted() && PreRoutingFlags.isPersistActLog(getPersistOption()))
		{	
			SystemLog2.dbLog(a); 
		}
	}

	//***********************************************
	//Handle the positioning of floating data here...
	//***********************************************
	private IData p_getAttributes()
	{
		// All custom attributes share one IData in the Attributes slot, created lazily by the
		// setters.
		return (IData) get(ATTRIBUTES_IDX);
	}

	private String getString(String nm)
	{
		IData attrib = p_getAttributes();
		// Casts the value to String, so reading a list attribute through this path throws
		// ClassCastException.
		return attrib==null? null: (String)ValuesEmulator.get(attrib,nm);		 
	}

	public void setNumberValue(String name, double value)
	{
		// Numbers are stored as text; for example, 5 becomes "5.0", which getNumberValue parses
		// back.
		setStringValue(name,Double.toString(value));
	}

	public void setDateValue(String name, Timestamp value)
	{
		setStringValue(name,value.toString());
	}

	public void setStringValue(String name, String value)
	{
		IData attrib = p_getAttributes();

		if(attrib == null)
		{
			// Created on first write, so envelopes without attributes keep a null slot and the
			// attribute getters return null.
			attrib = IDataFactory.create(7);			
			set(ATTRIBUTES_IDX,attrib);
		}

		ValuesEmulator.put(attrib,name,value);
	}

	public Timestamp getDateValue(String id)
	{
		String s = getStringValue(id);
		// Expects the Timestamp.toString form written by setDateValue; a string in another format
		// makes valueOf throw IllegalArgumentException.
		return s==null ? null : Timestamp.valueOf(s);
		
	}

	public double getNumberValue(String id) throws ParseException
	{
		String s = getStringValue(id);
		// An absent attribute yields NaN rather than an exception; only a present but unparsable
		// value raises ParseException.
		return s==null ? Double.NaN : I18NUtil.parseDouble(s);
	}

	public String getStringValue(String id)
	{
		return getString(id);
	}

	public void setNumberListValue(String name, Double[] value)
	{
		// List setters put the array itself under the name in the same container as scalar values.
		// A name therefore holds either a scalar or a list, and a later write of either kind
		// replaces the earlier one.
		IData attrib = p_getAttributes();

		if(attrib == null)
		{
			attrib = IDataFactory.create(7);			
			set(ATTRIBUTES_IDX,attrib);
		}

		ValuesEmulator.put(attrib,name,value);
	}

	public void setDateListValue(String name, Timestamp[] value)
	{
		IData attrib = p_getAttributes();

		if(attrib == null)
		{
			attrib = IDataFactory.create(7);			
			set(ATTRIBUTES_IDX,attrib);
		}

		ValuesEmulator.put(attrib,name,value);
	}

	public void setStringListValue(String name, String[] value)
	{
		IData attrib = p_getAttributes();
	
		if(attrib == null)
		{
			attrib = IDataFactory.create(7);			
			set(ATTRIBUTES_IDX,attrib);
		}

		ValuesEmulator.put(attrib,name,value);
	}

	public Timestamp[] getDateListValue(String id)
	{
		IData attrib = p_getAttributes();

		// Casts to the array type, so a name written with a different type throws
		// ClassCastException.
		return attrib==null ? null : (Timestamp[]) ValuesEmulator.get(attrib,id);
	}

	public Double[] getNumberListValue(String id)
	{
		IData attrib = p_getAttributes();

		return attrib==null ? null : (Double[]) ValuesEmulator.get(attrib,id);
	}

	public String[] getStringListValue(String id)
	{
		IData attrib = p_getAttributes();

		return attrib==null ? null : (String[]) ValuesEmulator.get(attrib,id);
	}

	public Enumeration getAttributeNames()
	{
		IData attribs = p_getAttributes();

		// Null when no attribute was ever set, rather than an empty enumeration.
		return attribs==null? null: ValuesEmulator.keys(attribs);
	}

	public IData getAttributes()
	{
		IData attribs = p_getAttributes();

		//Clone the values so no tampering
		return attribs==null? null: IDataUtil.clone(attribs);	
	}

	public BizDocRelationship[] getRelationships()
	{
		return (BizDocRelationship[])get(RELATIONSHIPS_IDX);
	}

	public void setRelationships(BizDocRelationship[] rel)
	{
		set(RELATIONSHIPS_IDX,rel);
	}

    public void setErrorSet(BizDocErrorSet set) 
    {
		set(ERRORS_IDX, set);
	}

	public void addRelationship(String from, String to, String rel)
	{
		BizDocRelationship this_rel = new BizDocRelationship(from, to, rel);
		BizDocRelationship [] r_data = getRelationships();
		// Appends through a copied array one element longer and stores that array back; an array
		// returned earlier by getRelationships is left unchanged.
		r_data = BizDocRelationship.addRelationship(r_data,this_rel);
		setRelationships(r_data);
	}

	public int getMaxPartIndex() 
	{
		// Starts at -1, so an envelope with no parts gives 0 as the next index. With parts at
		// indexes 0 and 3 the result is 3, so the next appended part gets 4.
		int max = -1;
		BizDocContentPart ary[] = getContentParts();
		if (ary != null) 
		{	      
			for (int i = 0; i < ary.length; i++) 
			{
				int cidx = ary[i].getPartIndex();
				max = cidx > max ? cidx : max;
			}
		}
		return max;
	}
		
	public BizDocContentPart[] getContentParts()
	{
		// The slot is read as Object[] and converted by arrayCast rather than cast directly to the
		// part array type.
		Object[] ary=(Object[]) get(CONTENT_PARTS_IDX);
		return BizDocContentPart.arrayCast(ary);
	}

	public void setContentParts(BizDocContentPart[] parts)
	{
		set(CONTENT_PARTS_IDX,parts);
	}

	public BizDocContentPart getContentPart(String partName)
	{
		BizDocContentPart[] parts = getContentParts();
		if (parts != null)
		{	
			for (int i = 0; i < parts.length; i++) 
			{	
				// Returns the first part whose name matches; every stored part needs a non-null
				// name, or equals throws.
				if (parts[i].getPartName().equals(partName) )
				{
					return parts[i];
				}
			}
		}
		return null;
	}

	// in memory add
	public BizDocContentPart addContentPart(String partName, String mimeType, byte[] bytes, int partIndex) 
	{		
		// The length is taken from the bytes, or 0 for null; no storage type or reference is set.
		return addContentPart(partName, mimeType, bytes, partIndex, bytes==null? 0: bytes.length, null,null);				
	}

	public BizDocContentPart addContentPart(String partName, String mimeType, int partIndex, int partLength, String storageType, Object storageRef) 
	{		
		return addContentPart(partName, mimeType, null, partIndex, partLength, storageType,storageRef);				
	}

	private BizDocContentPart addContentPart(String partName, String mimeType, byte[] bytes, int partIndex, int partLength, String storageType, Object storageRef) 
	{
		if (partIndex < 0) 
		{
			// A negative index means append after the highest existing index, as computed by
			// getMaxPartIndex.
			partIndex = getMaxPartIndex() + 1;
		}
		
		BizDocContentPart chk = new BizDocContentPart(partName, mimeType, bytes, partIndex, partLength, storageType,storageRef);
		
		// The large-document flag is only raised here, never cleared.
		if(!isLargeDocument() && (chk.isLargePart()))
		{
			setLargeDocument(true);			
		}

		//get the old array.  Note: can turn out to be null
		BizDocContentPart old_ary[] = getContentParts();

		//add new part.  if old is null, still will work
		BizDocContentPart new_ary[] = BizDocContentPart.addContentPart(old_ary,chk);
		
		// set the new array
		setContentParts(new_ary);

		return chk;
	}

    public BizDocContentPart addLargeContentPart(String partName, String mimeType, int partIndex, InputStream contentStream, int contentLength) throws Exception
    {
		BizDocContentPart part=null;
			
		try
		{
			// If creating the part or inserting it into the store fails, the error is logged
			// against this document and rethrown, and no part is added to the envelope.
			part = BizDocContentPart.createLargeContentPart(partName,mimeType,partIndex,contentStream,contentLength);
			
			//only if the document is persisted, insert the content part immediately
			if (isPersisted())
			{
				// Persisted envelopes get the part written to the store at once; unpersisted ones
				// only hold it in memory.
				BizDocStore.insertContentPart(getInternalId(), part);
			}
		}
		catch(Exception e)
	    {
			String brief=SystemLog2.serverFormat(1,1018,partName,getInternalId(),e.getLocalizedMessage()); 
			String full=SystemLog2.serverFormat(1,1019,SystemLog2.getStackTrace(e));			
			ActivityLogEntry err =ActivityLogEntry.createError("Saving",brief,full);
								
			//logs the error to the database if the document and its activity log are persisted
			addError(err); 

			//rethrow the exception
			throw e;
		}

		// Reached only after creation and any store insert succeeded.
		if (!isLargeDocument())
		{
			if(part.isLargePart())
			{
				setLargeDocument(true);
			}
		}

		setContentParts(BizDocContentPart.addContentPart(getContentParts(),part));
			
		return part;
	}


	
	public int replaceContentPart(String partName, BizDocContentPart revisedPart) 
	{
		BizDocContentPart[] parts = getContentParts();
		
		if (parts == null) 
		{
			// nothing to do
			return 0;
		}
				
		// Every part with the given name is replaced, not just the first, and the count reports
		// how many. For example, parts named A, B, A with partName A give 2. With no match, an
		// equal copy of the array is stored.
		BizDocContentPart[] newParts = new BizDocContentPart[parts.length];
		int updateCount = 0;
			
		for (int i=0; i < parts.length; i++)
		{
			if (parts[i].getPartName().equals(partName))
			{
				newParts[i] = revisedPart;
				updateCount++;
			}
			else
			{
				newParts[i] = parts[i];
			}
		}
		
		setContentParts(newParts);
		return updateCount;		
	}

	//changes the internal id of the BizDocEnvelope. 
	//this change affects all references to the internal 
	//id
	public void replaceInternalId(String newId)
	{
		//does nothing on a persisted envelope
		if ( isPersisted() )return;

		String id = null;
		// The old id is captured before it is overwritten, so errors and relationships that
		// referenced it can still be found.
		String docId = getInternalId();
		//set the new id
		setInternalId(newId);

		BizDocErrorSet errors = getErrorSet();

		//now update all errors
		IDataCursor cur = errors.getCursor();

		//only go through the errors IF there are items there
		if(cur.hasMoreData())
		{

			// Entries are copied key by key into a fresh set that replaces the old one; an empty
			// error set is left untouched.
			BizDocErrorSet newerrors = new BizDocErrorSet();
			String key = null;
			//now loop through errors and update the related doc id
			while(cur.next())
			{
				key = cur.getKey();

				ActivityLogEntry[] errs = errors.getErrors(key);
			 
				if(errs == null)continue;

				for(int i=0;i<errs.length;i++)
				{
					id = errs[i].getRelatedDocId();
	
					// Entries with no related id, or with one naming another document, keep their
					// value.
					if(Strings.isEmpty(id) || !id.equals(docId))continue;

					//looks like everything was a match
					errs[i].setRelatedDocId(newId);
				}

				//make the new key with all the modifications
				ValuesEmulator.put(newerrors,key,errs);
			}	

			cur.destroy();

			//set the new error set
			setErrorSet(newerrors);
		}

		BizDocRelationship [] rel = getRelationships();
	
		//get back the relationships, process each one
		if(rel != null && rel.length > 0)	
		{
			//for each relationship see if it matches
			for(int i=0;i<rel.length;i++)
			{
				// The to field is checked only when from did not match the old id.
				id = rel[i].getFrom();
					
				if( ! Strings.isEmpty(id) && id.equals(docId))
				{
					//looks like everything was a match
					rel[i].setFrom(newId);					
				}
				else
				{
					id = rel[i].getTo();

					if( ! Strings.isEmpty(id) && id.equals(docId))
					{
						//looks like everything was a match
						rel[i].setTo(newId);					
					}	
				}
			}

			// The same array is stored back, since its relationship objects were already changed
			// in place.
			setRelationships(rel);
		}
	}

	public static IData create()
	{
		// Returns an envelope with only the constructor defaults: no internal id, document type or
		// sender.
		return new BizDocEnvelope();
	}
    
    public static BizDocEnvelope newEnvelope(BizDocType type)
    {
        BizDocEnvelope d = new BizDocEnvelope();
        
        d.setDocType(type);
		// Counter.next supplies the new internal id.
		d.setInternalId(Counter.next());

        //Setting dummy sender and receiver id's; they might be
        //overwritten with settings given during routing
        d.setSenderId("000000000000000000000000");
        d.setReceiverId("000000000000000000000000");

        d.setSystemStatus("NEW");
        d.setPersisted(false);
        
        return d;
    }
    
    public static BizDocEnvelope createReply(BizDocEnvelope doc)
    {
    	return createReply(doc, doc.getDocType());
    }
    
    //"replyType" may be the same as doc.getDocType()
    public static BizDocEnvelope createReply(BizDocEnvelope doc, BizDocType replyType)
    {
        // Sender and receiver are swapped so the reply is addressed back to the original sender.
        // Group and conversation ids are copied so the reply stays in the same exchange.
        BizDocEnvelope e = replyType.newEnvelope();
        e.setSenderId(doc.getReceiverId());
        e.setReceiverId(doc.getSenderId());

        e.setGroupId(doc.getGroupId());
        e.setConversationId(doc.getConversationId());
        
        return e;
    }    

	public void setPersistOption(String po) { persistOption = po; }
	/**
	 * Never returns null, so addError can pass the value straight to PreRoutingFlags.
	 */
	public String getPersistOption() { return (persistOption == null) ? "" : persistOption; }

	public void setInternalPersistOption(boolean flag) { internalPersistOption = flag; }
	public boolean getInternalPersistOption() { return(internalPersistOption); }

	public void setReceiveSvc(String svc) { set(RECEIVESVC_IDX,svc); }
	/**
	 * Index 21 is RECEIVESVC_IDX.
	 */
	public String getReceiveSvc() { return (String)get(21); }

  public static void main(String [] args)
  {
		// Round-trips string, number and date lists through the attribute setters and getters and
		// prints what comes back. The number list includes a null element so its round trip is
		// printed too.
		BizDocEnvelope doc = new BizDocEnvelope();
		
		String [] strlist = {"1","2","3"};
		doc.setStringListValue("Test",strlist);
		String [] strlist2 = doc.getStringListValue("Test");

		if(strlist2 == null)
		{
			System.out.println("*** StringList is null");
		}
		else
		{
			System.out.println("*** Printing String[] value");
			for(int i=0;i<strlist2.length;i++)
			{
				System.out.println(strlist2[i]);
			}
		}

		Double [] numlist = new Double[3];
		numlist[0] = new Double(11.0);
		numlist[1] = null;
		numlist[2] = new Double(33.0);
    
		doc.setNumberListValue("NumListValue",numlist);
		Double [] numlist2 = doc.getNumberListValue("NumListValue");

		if(numlist2 == null)
		{
			System.out.println("*** NumberList is null");
		}
		else
		{
			System.out.println("*** Printing NumberList[] value");
			for(int i=0;i<numlist2.length;i++)
			{
				System.out.println(numlist2[i]);
			}
		}


		long time = System.currentTimeMillis();
		Timestamp [] timelist = { 
			new Timestamp(time - 3000),
			new Timestamp(time - 2000),
			new Timestamp(time - 1000)
			};

		doc.setDateListValue("DateListValue",timelist);
		Timestamp [] timelist2 = doc.getDateListValue("DateListValue");

		if(timelist2 == null)
		{
			System.out.println("*** DateList is null");
		}
		else
		{
			System.out.println("*** Printing DateList[] value");
			for(int i=0;i<timelist2.length;i++)
			{
				System.out.println(timelist2[i]);
			}
		}
	}
}
