package com.wm.app.tn.route;

import com.wm.app.b2b.server.InvokeState;
import com.wm.app.b2b.server.User;
import com.wm.app.tn.db.BizDocAttributeStore;
import com.wm.app.tn.db.BizDocTypeStore;
import com.wm.app.tn.db.Counter;
import com.wm.app.tn.doc.BizDocAttribute;
import com.wm.app.tn.doc.BizDocAttributeTransform;
import com.wm.app.tn.doc.BizDocEnvelope;
import com.wm.app.tn.err.ActivityLogEntry;
import com.wm.app.tn.err.SystemLog2;
import com.wm.app.tn.profile.LookupStore;
import com.wm.app.tn.profile.ProfileStore;
import com.wm.app.tn.profile.ProfileSummary;
import com.wm.app.tn.util.I18NUtil;
import com.wm.app.tn.util.TNFixedData;
import com.wm.app.tn.util.text.Normalizer;
import com.wm.app.tn.util.text.NormalizerFactory;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.MBoolean;

import java.sql.Timestamp;
import java.text.ParseException;
import java.util.Hashtable;

public class RoutingRule extends TNFixedData
{

	public final static String MUST = "yes";
	public final static String MUST_NOT = "no";
	public final static String DONT_CARE = "don't care";
	public final static String DEFAULT_RESPONSE_TYPE = "text/plain";
	public final static int FIXED_DISPLAY_LENGTH = 150;

	private final static int RULENAME_IDX = 0;
	private final static int RULEDESC_IDX = 1;
	private final static int DISABLED_IDX = 2;
	private final static int SENDERID_IDX = 3;
	private final static int RECEIVERID_IDX = 4;
	private final static int DOCTYPEID_IDX = 5;
	private final static int USERSTATUS_IDX = 6;
	private final static int HASERRORS_IDX = 7;
	private final static int FLAGS_IDX = 8;
	private final static int ALERTID_IDX = 9;
	private final static int ALERTTYPE_IDX = 10;
	private final static int ALERTTYPESUBJ_IDX = 11;
	private final static int ALERTMSG_IDX = 12;
	private final static int RESPONSEMSG_IDX = 13;
	private final static int INTENDEDUSERSTAT_IDX = 14;
	private final static int SVCNAME_IDX = 15;
	private final static int SVCINPUT_IDX = 16;
	private final static int SVCASYNC_IDX = 17;
	private final static int SENDTO_IDX = 18;
	private final static int LASTMODIFIED_IDX = 19;
	private final static int ATTRIBCONDS_IDX = 20;
	private final static int DELIVERYQUE_IDX = 21;

	private final static int RULEID_IDX = 22;

	// Help in maintaining history
	private final static int LASTCHANGEID_IDX = 23;
	private final static int LASTUSER_IDX = 24;
	private final static int LASTSESSION_IDX = 25;	
	
	// Holds the index of this rule
	private final static int RULEINDEX_IDX = 26;	
	// Groups and their names
	private final static int SENDERGRP_IDX = 27;
	private final static int RECEIVERGRP_IDX = 28;
	private final static int SENDERNAME_IDX = 29;
	private final static int RECEIVERNAME_IDX = 30;
	private final static int DOCTYPENAME_IDX = 31;
	private final static int SENDERGRPNAME_IDX = 32;
	private final static int RECEIVERGRPNAME_IDX = 33;
	private final static int TOMWSSTRING_IDX = 34;

	public RoutingRule()
  { 
	  // Each row is {key, default} and its position must equal the matching *_IDX constant; adding
	  // or moving a row shifts every index after it. RuleID and LastChangeID each take a fresh
	  // value from Counter.next() for every new rule.
	  super(new Object[][] 
  	{ { "RuleName", null },
  	{ "RuleDescription", null },
  	{ "Disabled?", "false" },
  	{ "SenderID", null },
  	{ "ReceiverID", null },
  	{ "DocTypeID", null },
  	{ "UserStatus", null },
  	{ "HasErrors", DONT_CARE },
  	{ "PreRoutingFlags", new PreRoutingFlags( DONT_CARE, DONT_CARE, DONT_CARE, DONT_CARE, DONT_CARE ) },
  	{ "AlertID", null },
  	{ "AlertType", null }, 
  	{ "AlertSubject", null }, 
  	{ "AlertMessage", null },
  	{ "ResponseMessage", null },
  	{ "IntendedUserStatus", null },
  	{ "ServiceName", null },
  	{ "ServiceInput", null },
  	{ "ServiceAsync?", new MBoolean( false ) },
  	{ "SendTo", null },
  	{ "LastModified", null },  
  	{ "AttributeConditions", null },
  	{ "DeliveryQueue", null },	
		// unique rule id
		{ "RuleID" , Counter.next() },

		// Help in maintaining history
		{ "LastChangeID" , Counter.next() },
		{ "LastChangeUser" , null },
		{ "LastChangeSession" , null },
		
		// Rule Index
		{ "RuleIndex" , 0 },
		
		// Groups and their names
		{ "SenderGroup" , null },
		{ "ReceiverGroup" , null },
		{ "SenderDisplayName" , null },
		{ "ReceiverDisplayName" , null },
		{ "DocTypeName" , null },
		{ "SenderGroupName" , null },
		{ "ReceiverGroupName" , null },
		// Holds the entire rule as a string
		{ "ToMwSString" , null }
	
	} ); // end new Object

	// Set default values for prerouting flags
	PreRoutingFlags p = getPreRoutingFlags();
	p.setValidate( DONT_CARE );
	p.setVerify( DONT_CARE );
	p.setPersist( DONT_CARE );
	p.setUniqueOption( DONT_CARE );
	p.setPersistOption( DONT_CARE );
	
	} // end-constructor

	public void setID( String n )
	{
		set( RULEID_IDX, n );
	}

	public String getID()
	{
		return (String) get( RULEID_IDX );
	}


	public void setName( String n )
	{
		set( RULENAME_IDX, n );
	}

