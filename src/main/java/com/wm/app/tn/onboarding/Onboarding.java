package com.wm.app.tn.onboarding;

import com.wm.app.tn.db.Counter;
import com.wm.app.tn.db.OnboardingOps;
import com.wm.app.tn.db.TemplatesOps;
import com.wm.app.tn.err.SystemLog2;
import com.wm.data.IData;

import java.io.IOException;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Static entry points for invitations and template groups. Database and scheduler errors are
 * wrapped in OnboardingException.
 */
public class Onboarding {
	private static final String Expiry_Identifier = "_ExpiryTask";
	// Create a new invitation
	public static String addInvite (Invite invite) throws OnboardingException{
		// This must be worked out before validateInvite, because validation fills a null send date
		// of an Active invite with the current time.
		boolean isSendImmendiately = false;
		if (invite.getSendDate() == null){
			isSendImmendiately = true;
		}
		validateInvite(invite, 0);
		InviteSchedule inviteSchd = invite.getScheduleData();
		if (inviteSchd != null){
			// Only gaps are filled: explicit schedule start and end values are kept. Dates use
			// yyyy/MM/dd and times HH:mm:ss, taken from the send and expiry dates.
			if (inviteSchd.getStartDate() == null){
				SimpleDateFormat df = new SimpleDateFormat("yyyy/MM/dd");
				if(invite.getSendDate()!= null){
					inviteSchd.setStartDate(df.format(invite.getSendDate()));
				}
			}
			if (inviteSchd.getStartTime() == null){
				SimpleDateFormat df = new SimpleDateFormat("HH:mm:ss");
				if(invite.getSendDate() != null){
					inviteSchd.setStartTime(df.format(invite.getSendDate()));
				}
			}
			if (inviteSchd.getEndDate() == null){
				SimpleDateFormat df = new SimpleDateFormat("yyyy/MM/dd");
				if(invite.getExpiryDate() != null){
					inviteSchd.setEndDate(df.format(invite.getExpiryDate()));
				}
			}
			if (inviteSchd.getEndTime() == null){
				SimpleDateFormat df = new SimpleDateFormat("HH:mm:ss");
				if(invite.getExpiryDate() != null){
					inviteSchd.setEndTime(df.format(invite.getExpiryDate()));	
				}
			}
		}
		invite.setScheduleData(inviteSchd);
		try{
			String inviteId = null;
			// The id is set on the invite before the insert, so the error message in the handlers
			// can include it.
			invite.setInviteId(Counter.next());
			inviteId = OnboardingOps.addInvite(invite);
			String iState = invite.getStatus();
			// Scheduling happens only for Active invites. An immediate send is processed now and
			// only its expiry is scheduled; otherwise the send itself is scheduled.
			if ("Active".equals(iState)){
				if (isSendImmendiately){
					InviteUtils.processInvitations(invite);		
					InviteUtils.scheduleInvitationExpiry(invite, 0, true);
				}else{
					InviteUtils.scheduleInvitations(invite, 0, true);			
				}
				if(invite.getIsReminderSet()){
					InviteUtils.scheduleInvitations(invite, 0, false);
				}
			}
			return inviteId;
		}catch(SQLException sqle){
			String message = SystemLog2.serverFormat(3, 4456, invite.getInviteId(), invite.getInviteName());
			throw new OnboardingException(message, sqle);
		}catch(Exception e){
			String message = SystemLog2.serverFormat(3, 4456, invite.getInviteId(), invite.getInviteName());
			throw new OnboardingException(message, e);
		}
	}
	
	// update an existing invitation
	public static void updateInvite(Invite invite) throws OnboardingException{
		// Captured before validation, which may replace a null send date with the current time.
		boolean isSendImmendiately = false;
		if (invite.getSendDate() == null){
			isSendImmendiately = true;
		}
		validateInvite(invite, 1);
		// Unlike addInvite, this overwrites all four schedule bounds. A missing send or expiry
		// date falls back to the current time.
		InviteSchedule inviteSchd = getFormattedScheduleData(invite);
		invite.setScheduleData(inviteSchd);
		try{
			OnboardingOps.updateInvite(invite);
			String iState = invite.getStatus();
			if ("Active".equals(iState)){
				updateInvitationToActive(invite, isSendImmendiately);
				
			}
			if ("Inactive".equals(iState)){
				// Passes operation code 3 for an inactive invite that still has a pending send,
				// and for its reminder.
				if (!isSendImmendiately && !invite.getIsInvitationSent()){
					InviteUtils.scheduleInvitations(invite, 3, true);
				}
				if(invite.getIsReminderSet()){
					InviteUtils.scheduleInvitations(invite, 3, false);
				}
			}	
		}catch(SQLException sqle){
			String message = SystemLog2.serverFormat(3, 4457, invite.getInviteId(), invite.getInviteName());
			throw new OnboardingException(message, sqle);
		}catch(Exception e){
			String message = SystemLog2.serverFormat(3, 4457, invite.getInviteId(), invite.getInviteName());
			throw new OnboardingException(message, e);
		}
	}
	
