/*
 * Holds one invitation's fields in a fixed-slot record from TNFixedData, where each index constant
 * names a row of the schema built by InviteSchema and the typed getters and setters read or write
 * that slot. Dates are kept as text in DATE_FORMAT: the date setters format a Date into that
 * pattern and the date getters parse it back, giving null for a null or unparseable value. A
 * subclass can supply extra schema rows, which are passed with this schema to TNFixedData.merge.
 * toString builds a readable summary, with partner and template values joined by commas.
 */
package com.wm.app.tn.onboarding;

import com.wm.app.tn.util.TNFixedData;
import com.wm.data.IData;
import com.wm.data.IDataCursor;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

/** 
 * Class to store Invite details.
 */
public class Invite extends TNFixedData{

	private static final String DATE_FORMAT = "yyyy/MM/dd HH:mm:ss";
	/**
	 * Each index constant must match the position of its row in InviteSchema, so inserting a row
	 * there shifts every later slot and each constant after it must change too.
	 */
	private static final int INVITEID_IDX = 0;
	private static final int INVITENAME_IDX = 1;
	private static final int DESCRIPTION_IDX = 2;
	private static final int EMAILFROM_IDX = 3;
	private static final int SUBJECT_IDX = 4;
	private static final int INVITETEXT_IDX = 5;
	private static final int STATUS_IDX = 6;
	private static final int SENDDATE_IDX = 7;
	private static final int EXPIRYDATE_IDX = 8;
	private static final int ALERTDATE_IDX = 9;
	private static final int SCHEDULEDATA_IDX = 10;
	private static final int LASTSENT_IDX = 11;
	private static final int CREATEDUSER_IDX = 12;
	private static final int PARTNERS_IDX = 13;
	private static final int TEMPLATES_IDX = 14;
	private static final int INVITATIONSENT_IDX = 15;
	private static final int REMINDERSET_IDX = 16;
	private static final int INVITEURL_IDX = 17;
	
	public Invite() {
		super(InviteSchema());
	}
	
	/**
	 * Lets a subclass add its own fields, since its rows are combined with this class's schema
	 * through TNFixedData.merge.
	 */
	protected Invite(Object[][] subSchema){
		super(TNFixedData.merge(InviteSchema(),subSchema));
	}
	
	/**
	 * Each row pairs a field name with its initial value, and a new array is built on every call;
	 * the two flags start as false, which their boolean getters rely on.
	 */
	private static Object[][] InviteSchema(){
		return new Object[][] 
                               {
				{"InviteId", null},	// INVITEID_IDX
				{"InviteName", null}, // INVITENAME_IDX
				{"Description", null}, // DESCRIPTION_IDX
				{"emailFrom", null}, // EMAILFROM_IDX
				{"subject", null}, // SUBJECT_IDX
				{"inviteText", null}, // INVITETEXT_IDX
				{"status", null}, // STATUS_IDX
				{"sendDate", null}, // SENDDATE_IDX
				{"expiryDate", null}, // EXPIRYDATE_IDX
				{"alertDate", null}, // ALERTDATE_IDX
				{"scheduleData", null}, // SCHEDULEDATA_IDX
				{"lastSent", null}, // LASTSENT_IDX
				{"createdUser", null}, // CREATEDUSER_IDX
				{"partners", null}, // PARTNERS_IDX
				{"templates", null}, // TEMPLATES_IDX
				{"isInvitationSent", false}, // INVITATIONSENT_IDX 
				{"isReminderSet", false}, // REMINDERSET_IDX 
				{"inviteURL", null} // INVITEURL_IDX 
		};
	}
	
	public void setInviteId(String inviteId){
		set(INVITEID_IDX, inviteId);
	}
	
	public String getInviteId(){
		return (String) get(INVITEID_IDX);
	}
	
	public String getInviteName() {
		return (String) get(INVITENAME_IDX);
	}

	public void setInviteName(String inviteName) {
		set(INVITENAME_IDX, inviteName);
	}

	public String getDescription() {
		return (String) get(DESCRIPTION_IDX);
	}

	public void setDescription(String description) {
		set(DESCRIPTION_IDX, description);
	}

	public String getEmailFrom() {
		return (String) get(EMAILFROM_IDX);
	}

	public void setEmailFrom(String emailFrom) {
		set(EMAILFROM_IDX, emailFrom);
	}

	public String getSubject() {
		return (String) get(SUBJECT_IDX);
	}

	public void setSubject(String subject) {
		set(SUBJECT_IDX, subject);
	}

	public String getInviteText() {
		return (String) get(INVITETEXT_IDX);
	}

	public void setInviteText(String inviteText) {
		set(INVITETEXT_IDX, inviteText);
	}

	public String getStatus() {
		return (String) get(STATUS_IDX);
	}

	public void setStatus(String status) {
		set(STATUS_IDX, status);
	}
	
	/**
	 * Parses the stored string with DATE_FORMAT; text in any other pattern yields null rather than
	 * an exception.
	 */
	public Date getExpiryDate() {
		return getDate((String) get(EXPIRYDATE_IDX));
	}