	public String getName()
	{
		return (String) get( RULENAME_IDX );
	}

	public void setDescription( String d )
	{
		set( RULEDESC_IDX, d );
	}

	public String getDescription()
	{
		return (String) get( RULEDESC_IDX );
	}

	/**
	 * Sets whether this rule is disabled or not in the rules table.
	 * @param b boolean representing the disabled status of this rule-- true if rule is 
	 * disabled, false if rule is enabled. 
	 */
	public void setDisabled( boolean b )
	{
		set( DISABLED_IDX, (b) ? "true" : "false" );
	}
	
	public boolean isDisabled() 
	{
		// Any stored value other than "true" (any case), null included, reads as not disabled.
		return Boolean.valueOf( (String) get( DISABLED_IDX ) ).booleanValue();
	}

	public void setLastModifiedTime(Timestamp t) {
		// A null timestamp is ignored and the old value stays. The value is kept in
		// Timestamp.toString() form so Timestamp.valueOf can parse it back.
		if (t!=null)
			set(LASTMODIFIED_IDX, t.toString() );
	}

	public Timestamp getLastModifiedTime() {
		String s = (String) get(LASTMODIFIED_IDX);
		return (s==null) ? null : Timestamp.valueOf(s);
	}


	/**
	 * Sets the rule index. This index can be used to maintain the order 
	 * of this rule in the table
	 * @param i the index that will be assigned to a rule.
	 */
	public void setIndex(int i)
	{
		set(RULEINDEX_IDX, new Integer(i));
	}

	/**
	 * Gets the rule index. This index can be used to maintain the order 
	 * of this rule in the table
	 * @return the rule index 
	 */
	public int getIndex()
	{
		// Unboxing fails with NullPointerException if a null was stored here; the constructor sets
		// 0.
		return ((int)((Integer) get(RULEINDEX_IDX)));		
	}
	/**
	 * Sets the list of sender Profile IDs that may send this message.
	 * @param sndId an array of profile IDs, or null to denote "any"
	 */
	public void setSender( String[] sndId )
	{
		set( SENDERID_IDX, sndId );
	}

	public void setReceiver( String[] rcvId )
	{
		set( RECEIVERID_IDX, rcvId );
	}

	/**
	 * Sets the list of sender Group IDs that may send this message. 
	 * @param sndGrps an array of group IDs, or null to denote "any" 
	 */
	public void setSenderGroups( String[] sndGrps )
	{
		set( SENDERGRP_IDX, sndGrps );
	}

	public void setReceiverGroups( String[] rcvGrps )
	{
		set( RECEIVERGRP_IDX, rcvGrps );
	}
	
	public void setMessageType( String[] typeId )
	{
		set( DOCTYPEID_IDX, typeId );
	}

	public void setUserStatus(String[] stat) {
		set(USERSTATUS_IDX, stat);
	}

	public void containsErrors(String s)
	{
		set( HASERRORS_IDX, s );
	}

	/**
	 * Sets the list of Sender Display Names that may send this message
	 * @param sndName an array of display names or null to denote "any"
	 */
	
	
	public void setSenderDisplayName( String[] sndName )
	{
		set( SENDERNAME_IDX, sndName );
	}

	public void setReceiverDisplayName( String[] rcvName )
	{
		set( RECEIVERNAME_IDX, rcvName );
	}
	public void setMessageTypeName( String[] typeName )
	{
		set( DOCTYPENAME_IDX, typeName );
	}
	/**
	 *  Sets the list of Sender Group Names that may send this message
	 * @param sndGrpName an array of group names or null to denote "any"
	 */
	
	public void setSenderGroupsDisplayName( String[] sndGrpName )
	{
		set( SENDERGRPNAME_IDX, sndGrpName );
	}
	public void setReceiverGroupsDisplayName( String[] rcvGrpName )
	{
		set( RECEIVERGRPNAME_IDX, rcvGrpName );
	}
	
	public void setToMwSString ( String toMwSString )
	{
		set( TOMWSSTRING_IDX, toMwSString );
	}
	/**
	 * Gets the list of sender profile IDs that may send this message.
	 * @return an array of sender IDs, or null if any sender is allowed
	 */
	public String[] getSender()
	{
		return (String[]) get( SENDERID_IDX );
	}

	public String[] getReceiver()
	{
		return (String[]) get( RECEIVERID_IDX );
	}

	/**
	 * Gets the list of sender group Ids that may send this message.
	 * @return an array of sender group IDs, or null if any sender is allowed
	 */
	public String[] getSenderGroups()
	{
		return (String[]) get( SENDERGRP_IDX );
	}

	public String[] getReceiverGroups()
	{
		// A value in this slot that is not a String[] is reported as null instead of throwing
		// ClassCastException.
		try{
		return (String[]) get( RECEIVERGRP_IDX );
		}catch(ClassCastException e){
		return null;	
		}
	}

	public String[] getMessageType()
	{
		return (String[]) get( DOCTYPEID_IDX );
	}

	public String[] getUserStatus() {
		return (String[]) get(USERSTATUS_IDX);
	}
	
	public String containsErrors()
	{	
		return RoutingConstants.getUnique( (String) get( HASERRORS_IDX ) );
	}

	/**
	 * Gets the list of Sender Display Names that may send this message.
	 * @return an array of sender name strings or null if any sender names allowed
	 */
	public String[] getSenderDisplayName()
	{
		return (String[]) get( SENDERNAME_IDX );
	}

	public String[] getReceiverDisplayName()
	{
		return (String[]) get( RECEIVERNAME_IDX );
	}

	public String[] getMessageTypeName()
	{
		return (String[]) get( DOCTYPENAME_IDX );
	}

	/**
	 * Gets the list of Sender Group Names that may send this message.
	 * @return an array of sender Group name strings or null if any sender name allowed
	 */
	public String[] getSenderGroupsDisplayName()
	{
		return (String[]) get( SENDERGRPNAME_IDX );
	}