	// if schedule data is not null , set date in the format "yyyy/mm/dd" and time in the format "hh:mm:ss"
	private static InviteSchedule getFormattedScheduleData(Invite invite){
		InviteSchedule inviteSchd = invite.getScheduleData();
		if(inviteSchd != null){
			SimpleDateFormat df = new SimpleDateFormat("yyyy/MM/dd");
			// Both default to now when the invite lacks a date. For example, a missing expiry
			// gives an end of today at the current time.
			Date startDate = new Date();
			Date expDate = new Date();
			if(invite.getSendDate()!= null){
				startDate = invite.getSendDate();
			}
			if(invite.getExpiryDate() != null){
				expDate = invite.getExpiryDate();
			}
			inviteSchd.setStartDate(df.format(startDate));
			inviteSchd.setEndDate(df.format(expDate));
			df = null;
			df = new SimpleDateFormat("HH:mm:ss");
			inviteSchd.setStartTime(df.format(startDate));
			inviteSchd.setEndTime(df.format(expDate));
		}
		return inviteSchd;
	}
	
	//reschedule invitations for updated schedules and status
	private static void updateInvitationToActive(Invite invite, Boolean isSendImmendiately) throws SQLException, OnboardingException, Exception{
		// get old schedule data
		Invite oldInvite = getInvite(invite.getInviteId());
		// if new reminder set is false, and old schedule exists in scheduler, delete it
		if (!invite.getIsReminderSet()){
			if (InviteUtils.scheduled(invite.getInviteId(), false)){
				InviteUtils.scheduleInvitations(invite, 2, false);
			}
		}
		// invitation is not sent, to send invitation immediately, send it and delete previous schedules
		if (!oldInvite.getIsInvitationSent() && isSendImmendiately){
			InviteUtils.processInvitations(invite);
			deletePreviousSendInviteSchedule(invite);
		}
		// reschedule invitation if sendDate is set or schedule expiry directly
		if(!isSendImmendiately){
			updateInvitationSchedules(invite, true, false);			
		}else{
			InviteUtils.scheduleInvitationExpiry(invite, 0, true);
		}
		// reschedule reminder
		if(invite.getIsReminderSet()){
			updateInvitationSchedules(invite, false, false);
		}
	}
	
	//For invitation and reminder check if schedule exist or not then reschedule else do other operations if isSendImmediately is false
	private static void updateInvitationSchedules(Invite invite, Boolean isRunOnce, Boolean isSendImmediately) throws OnboardingException, Exception{
		// if schedule exists for invitation or reminder, reschedule
		// else add new schedule
		if (InviteUtils.scheduled(invite.getInviteId(), isRunOnce)){
			InviteUtils.scheduleInvitations(invite, 1, isRunOnce);
			InviteUtils.scheduleInvitations(invite, 4, isRunOnce);			
		}else{
			// an invitation already sent is not scheduled to be sent again; its reminders are
			if(!isSendImmediately && !(isRunOnce && invite.getIsInvitationSent())){
				InviteUtils.scheduleInvitations(invite, 0, isRunOnce);
			}
			if (InviteUtils.scheduled(invite.getInviteId() + Expiry_Identifier, isRunOnce) && isRunOnce){
				InviteUtils.scheduleInvitationExpiry(invite, 1, isRunOnce);
				InviteUtils.scheduleInvitationExpiry(invite, 4, isRunOnce);
			}
		}
	}
	
	// Delete schedules that were created to provision previously execution of invitations while send immediate was set.
	private static void deletePreviousSendInviteSchedule(Invite invite) throws Exception{
		// Clears the invite's send date before removal, so the caller's object is changed too.
		invite.setSendDate(null);
		InviteUtils.scheduleInvitations(invite, 2, true);		
	}
	
	// return an existing invitation
	public static Invite getInvite(String inviteId) throws OnboardingException{
		try{
			return OnboardingOps.getInvite(inviteId);
		}catch(SQLException sqle){
			String message = SystemLog2.serverFormat(3, 4458, inviteId, null);
			throw new OnboardingException(message, sqle);
		}
	}
	