	/**
	 * Stores the date as text, so null stays null and anything finer than whole seconds is lost on
	 * a later getExpiryDate, since the pattern has no milliseconds.
	 */
	public void setExpiryDate(Date expiryDate) {
		set(EXPIRYDATE_IDX, getString(expiryDate));
	}

	public Date getSendDate() {
		return getDate((String) get(SENDDATE_IDX));
	}

	public void setSendDate(Date sendDate) {
		set(SENDDATE_IDX, getString(sendDate));
	}
	
	public Date getAlertDate() {
		return getDate((String) get(ALERTDATE_IDX));
	}

	public void setAlertDate(Date alertDate) {
		set(ALERTDATE_IDX, getString(alertDate));
	}
	
	public InviteSchedule getScheduleData() {
		return (InviteSchedule) get(SCHEDULEDATA_IDX);
	}

	public void setScheduleData(InviteSchedule scheduleData) {
		set(SCHEDULEDATA_IDX, scheduleData);
	}

	public String getLastSent() {
		return (String) get(LASTSENT_IDX);
	}
	
	public void setLastSent(String lastSent) {
		set(LASTSENT_IDX, lastSent);
	}

	public String getCreatedUser() {
		return (String) get(CREATEDUSER_IDX);
	}
	
	public void setCreatedUser(String createdUser) {
		set(CREATEDUSER_IDX, createdUser);
	}

	public IData getPartners() {
		return (IData) get(PARTNERS_IDX);
	}
	
	public void setPartners(IData partners) {
		set(PARTNERS_IDX, partners);
	}

	public IData getTemplates() {
		return (IData) get(TEMPLATES_IDX);
	}
	
	public void setTemplates(IData templates) {
		set(TEMPLATES_IDX, templates);
	}

	/**
	 * Casts the slot to Boolean and unboxes it, so a null in this slot would throw
	 * NullPointerException.
	 */
	public boolean getIsInvitationSent() {
		return (Boolean) get(INVITATIONSENT_IDX);
	}
	
	public void setIsInvitationSent(boolean isInvitationSent) {
		set(INVITATIONSENT_IDX, isInvitationSent);
	}

	public boolean getIsReminderSet() {
		return (Boolean) get(REMINDERSET_IDX);
	}
	
	public void setIsReminderSet(boolean isReminderSet) {
		set(REMINDERSET_IDX, isReminderSet);
	}
	
	
	public String getInviteURL() {
		return (String) get(INVITEURL_IDX);
	}
	
	public void setInviteURL(String inviteURL) {
		set(INVITEURL_IDX, inviteURL);
	}
	
	/**
	 * Returns a fresh Invite typed as IData, which compiles because TNFixedData is an IData.
	 */
	public static IData create(){
		return new Invite();
	}
	
	public String toString(){
		String newline = System.getProperty("line.separator");
		StringBuilder sb = new StringBuilder();
		sb.append("\n---( Invite details )---\n");
		sb.append("Invite Name       : ").append(getInviteName()).append(newline);
		sb.append("Invite Descrption : ").append(getDescription()).append(newline);
		sb.append("Invite Status     : ").append(getStatus()).append(newline);
		sb.append("Email subject     : ").append(getSubject()).append(newline);
		sb.append("Email text        : ").append(getInviteText()).append(newline);
		sb.append("From email        : ").append(getEmailFrom()).append(newline);
		sb.append("Partners \t\t : ").append(concatList(getPartners())).append(newline);
		sb.append("Templates \t\t : ").append(concatList(getTemplates())).append(newline);
		sb.append("Email send date   : ").append(getSendDate()).append(newline);
		sb.append("Invite expiry date: ").append(getExpiryDate()).append(newline);
		sb.append("Invite sent already: ").append(getIsInvitationSent()).append(newline);
		sb.append("Reminder Set: ").append(getIsReminderSet()).append(newline);
		return sb.toString();
	}
	
	
	private Date getDate(String dateStr){
		try{
			if(dateStr == null)
                                return null;
			// A new SimpleDateFormat is made on each call, because that class is not thread-safe
			// and sharing one between threads could garble parses.
			SimpleDateFormat df = new  SimpleDateFormat(DATE_FORMAT);
			return df.parse(dateStr);
		}catch(ParseException e){
			return null;
		}
	}
	
	private String getString(Date date){
		if(date == null)
			return null;
		SimpleDateFormat df = new  SimpleDateFormat(DATE_FORMAT);
		return df.format(date);
	}
	
	/**
	 * Walks the IData with a cursor and joins the string form of each value with commas, dropping
	 * the keys; for example, entries a=x and b=y give "x,y", and null or empty data gives an empty
	 * string.
	 */
	private String concatList(IData data){
		StringBuilder dataStr = new StringBuilder();
		if(data != null){
		IDataCursor cur = data.getCursor();
		if(cur.first()){
			do{
				if(dataStr.length() != 0)
					dataStr.append(',');
				dataStr.append(cur.getValue());
			}while (cur.next());
		}
		// The cursor is destroyed once the walk ends, including when first() found no entries.
		cur.destroy();
		}
		return dataStr.toString();
		
	}

}