	public String[] getReceiverGroupsDisplayName()
	{
		try{
		return (String[]) get( RECEIVERGRPNAME_IDX );
		} catch( ClassCastException e){
			return null;	
		}
	}

	public String getToMwSString()
	{
		return (String) get( TOMWSSTRING_IDX );
	}

	/**
	 * Sets the Attributes and the conditions for this attribute and the values for which these 
	 * conditions are to be applied.
	 * @param attr A Biz doc attributes that will be used
	 * @param cond a string array of size 3
	 * Index 0 = attribute Id
	 * Index 1 = condition for attribute eval
	 * index 2- value for this attribute
	 */
	public void setAttribConditions( BizDocAttribute[] attr, String[][] cond ) throws NumberFormatException,
	IllegalArgumentException {

		if ( (attr == null) && (cond == null) )
		{
			// Remove attribs
			set( ATTRIBCONDS_IDX, null );
			return;
		}

		// The case where both are null was handled above; if only one is null or empty the call
		// does nothing and the stored conditions stay as they were. cond is indexed by position in
		// step with attr, so attr needs at least cond.length entries.
		if(attr == null || attr.length == 0 || cond == null || cond.length == 0 )
			return;

		String tempVal = null;
		String[][] normalizedCond = new String[cond.length][];
		// create a new normalizer
		Normalizer norm = NormalizerFactory.getInstance(2);

		// Each row is expected to be [attribute id, condition, value]. Only the value is
		// normalized and checked; the id and condition are copied as given.
		for(int i=0; i < cond.length; i++)
		{
			// first normalize the condition value
			tempVal = norm.normalize(cond[i][2]);

			// be sure to format this correctly -- if numeric attribute
			if( attr[i].isNumeric() && tempVal != null && !I18NUtil.isEqual(tempVal, "") )
			{
				// Make sure that the value entered is really a number
				try 
				{
					tempVal = I18NUtil.formatNumber( I18NUtil.parseDouble(tempVal) );
				}
				catch ( ParseException pe )
				{
					throw new NumberFormatException( SystemLog2.clientFormat(1, 4012) );
				}
			}
			else if ( attr[i].isDate() && tempVal != null && !I18NUtil.isEqual(tempVal, "") )
			{
				// If this is a date, check to be sure that you can really 
				// apply this to a date
				BizDocAttributeTransform	bdat = new BizDocAttributeTransform( 
					attr[i], 20, tempVal );

				// A date value must be accepted by the attribute's date transform. If applyDate
				// returns null an IllegalArgumentException is thrown and the earlier conditions
				// are not stored either.
				if ( bdat.applyDate( new String[] { tempVal } ) == null )
					throw new IllegalArgumentException( SystemLog2.clientFormat(1, 4013) );
			}

			normalizedCond[i] = new String[] { cond[i][0], cond[i][1], tempVal };
		}
		set( ATTRIBCONDS_IDX, normalizedCond );
	}

	/**
	 * Stores the array as given, with no normalizing or checks, unlike the overload above.
	 */
	public void setAttribConditions( String [][] cond )
	{
		set( ATTRIBCONDS_IDX, cond );
	}

	public String[][] getAttribConditions()
	{
		return (String[][]) get( ATTRIBCONDS_IDX );
	}

	private BizDocAttribute getAttrib( String id, Hashtable atts )
	{
		if ( atts == null )
			return BizDocAttributeStore.get( id );
		else
			return (BizDocAttribute) atts.get( id );
	}

	/**
	 * A condition whose attribute id cannot be found is skipped, so it counts as a match. Any
	 * exception thrown while checking makes the whole rule fail to match, not throw.
	 */
	private boolean checkAttribConditions( BizDocEnvelope env, Hashtable atts )
	{
		try
		{
			String[][] cond = getAttribConditions();
			BizDocAttribute a = null;
			String anm = null;
			if (cond != null)
			{
				for(int i=0; i<cond.length; i++)
				{
					a = getAttrib( cond[i][0], atts );
					if ( a == null ) // not-populated, can't find attribute
						; // have no attrib
					else
					{
						anm = a.getName();
						if(!BizDocAttribute.checkAttribCondition(a, env, cond[i][1], cond[i][2]))
						{
							// log as failure
							SystemLog2.log( 8, 5, 4081,
								new String[] { getName(), anm, cond[i][1], cond[i][2] } );
							return false; 
						}
						// Only passes are logged here, and only when not caching; a failure is
						// always logged above and ends the loop.
						if ( atts == null ) // not-caching -- log
							SystemLog2.log( 8, 5, 4080,
								new String[] { getName(), anm, cond[i][1], cond[i][2] } );
					}
				}
			}

			return true;
		}
		catch (Exception e)
		{
			return false;
		}
  	}

	public boolean matches(String me, BizDocEnvelope d)
	{
		return matches( me, d, null );
	}