	// delete an existing invitation
	public static boolean deleteInvite(String inviteId) throws OnboardingException{
		try{
			//When deleted record, lets remove all schedules for an invitation if set
			InviteUtils.scheduleInvitationExpiry(OnboardingOps.getInvite(inviteId), 2, true);
			if (InviteUtils.scheduled(inviteId, true)){
				InviteUtils.scheduleInvitations(OnboardingOps.getInvite(inviteId), 2, true);
			}else if (InviteUtils.scheduled(inviteId+Expiry_Identifier, true)){
				InviteUtils.scheduleInvitations(OnboardingOps.getInvite(inviteId), 2, true);
			}
			if (InviteUtils.scheduled(inviteId, false)){
				InviteUtils.scheduleInvitations(OnboardingOps.getInvite(inviteId), 2, false);
			}
			return OnboardingOps.deleteInvite(inviteId);
		}catch(SQLException sqle){
			String message = SystemLog2.serverFormat(3, 4459, inviteId, null);
			throw new OnboardingException(message, sqle);
		}catch(Exception e){
			String message = SystemLog2.serverFormat(3, 4459, inviteId, null);
			throw new OnboardingException(message, e);
		}
	}
	
	// return available templates
	public static IData[] getTemplates() throws OnboardingException{
		try{
			return OnboardingOps.getTemplates();
		}catch(SQLException sqle){
			String message = SystemLog2.serverFormat(3, 8061);
			throw new OnboardingException(message, sqle);
		}
	}
	
	// validate if required fields are available or not, if status is inactive no need to validate other fields
	// if sendDate is set, validate if date is future date or not
	private static void validateInvite(Invite invite, int operation) throws OnboardingException{
		// The checks run in order, and the first failure throws. Operation 0 means add and 1 means
		// update. Inactive invites skip the content and date checks.
		if(invite.getInviteName() == null){
			throwError(4447, null, null);
		}
		String status = invite.getStatus();
		if (status == null)
		{
			throwError(4448, null, null);
		}
		else if (!"Active".equals(status) &&
		!"Inactive".equals(status) &&
		!"Expired".equals(status))
		{
			throwError(4449, null, null);
		}
		Date sendDate = invite.getSendDate();
		Date expiryDate = invite.getExpiryDate();
		Date currentDate = new Date();
		if (!"Inactive".equals(status)){
			if(invite.getEmailFrom() == null){
				throwError(4450, null, null);
			}
			if(invite.getInviteText() == null){
				throwError(4451, null, null);
			}
			if(invite.getExpiryDate() == null){
				throwError(4452, null, null);
			}
			// Send date is already past, add invitation 
			if(0 == operation && sendDate != null && currentDate.after(sendDate)){
				throwError(4453, null, null);
			}
			// while updating, send date is before current date and its old invitation which is not sent cannot be updated
			if (1 == operation && sendDate != null && currentDate.after(sendDate) && 
					!invite.getIsInvitationSent()){
				throwError(4453, null, null);
			}
		}
		// validate expiry date
		if(expiryDate != null && ("Active".equals(status) || "Expired".equals(status))){
			if (currentDate.after(expiryDate)){
				throwError(4454, null, null);
			}
			if(sendDate != null && expiryDate.before(sendDate)){
				throwError(4455, null, null);
			}
		}
		// sendDate is null and status is active: send now
		if (sendDate == null && "Active".equals(status)){
			invite.setSendDate(currentDate);
		}
		
		// status is not inactive and schedule data is available
		if (!"Inactive".equals(status) &&	invite.getScheduleData() != null){
			InviteUtils.validateSchedule(invite);
		}
	}
	
	// Create error and Throw onboarding exception using given message key and message parameters
	private static void throwError(int errorCode, String arg1, String arg2) throws OnboardingException{
		String message = SystemLog2.serverFormat(3, errorCode,arg1,arg2);
		throw new OnboardingException(message, errorCode);
	}
	
	// return an existing templateGroup
	public static TemplateGroup viewGroup (String groupID, String groupName) throws Exception{
		// At least one of the two values must be non-blank; otherwise this throws a client-format
		// error.
		if((groupID != null && !groupID.trim().isEmpty()) || (groupName != null && !groupName.trim().isEmpty())){
			return  TemplatesOps.viewGroup(groupID, groupName);	
		}else{
			throw new OnboardingException(SystemLog2.clientFormat(2, 1043, "groupID", "groupName"));
		}
	}
	
	// Create new template group
	public static String addGroup(TemplateGroup group) throws OnboardingException, IOException{
		try{
			String groupId = null;
			group.setGroupID(Counter.next());
			groupId = TemplatesOps.addGroup(group);
			return groupId;
		}catch(SQLException sqle){
			String message = SystemLog2.serverFormat(3, 8054, group.getGroupID(),group.getGroupName());
			throw new OnboardingException(message, sqle);
		}
	}
	
	// Checks whether Onboarding service logging is enabled or not.
	public static boolean isLogOnboardingEnabled(){
		// Logging is on unless the property is set to something other than "true"
		// (case-insensitive).
		return new Boolean(System.getProperty("tn.partnerOnboarding.EnableLog","true"));
	}
}