	/**
	 * Checks are done in a fixed order (errors, sender, receiver, document type, user status,
	 * attribute conditions) and the first failure returns false. A null atts map means no caching:
	 * each check is logged, and attributes are read from BizDocAttributeStore instead of the map.
	 */
	public boolean matches(String me, BizDocEnvelope d, Hashtable atts)
	{
		// allow "don't care" setting on errors

		String e_flg = containsErrors();
		boolean doesHaveErrs = d.getErrorSet().hasErrors();
		boolean shouldHaveErrs = MUST.equals( e_flg );
		// With "don't care" the expected value is copied from the document, so the comparison
		// below can never fail for that setting.
		if ( DONT_CARE.equals( e_flg ) )
			shouldHaveErrs = doesHaveErrs;
		if ( shouldHaveErrs != doesHaveErrs )
		{
			// Per-check logging is done only when atts is null; callers that pass a map get no
			// match or mismatch log entries.
			if ( atts == null ) // not-caching -- log
				SystemLog2.log( 8, 5, 4032,
					new String[] { getName(), "Errors" } );
			return false;
		}
		else
			if ( atts == null ) // not-caching -- log
				SystemLog2.log( 8, 5, 4016,
					new String[] { getName(), "Errors" } );

		String[] senders = getSender();
		String[] senderGrps = getSenderGroups();
		// Senders and sender groups are combined with OR: a document passes if its sender is
		// listed by id or belongs to a listed group. When neither list is non-empty the sender is
		// not checked at all.
		boolean matchSenders = ( senders != null && senders.length > 0 ) ? true : false;
		boolean matchSenderGrps = ( senderGrps != null && senderGrps.length > 0 ) ? true : false;
		// if there is no senders and no senderGrps 
		// no specifies at all means don't care
		if( !matchSenders && !matchSenderGrps )
			;
		else if ( matchSenders && !matchSenderGrps ){
			if ( !in( me, d.getSenderId(), senders ) )
			{
				if ( atts == null ) // not-caching -- log
					SystemLog2.log( 8, 5, 4032,
						new String[] { getName(), "SenderID" } );
				return false;
			}
		}
		else if ( !matchSenders && matchSenderGrps ){
			if ( !inGroup( d.getSenderId(), senderGrps ) )
			{
				if ( atts == null ) // not-caching -- log
					SystemLog2.log( 8, 5, 4032,
						new String[] { getName(), "SenderID" } );
				return false;
			}
		}
		else if ( matchSenders && matchSenderGrps ){
			if ( !( in( me, d.getSenderId(), senders ) || 
			inGroup( d.getSenderId(), senderGrps ) ) )
			{
				if ( atts == null ) // not-caching -- log
					SystemLog2.log( 8, 5, 4032,
						new String[] { getName(), "SenderID" } );
				return false;
			}
		}

		String[] receivers = getReceiver();
		String[] receiverGrps = getReceiverGroups();
		
		boolean matchReceivers = ( receivers != null && receivers.length > 0 ) ? true : false;
		boolean matchReceiverGrps = ( receiverGrps != null && receiverGrps.length > 0 ) ? true : false;
		
		if( !matchReceivers && !matchReceiverGrps )
		{
			// no specifies at all means don't care
		}	
		else if ( matchReceivers && !matchReceiverGrps )
		{
			if ( !in( me, d.getReceiverId(), receivers ) )
			{
				if ( atts == null ) 
					SystemLog2.log( 8, 5, 4032,
						new String[] { getName(), "ReceiverID" } );
				return false;
			}
		}
		else if ( !matchReceivers && matchReceiverGrps )
		{
			if ( !inGroup( d.getReceiverId(), receiverGrps ) )
			{
				if ( atts == null ) 
					SystemLog2.log( 8, 5, 4032,
						new String[] { getName(), "ReceiverID" } );
				return false;
			} 
		}
		else if ( matchReceivers && matchReceiverGrps )
		{
			if (!( in( me, d.getReceiverId(), receivers ) || 
				inGroup( d.getReceiverId(), receiverGrps ) ) )
			{
				if ( atts == null ) 
					SystemLog2.log( 8, 5, 4032,
						new String[] { getName(), "ReceiverID" } );
				return false;
			}
		}
		
		if ( atts == null ) // not-caching -- log
			SystemLog2.log( 8, 5, 4016,
				new String[] { getName(), "ReceiverID" } );

		// A null "me" is passed so the own-profile id gets no special meaning for document types
		// and user statuses.
		if(!in( null, d.getDocType().getId(), getMessageType()))
		{
			if ( atts == null ) // not-caching -- log
				SystemLog2.log( 8, 5, 4032,
					new String[] { getName(), "TypeID" } );
			return false;
		}
		else
			if ( atts == null ) // not-caching -- log
				SystemLog2.log( 8, 5, 4016,
					new String[] { getName(), "TypeID" } );

		if(!in( null, d.getUserStatus(), getUserStatus())) 
		{
			if ( atts == null ) // not-caching -- log
				SystemLog2.log( 8, 5, 4032,
					new String[] { getName(), "UserStatus" } );
			return false;
		}
		else
			if ( atts == null ) // not-caching -- log
				SystemLog2.log( 8, 5, 4016,
					new String[] { getName(), "UserStatus" } );

		// For attributes -- check conditions
		return checkAttribConditions( d, atts );

	}

	private boolean in(String me, String tgt, String[] ary)
	{
		// A null or empty list means "don't care" and matches every target, which is how unset
		// sender, receiver, type and status lists let everything through.
		if(ary==null || ary.length < 1) // don't care
		{
			return true;
		}

		for(int i=0; i<ary.length; i++) 
		{
			String guess = ary[i];
			// this id stands for the own profile
			if( me != null && guess.equals("000000000000000000000127") )
				guess = me;
			if(guess.equals(tgt)) 
			{
				return true;
			}
		}
		return false;
	}

	/**
	 * inGroup checks to see if the passed Trading Partner is a member of
	 * one of the passed in Groups
	 * @return true if this TP is a member of any of the groups, if the Group
	 *         is in the ID/Group mapping, false otherwise
	 */
	private boolean inGroup(String pID, String[] ruleGroups) 
	{
		if(ruleGroups == null || ruleGroups.length < 1) 
			return true; // don't care
		
		ProfileSummary psumm = null;
		// Get the profile summary
		//
		try
		{
			psumm = ProfileStore.getProfileSummary(pID);
		}
		catch (Exception e)
		{
			// log a warning and return false for this TP
			SystemLog2.logWarning( 5, 4156, pID );
			SystemLog2.logWarning( e );
			return false;
		}
		if (psumm == null) return false; // no profile for this TP: as for one it can't get
		String[] pGroups = psumm.getProfileGroups(); // groups this TP is in
		// A profile with no groups can never match a non-empty rule group list.
		if((pGroups == null) || (pGroups.length == 0))
		{
			// the passed Profile Id is in no groups, more importantly, not in 
			// any of the rule groups
			return false;
		}
		for(int i = 0 ; i < ruleGroups.length ; i++)
		{
			for(int j = 0 ; j < pGroups.length ; j++)
			{
				if(pGroups[j].equals(ruleGroups[i]))
				{
					// we found a match, return true
					return true;
				}
			} // end of inner for
		} // end of outer for
		return false;
	}

	public void setVerify(String s) { 
		getPreRoutingFlags().setVerify(s);
	}

	public void setValidate(String s) { 
		getPreRoutingFlags().setValidate(s);
	}

	public void setPersist(String s) { 
		getPreRoutingFlags().setPersist(s);
	}

	public void setUniqueOption(String s) { 
		getPreRoutingFlags().setUniqueOption(s);
	}

	public void setPersistOption(String s) { 
		getPreRoutingFlags().setPersistOption(s);
	}

	public PreRoutingFlags getPreRoutingFlags() { 
		return (PreRoutingFlags) get(FLAGS_IDX);
	}

	public void setPreRoutingFlags(PreRoutingFlags flags) {
		set(FLAGS_IDX, flags);
	}

	public void setAlert(String p_id, String p_type, String subject, String msg) {
		set(ALERTID_IDX, p_id);
		set(ALERTTYPE_IDX, p_type);
		set(ALERTTYPESUBJ_IDX, subject);
		set(ALERTMSG_IDX, msg);
	}

	public void setResponseMessage(String msg) {
		setResponseMessage(DEFAULT_RESPONSE_TYPE, msg);
	}

	public void setResponseMessage(String type, String msg) {
		set(RESPONSEMSG_IDX, new String[] { type, msg });
	}

	public void setIntendedUserStatus(String stat) {
		set(INTENDEDUSERSTAT_IDX, stat);
	}

	/**
	 * A null type is stored as "sync".
	 */
	public void setService(String name, IData input, String type) {
		set(SVCNAME_IDX, name);
		set(SVCINPUT_IDX, input);
		set(SVCASYNC_IDX, (type==null) ? "sync" : type);
	}

	public void setSendTo(String proto) {
		set(SENDTO_IDX, proto);
	}

	public void setDeliveryQueue(String queue)
	{
		set( DELIVERYQUE_IDX, queue );
	}

	public String getAlertPartner() {
		return (String) get(ALERTID_IDX);
	}

	public String getAlertContactType() {
		return (String) get(ALERTTYPE_IDX);
	}

	public String getAlertSubject() {
		return (String) get(ALERTTYPESUBJ_IDX);
	}

	public String getAlertMessage() {
		return (String) get(ALERTMSG_IDX);
	}

	public String[] getResponseMessage() {
		return (String[]) get(RESPONSEMSG_IDX);
	}

	public String getIntendedUserStatus() {
		return (String) get(INTENDEDUSERSTAT_IDX);
	}

	public String getServiceName() {
		return (String) get(SVCNAME_IDX);
	}

	public IData getServiceInput() {
		return (IData) get(SVCINPUT_IDX);
	}

	public String getSendTo() {
		return (String) get(SENDTO_IDX);
	}

	public String getDeliveryQueue()
	{
		return (String) get( DELIVERYQUE_IDX );
	}

	public String getServiceInvokeType() {
		Object o = get(SVCASYNC_IDX);

		// Rules built by the constructor hold an MBoolean here, while setService stores a string.
		// The first read turns the MBoolean into "async" or "sync" and writes it back, so later
		// calls take the toString path.
		if (o instanceof MBoolean) {
			MBoolean b = (MBoolean)o;
			if (b.getValue()) {
				set(SVCASYNC_IDX, "async");
				return "async";
			}
			else {
				set(SVCASYNC_IDX, "sync");
				return "sync";
			}
		}
		else
			return o.toString();
	}

	public void setLastChangeID( String lastChangeID )
	{
		set( LASTCHANGEID_IDX, lastChangeID );
	}

	public String getLastChangeID()
	{
		return ( String ) get( LASTCHANGEID_IDX );
	}
	public void setLastChangeUser( String lastChangeUser )
	{
		set( LASTUSER_IDX, lastChangeUser );
	}

	public String getLastChangeUser()
	{
		return ( String ) get( LASTUSER_IDX );
	}
	public void setLastChangeSession( String lastChangeSession )
	{
		set( LASTSESSION_IDX, lastChangeSession );
	}

	public String getLastChangeSession()
	{
		return ( String ) get( LASTSESSION_IDX );
	}

	public static IData create() {
		return new RoutingRule();
	}

	public static RoutingRule get(IData d) {
		return (d instanceof RoutingRule) ? (RoutingRule)d : null;
	}
	
	
	@Override
	public String toString() 
	{
		
        // Calls loadDisplayNames first, so every call rewrites the display-name fields. The
        // finished text is also saved with setToMwSString, so calling toString changes this
        // object.
        String newline = System.getProperty("line.separator");
        StringBuffer sb = new StringBuffer();
        StringBuffer temp = new StringBuffer();
        
        loadDisplayNames( this );
        
        // Rule ID
        temp.append("    " + SystemLog2.clientFormat(5, 4172)+":");
        formatToString( temp,sb );
        sb.append(getID() + newline);
        
        // Rule name
        temp.append("    " + SystemLog2.clientFormat(5, 4173)+":");
        formatToString( temp,sb );
        sb.append(getName() + newline);
        
        // Description
        if (getDescription() != null && !getDescription().trim().equalsIgnoreCase("") ) {        	
        temp.append("    " + SystemLog2.clientFormat(5, 4174)+":");
        formatToString( temp,sb );
        sb.append(getDescription() + newline);
        }
        
        // isdisabled ?
        temp.append("    " + SystemLog2.clientFormat(5, 4175)+":");
        formatToString( temp,sb );
        // This clear does nothing, because formatToString already emptied temp.
        temp.delete( 0,temp.length());
        sb.append(isDisabled() + newline);        
        
        // MATCHING FIELDS ------------
        temp.append("\n    " +SystemLog2.clientFormat(5, 4176) +":");
        formatToString( temp,sb );
        sb.append(newline);
        // Senders list
        if ( getSenderDisplayName() == null && getSenderGroups() == null ) {        
        temp.append("                " + SystemLog2.clientFormat(5, 4177)+":");
        formatToString( temp,sb );
        sb.append(getString(new String[]{SystemLog2.clientFormat(5, 4208)}) + newline);
        } else {      
        if ( getSenderDisplayName() != null ) {	
        temp.append("                " + SystemLog2.clientFormat(5, 4177)+":");
        formatToString( temp,sb );
        sb.append(getString(getSenderDisplayName()) + newline);
        }
        
        // Sender groups list
        if ( getSenderGroups() != null ) {
        temp.append("                " + SystemLog2.clientFormat(5, 4178)+":");
        formatToString( temp,sb );
        sb.append(getString(getSenderGroupsDisplayName()) + newline);
        }
        }
        
        // Receivers list
        if ( getReceiverDisplayName() == null && getReceiverGroups() == null ) {
        temp.append("                " + SystemLog2.clientFormat(5, 4179)+":");
        formatToString( temp,sb );
        sb.append(getString(new String[]{SystemLog2.clientFormat(5, 4208)}) + newline);
        } else {        
        if ( getReceiverDisplayName() != null ) {
        temp.append("                " + SystemLog2.clientFormat(5, 4179)+":");
        formatToString( temp,sb );
        sb.append(getString(getReceiverDisplayName()) + newline);
        }
        // Receiver groups list
        if ( getReceiverGroups() != null ) {
        temp.append("                " + SystemLog2.clientFormat(5, 4180)+":");
        formatToString( temp,sb );
        sb.append(getString(getReceiverGroupsDisplayName()) + newline);
        }
        }
        
        //Document type
        if ( getMessageTypeName() != null ) {
        temp.append("                " + SystemLog2.clientFormat(5, 4181)+":");
        formatToString( temp,sb );
        sb.append(getString(getMessageTypeName()) + newline);
        }else{
        temp.append("                " + SystemLog2.clientFormat(5, 4181)+":");
        formatToString( temp,sb );
        sb.append(getString(new String[]{SystemLog2.clientFormat(5, 4208)}) + newline);
        }
        
        //Status of the doc
        if ( getUserStatus() != null ) {
    	  temp.append("                " + SystemLog2.clientFormat(5, 4182)+":");
          formatToString( temp,sb );
          sb.append(getString(getUserStatus()) + newline);
        }
        
        if ( containsErrors() != null ){
          if (containsErrors().equalsIgnoreCase("yes")){
              temp.append("                " + SystemLog2.clientFormat(5, 4183)+":");
              formatToString( temp,sb );
              sb.append(SystemLog2.clientFormat(5, 4279) + newline);
          }else if (containsErrors().equalsIgnoreCase("no")){
              temp.append("                " + SystemLog2.clientFormat(5, 4183)+":");
              formatToString( temp,sb );
              sb.append(SystemLog2.clientFormat(5, 4278) + newline);
          }else {
              temp.append("                " + SystemLog2.clientFormat(5, 4183)+":");
              formatToString( temp,sb );
              sb.append(SystemLog2.clientFormat(5, 4277) + newline);
          }
        }
        
        try{
        	if (getAttribConditions() != null){
            String [][] attrConds = getAttribConditions();
            int length = attrConds.length; 
            sb.append("                "+SystemLog2.clientFormat(5, 4280)+":" + newline );
        	
        	StringBuffer temp1 = new StringBuffer();
        	for (int i =0 ; i < length; i++){
        		// Every attribute condition line starts with 150 spaces, the same as
        		// FIXED_DISPLAY_LENGTH, so it lines up with the values after the padded labels.
        		for(int j=0; j<150; j++)
        		{
        	    	temp1.append(" ");
        		}
        		sb.append(temp1);
        		temp1.delete(0,temp1.length());
        		sb.append(attrConds[i][0]+",  " + attrConds[i][1] + ",  "+ attrConds[i][2] + newline);
        	}
        }
        }catch(Exception e){
        	e.printStackTrace();
        }
        
        //prerouting flags
        if (getPreRoutingFlags() != null){
        sb.append("\n    "+ SystemLog2.clientFormat(5, 4184) +":                 " +newline+getPreRoutingFlags().toString()+newline);
        }
        // ALERT
        if (getAlertPartner() != null){
        	sb.append("    "+SystemLog2.clientFormat(5, 4185)+":                 " + newline);      
        	
            //Trading Partner
        	temp.append("                "+SystemLog2.clientFormat(5, 4186)+":");
            formatToString( temp,sb );
            sb.append(getAlertPartner() + newline);	            
            
        	//Contact Type
        	if (getAlertContactType() != null){    
        		if (getAlertContactType().trim().equalsIgnoreCase("1")){
        			temp.append("                "+SystemLog2.clientFormat(5, 4187)+":");
        			formatToString(temp,sb);
        			// For contact type "1" the label is appended a second time; formatToString has
        			// already emptied temp, so this appends nothing.
        			sb.append(temp);
                	sb.append(SystemLog2.clientFormat(5, 4275) + newline);
        		}else if(getAlertContactType().trim().equalsIgnoreCase("2")){
        			temp.append("                "+SystemLog2.clientFormat(5, 4187)+":");
        			formatToString(temp,sb);
                	sb.append(SystemLog2.clientFormat(5, 4276) + newline);        			
        		}
        	}
            //Subject
            if (getAlertSubject() != null){
            temp.append("                "+SystemLog2.clientFormat(5, 4188)+":");
            formatToString( temp,sb );
            sb.append(getAlertSubject() + newline);
            }
            //Message
            if (getAlertMessage() != null ){ 
            temp.append("                "+SystemLog2.clientFormat(5, 4189)+":");
            formatToString( temp,sb );
            sb.append(getAlertMessage() + newline);
            }
         }
        // RESPONSE MESSAGE
        if (getResponseMessage() != null){
        sb.append("    "+SystemLog2.clientFormat(5, 4190)+":                  " + newline);
        temp.append("                "+SystemLog2.clientFormat(5, 4191)+":");
        formatToString( temp,sb );
        sb.append(getString(getResponseMessage())+ newline);
        }
        // INTENDED USER STATUS
        if (getIntendedUserStatus() != null){
        sb.append("    "+SystemLog2.clientFormat(5, 4192)+":                  " + newline);
        temp.append("                "+SystemLog2.clientFormat(5, 4193)+":");
        formatToString( temp,sb );
        sb.append(getIntendedUserStatus() + newline);
        }
        // SERVICE INVOCATION        
        if ( getServiceName() != null){
        sb.append("    "+ SystemLog2.clientFormat(5, 4194) +":                 " +newline );  
        
        temp.append("                "+SystemLog2.clientFormat(5, 4195)+":");
        formatToString( temp,sb );
        sb.append(getServiceName()+newline);
        
        if(getServiceInput()!=null){
        	temp.append("                "+SystemLog2.clientFormat(5, 4196)+":");
            formatToString( temp,sb );
            sb.append(pipelineDataToString(getServiceInput(),0 ) + newline);
        }
        temp.append("                "+SystemLog2.clientFormat(5, 4197)+":");
        formatToString( temp,sb );
        sb.append(getServiceInvokeType() + newline);
        }
        // SEND TO DELIVERY DATABASE
        if (getSendTo() != null){
        sb.append("    "+ SystemLog2.clientFormat(5, 4198) +":                  " +newline);
        temp.append("                "+SystemLog2.clientFormat(5, 4199)+":");
        formatToString( temp,sb );
        sb.append(getSendTo() + newline);
        if (getDeliveryQueue() != null )
        {
	        temp.append("                "+SystemLog2.clientFormat(5, 4204)+":");
	        formatToString( temp,sb );	        
        	sb.append(getDeliveryQueue() + newline);
        }	
        }          	
        //last modified time
        if (getLastModifiedTime() != null){
        temp.append("\n    "+SystemLog2.clientFormat(5, 4200)+":");
        formatToString( temp,sb );
        sb.append(" "+getLastModifiedTime() + newline);	
        }
        // Last modified user        
        if (getLastChangeUser() != null){
        temp.append("    "+SystemLog2.clientFormat(5, 4206)+":");
        formatToString( temp,sb );
        sb.append(getLastChangeUser() + newline );        
        }        
        // Last modified session
        if (getLastChangeSession() != null){
        temp.append("    "+SystemLog2.clientFormat(5, 4240)+":");
        formatToString( temp,sb );
        sb.append(getLastChangeSession() + newline);        
        }
        String str = sb.toString();
        setToMwSString (str);
        return str;
    }
	
	private void formatToString(StringBuffer src, StringBuffer dest)
	{
		int len = src.length();
		// Pads the label with spaces up to FIXED_DISPLAY_LENGTH, moves it into dest and empties
		// src so the same buffer can hold the next label. A label of 20 chars gets 130 spaces; one
		// already 150 or longer is copied as is, with no truncation.
		for (;(FIXED_DISPLAY_LENGTH - len) > 0; len++)
		{
		  src.append(" ");
		}
		dest.append(src);
		src.delete(0,src.length());
	}
	
	/**
	 * Turns stored ids into readable names for display. An id that cannot be resolved, or whose
	 * lookup throws, is shown as the raw id. An empty id array leaves a null names array; with an
	 * empty sender, receiver or type array the loop does not run.
	 */
	public static void loadDisplayNames( RoutingRule rule )
	{
		if(rule.getMessageType()!=null){
			String []msgType = rule.getMessageType();
			if(msgType != null ){
				String[] msgTypeName = null;
				if( msgType.length == 0 )
					msgTypeName = null;
				else
					msgTypeName = new String[msgType.length];
				
				for ( int i = 0; i < msgType.length; ++i )
				{	
					if( BizDocTypeStore.get(msgType[i]) != null)
						msgTypeName[i] = BizDocTypeStore.get(msgType[i]).getName();
					else{
						// When a type id is not in the store, this literal id is shown with a
						// localized label instead of the raw id.
						if ( msgType[i].equalsIgnoreCase( "000000000000000000000000" ) )
							msgTypeName[i] = SystemLog2.clientFormat(5, 4281);
						else
							msgTypeName[i] = msgType[i];
					}	
				} //end of for
				rule.setMessageTypeName(msgTypeName);
			}
		}
		else
		{
			rule.setMessageTypeName( null );
		}
		if( rule.getSender() != null)
		{
			String[] sender = rule.getSender();
			if( sender != null )
			{
				String[] senderName = null;
				if(sender.length == 0)
					senderName = null;
				else
					senderName = new String[sender.length];

				for(int i = 0; i < sender.length; ++i)
				{ try {
					// The own-profile id is shown as a localized label plus this server's own
					// display name.
					if ( sender[i].equalsIgnoreCase( "000000000000000000000127" ) )
						senderName[i] = SystemLog2.clientFormat(5, 4207) + " (" + ProfileStore.getProfileSummary(ProfileStore.getMyID()).getDisplayName()+ ") ";
					else {
						if( ProfileStore.getProfileSummary( sender[i] ) != null ){
							senderName[i] = ProfileStore.getProfileSummary(sender[i]).getDisplayName();	
						}else{
							senderName[i] = sender[i];
						}
					}
				}
				  catch(Exception e){
					 senderName[i] = sender[i];
				  }	
				}
				rule.setSenderDisplayName(senderName);
			}
		}
		else
		{
			rule.setSenderDisplayName(null);	
		}
		if(rule.getReceiver() != null){
		String[] receiver = rule.getReceiver();
		if( receiver != null )
		{
			String[] receiverName = null;
			if(receiver.length == 0)
				receiverName = null;
			else
				receiverName = new String[receiver.length];

			for( int i = 0; i < receiver.length; ++i)
			{
				try {
					if(receiver[i].equalsIgnoreCase( "000000000000000000000127" ))
						receiverName[i] = SystemLog2.clientFormat(5, 4207) + ( " (" + ProfileStore.getProfileSummary(ProfileStore.getMyID()).getDisplayName() + ") ");
					else{
						if( ProfileStore.getProfileSummary( receiver[i] ) != null)
								receiverName[i] = ProfileStore.getProfileSummary(receiver[i]).getDisplayName();
						else
								receiverName[i] = receiver[i];
				}
				}
				catch(Exception e){
					receiverName[i] = receiver[i];
				}
			}
			rule.setReceiverDisplayName(receiverName);
		}
		}
		else
		{
			rule.setReceiverDisplayName(null);	
		}
		if(rule.getSenderGroups() != null ){
		String[] senderGroups = rule.getSenderGroups();
			if(senderGroups != null )
			{
				String[] senderGroupsName = new String[senderGroups.length];
			 	 
					for(int i = 0; i < senderGroups.length; ++i)
					{
						try {
							if(LookupStore.getProfileGroupName( senderGroups[i] ) != null)
										senderGroupsName[i] = LookupStore.getProfileGroupName(senderGroups[i]);
							else
										senderGroupsName[i] = senderGroups[i];
						}
					 catch(Exception e){
							senderGroupsName[i] = senderGroups[i];
					 }
				}
				rule.setSenderGroupsDisplayName(senderGroupsName);
			}
		}
		else
		{
			rule.setSenderGroupsDisplayName(null);	
		}
		if(rule.getReceiverGroups() != null){
		String[] receiverGroups = rule.getReceiverGroups();
			if(receiverGroups != null )
			{
				String[] receiverGroupsName = new String[receiverGroups.length];
				 	 
					for(int i = 0; i < receiverGroups.length; ++i)
					{
						try {
							if( LookupStore.getProfileGroupName( receiverGroups[i] ) != null)
										receiverGroupsName[i] = LookupStore.getProfileGroupName(receiverGroups[i]);
							else
										receiverGroupsName[i] = receiverGroups[i];
						}
						 catch(Exception e){
								receiverGroupsName[i] = receiverGroups[i];
						 }
				  }		
				rule.setReceiverGroupsDisplayName(receiverGroupsName);
			}
		}
		else
		{
			rule.setReceiverGroupsDisplayName(null);	
		}
		
	}
	
	/**
	* this method is used for logging information for maintaining history
	* caller needs to capture and store this log
	*/	
	public static ActivityLogEntry createActivityLog(  String operation, String fieldname, String oldValue, String newValue, String ruleID)
	{
		try
		{
			ActivityLogEntry ale = null;

			// create ActivityLog
			ale = new ActivityLogEntry();
			User usrCurr = InvokeState.getCurrentUser();
			ale.setB2BUser(usrCurr.getName());

			// this has to be Current Timestamp
			Timestamp ts = new Timestamp(System.currentTimeMillis());
			ale.setEntryTimestamp( ts );

			if( !operation.equalsIgnoreCase( "delete" ))
			{
				ale.setRelatedRuleID( ruleID );
			}

			ale.setEntryClass( "Processing Rule Administration" );

			if( operation.equalsIgnoreCase( "update" ))
			{
				ale.setBriefMessage( fieldname + " " + SystemLog2.serverFormat(1, 2100) );
				ale.setFullMessage( newValue );
			
			}
			if( operation.equalsIgnoreCase( "insert" ))
			{
				ale.setBriefMessage( fieldname + " " + SystemLog2.serverFormat(1, 2099) );
				ale.setFullMessage( fieldname + " " + SystemLog2.serverFormat(1, 2099) + ": \n" + newValue );
			
			}
			if( operation.equalsIgnoreCase( "delete" ))
			{
				ale.setBriefMessage( fieldname + " " + SystemLog2.serverFormat(1, 2102) );
				ale.setFullMessage( fieldname + " " + SystemLog2.serverFormat(1, 2102) + ": \n" + oldValue );
			
			}

			return ale;

		}
		catch( Exception e)
		{
			return null;
		}
	}
	
	/**
	 * Joins the entries with ", ". Null or empty input gives an empty string, and null entries
	 * show as "null".
	 */
	private String getString( String[] input)
	{
		StringBuffer buff = new StringBuffer();
		if( input != null)
		{
			for( int i = 0; i < input.length ; i++)
			{
				buff.append( input[i] );
				if( ( i+1 ) != input.length )
				buff.append( ", " );
		
			}
		}
		return buff.toString();
	}	

	/**
	 * This method read data from a pipeline, thereby building a String output with the contents of 
	 * the data in the passed pipeline. In case of the pipe contains a pipe, it recurses.
	 * @param idata The pipeline of input
	 * @param i integer to determine the recursion depth. First caller should call with 0.
	 * @return String that represents entire input into this routing rule
	 */
	public String pipelineDataToString( IData idata, int i) 
	{ 
		
		String newline = System.getProperty("line.separator");
		IData pipelineData = idata;
		String pipelineDataStr = null;
        
		// If not null, print the actual input to the service
		if (pipelineData != null)
		{ 
			StringBuffer buff = new StringBuffer();
			IDataCursor cur = pipelineData.getCursor();
			
			String key;
			Object obj;
			String value = null;
			int k;
			while( cur.next() )
			{
				key = cur.getKey();
				obj = cur.getValue();
				if ( obj instanceof IData)
				{
					value = pipelineDataToString( (IData) obj, i+1 );
				}
				else if ( obj instanceof String )
				{
					value = (String) cur.getValue();
				}
				else
				{
					value = "null";
				}
				buff.append( newline );
				
				// Display the tab char
				for ( k = 0; k < i+1; k++)
				{
					buff.append( "\t" );
				}
				
				buff.append(  "\t\t\t\t" + key + " : " + value + newline );
			}
			
			pipelineDataStr = buff.toString();
			cur.destroy();
		} // end of if for null
		return pipelineDataStr;
	}
	
}
