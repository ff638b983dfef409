/*
 * Turns parsed CSV rows of partner onboarding data into partner profiles and returns one report
 * IData per row. Each row is mapped by header, checked for a corporation name and a valid e-mail,
 * and then added as a new profile or written over an existing Pending/New or deleted profile of
 * the same name. A row with more than two headers can also create or update an EDI trading partner
 * agreement and fill EDIINT extended profile fields. Failures are gathered as message arrays
 * through appendString and shown as a FAILED or SUCCESS asset report. Activity log entries are
 * written when onboarding logging is on, and over-long messages are split into several entries.
 */
package com.wm.app.tn.onboarding;

import com.wm.app.b2b.server.InvokeState;
import com.wm.app.b2b.server.Service;
import com.wm.app.b2b.server.User;
import com.wm.app.b2b.server.UserManager;
import com.wm.app.tn.db.Datastore;
import com.wm.app.tn.db.EventOperations;
import com.wm.app.tn.db.ProfileOps;
import com.wm.app.tn.db.ProfileUserOps;
import com.wm.app.tn.db.SQLLimits;
import com.wm.app.tn.doc.BizDocType;
import com.wm.app.tn.err.ActivityLogEntry;
import com.wm.app.tn.err.SystemLog2;
import com.wm.app.tn.portal.PortalUtils;
import com.wm.app.tn.profile.Address;
import com.wm.app.tn.profile.Contact;
import com.wm.app.tn.profile.Corporation;
import com.wm.app.tn.profile.Destination;
import com.wm.app.tn.profile.ExtendedProfileField;
import com.wm.app.tn.profile.ID;
import com.wm.app.tn.profile.LookupStore;
import com.wm.app.tn.profile.Profile;
import com.wm.app.tn.profile.ProfileStore;
import com.wm.app.tn.profile.ProfileSummary;
import com.wm.app.tn.profile.ValidationWrapper;
import com.wm.app.tn.tpa.TPA;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.ValuesEmulator;
import com.wm.lang.ns.NSName;
import com.wm.util.Base64;

import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;

/**
 * Holds no instance state: every member is static, and newline is the only field.
 */
public class UploadDataUtil implements OnboardingConstants {

	/**
	 * Platform line separator used to join the sections of the activity log message;
	 * insertActivityLog declares its own local newline of "\n", which hides this field inside that
	 * method.
	 */
	public static String newline = System.getProperty("line.separator");
	
	/**
	 * Reads the header array and the row list from the CSV IData and builds one report per row, in
	 * row order, using the same headers for every row. Most failures within a row are caught and
	 * recorded in that row's report, so later rows are still processed.
	 */
	public static IData [] insertOnboardingPartnersDetails (IData csvIData) {
		
		String[] headers = (String[]) (ValuesEmulator.get(csvIData, CSVUtil.HEADERS));
		Object rowList =  ValuesEmulator.get(csvIData, CSVUtil.ROW_LIST);
		ArrayList<String[]> rowArrList = null;
		
		// If the row list is missing or is not an ArrayList, no rows are processed and an empty
		// array is returned.
		if(rowList instanceof ArrayList) {
			rowArrList = (ArrayList)rowList;
		}		
			
		IData [] idataArr = new IData[rowArrList != null ? rowArrList.size() : 0];
		int i=0;
		if (rowArrList != null) {			
			for(String[] row : rowArrList) {				
				IData report = insertOnboardingPartnerDetails(headers,row);
				idataArr[i] = report;
				i++;
			}		
		}
		return idataArr;
	}
	
	/**
	 * Runs one row through up to three stages: profile, then TPA, then EDIINT extended fields.
	 * Each stage keeps its own errors array and copies it into an asset report in a finally block.
	 * The TPA and extended-field stages run only when the profile stage succeeded and the row is
	 * not a quick add.
	 */
	private static IData insertOnboardingPartnerDetails(String[] allHeaders, String[] row) {
		IData report=null;
		String fullMessage = "";
		OnboardingReport onb_report = new OnboardingReport();
		OnboardingAssetReport onb_ProfileReport = new OnboardingAssetReport();
		String[] errors = null;
		String[] successMsgs = null;
		
		Vector<ID> extIds=new Vector<ID>();
		Profile profile = new Profile();
		Corporation corp = new Corporation();
		Contact contact = new Contact();		
		
		String corporationName=null;
		String emailID=null;
		String partnerID=null;
		boolean isQuickAdd=false;
		
		// Keys are header strings such as "Contact-E-mail". If a header appears twice, the later
		// cell replaces the earlier one.
		Map<String,String> map = new HashMap<String,String>();
		for(int i=0;i<row.length && i<allHeaders.length;i++) {						
			// Cells beyond the last header are ignored. Headers with no cell are simply missing
			// from the map.
			map.put(allHeaders[i], row[i]);
		}
		try {
			// The name is trimmed only for this check. An empty or missing name throws the decoded
			// 8005 message, which the catch below turns into a FAILED profile report.
			corporationName = trimField(map.get("Corporation-Corporation name"));
			if((corporationName==null || corporationName.equals(""))) {
				String error = PortalUtils.formatErrorMessage2("3", "8005", SystemLog2.clientFormat(3, 8005, "Corporation-Corporation name",corporationName), null, null);
				throw new Exception(getDecodedErrorMessage(error));
			}
			emailID = trimField(map.get("Contact-E-mail"));
			if((emailID==null || !isValidEmailAddress(emailID))) {
				String error = PortalUtils.formatErrorMessage2("3", "8005", SystemLog2.clientFormat(3, 8005, "Contact-E-mail",emailID), null, null);
				throw new Exception(getDecodedErrorMessage(error));
			}
			emailID = emailID.toLowerCase();
			// With more than two headers the row is a full row and every known column is copied.
			// With two or fewer it is a quick add that uses only the validated name and e-mail. In
			// the full path the contact e-mail and corporation name come from the raw, untrimmed
			// cells.
			if (allHeaders.length>2) {
				//populate corporation details
				
				errors = populateContact(map,contact,errors);
				if (errors==null || errors.length<1) {
					Address address = new Address();
					errors = populateAddress(map,address,errors);
					if (errors==null || errors.length<1) {
						contact.setAddress(address);
					}
					Vector contacts = new Vector();
					contacts.add(contact);
					profile.setContacts(contacts);
				}				
				// The corporation is filled in whether or not the contact succeeded. A missing
				// "Corporation-Partner type" defaults to TNServer there.
				errors = populateCorporation(map,corp, errors);
				Vector dests = new Vector();
				errors = populateDestinations(map,dests,errors);
				if(!dests.isEmpty()) {
					profile.setDestinations(dests);
				}
			}
			else{ //quick add
				String fieldValue = null;
				corp.setCorporationName(corporationName);
				corp.setPartnerType("TNServer");
				Vector contacts = new Vector();
				contact.setEmail(emailID);
				contacts.add(contact);
				// Contact type 2 is also what populateContact sets, so both paths store the same
				// contact type.
				contact.setType(new Short("2"));
				profile.setContacts(contacts);
				isQuickAdd = true;
			}
			// Every row carries ID type 94, holding the lowercased e-mail, as its first external
			// ID.
			ID extId=new ID();			
			extId.setIDType(94);
			extId.setExternalID(emailID);
			extIds.add(extId);
			// An optional second external ID is added only when both its value and its type cell
			// are non-empty. For example, ExternalID "ABC" with IDType "1" adds an ID of type 1
			// with value "ABC". A non-numeric type throws NumberFormatException, which fails the
			// row.
			String externalID2 = trimField(map.get("External ID-ExternalID"));
			String extIDType2 = trimField(map.get("External ID-IDType"));
			if(externalID2 != null && !externalID2.equals("") && extIDType2 != null && !extIDType2.equals("")) {
				int idType =new Integer(extIDType2).intValue();
				ID extId2=new ID();
				extId2.setIDType(idType);
				extId2.setExternalID(externalID2);
				extIds.add(extId2);
			}
			profile.setExternalIDs(extIds);
			corp.setStatus("Pending");
			corp.setSubstatus("New");
			corp.setSelf(false);
			profile.setCorporation(corp);
			String dispName = corp.getDisplayName();
			ProfileSummary profSumm =  ProfileStore.getProfileSummaryByName(dispName);
			/**
			 * if the profile is in deleted state, update the profile with the new values
			 * instead of creating new profile
			 */
			boolean deleted=false;
			// A profile of this name in deleted state is reused, so its partner ID survives and no
			// new profile is created.
			if(profSumm != null && profSumm.isDeleted()) {
				deleted = true;
			}
			else {
				deleted = false;
			}
			if(!deleted) {
				// A new profile is attempted when no profile has this name, or when the existing
				// one is not Pending/New. In the second case the uniqueness check can return a
				// message, and that message is thrown so the row fails.
				if (profSumm ==null || 
						profSumm.getStatus() == null || !profSumm.getStatus().equals("Pending") || profSumm.getSubstatus()==null || !profSumm.getSubstatus().equals("New")){
					String nameError =  ValidationWrapper.checkCorpNameUniqueness(profile.getCorporation().getDisplayName());
					if (nameError != null) {
						errors = appendString(errors, nameError);
						throw new Exception(nameError);
					}
					partnerID = ProfileStore.addProfile(profile, false);	
					String successMsg = PortalUtils.formatErrorMessage2("3", "8006", SystemLog2.clientFormat(3, 8006, corporationName), null, null);
					successMsgs = appendString(successMsgs, successMsg);					
					// fullMessage gathers the text for the activity log; the TPA and EDIINT stages
					// append their sections to it later.
					fullMessage = fullMessage+profile.toString();
				}
				else {
					// An existing Pending/New profile is replaced in place under its partner ID.
					// If the summary has no profile ID, neither branch runs and the row reports
					// SUCCESS with no messages.
					if(profSumm.getProfileID() != null && !profSumm.getProfileID().equals("")){
						partnerID = profSumm.getProfileID();
						profile.getCorporation().setPartnerID(partnerID);			
						errors=updateExistingProfile(profile,onb_ProfileReport,errors);
						if (errors==null || errors.length<1) {
							String successMsg = PortalUtils.formatErrorMessage2("3", "8007", SystemLog2.clientFormat(3, 8007, corporationName), null, null);
							successMsgs = appendString(successMsgs, successMsg);								
							fullMessage = fullMessage+profile.toString();
						}
					}
				}
			}
			else if (profSumm.getProfileID() != null && !profSumm.getProfileID().equals("")) {
				partnerID = profSumm.getProfileID();
				profile.getCorporation().setPartnerID(partnerID);
				errors=updateExistingProfile(profile,onb_ProfileReport,errors);
				if (errors==null || errors.length<1) {
					String successMsg = PortalUtils.formatErrorMessage2("3", "8007", SystemLog2.clientFormat(3, 8007, corporationName), null, null);
					successMsgs = appendString(successMsgs, successMsg);
					fullMessage = fullMessage+profile.toString();
				}
			}			
		} catch (Throwable t) {
			String error = t.getLocalizedMessage();
			errors = appendString(errors, error);
			onb_ProfileReport.setStackTrace(SystemLog2.getStackTrace(t));
		} finally {
			onb_report.setName(corporationName);
			onb_report.setEmailID(emailID);
			onb_ProfileReport.setAssetType("Profile");
			onb_ProfileReport.setAssetID(partnerID);			
			if (errors != null && errors.length > 0) {
				onb_ProfileReport.setStatus("FAILED");
				onb_ProfileReport.setMessages(errors);				
			} else {
				onb_ProfileReport.setStatus("SUCCESS");
				onb_ProfileReport.setMessages(successMsgs);
			}
		}
		
		
		// A quick add is logged here only when it had no errors; full rows are logged after their
		// later stages.
		if (errors == null && isQuickAdd)
		{
			if(isQuickAdd) { //adding to the activity log only for the quick add
				
				if(Onboarding.isLogOnboardingEnabled()) { // only if onboarding logging is enabled
					
					insertActivityLog(corporationName, emailID, fullMessage);
			    }
			}
		}
		
		// A failed profile or a quick add ends here, and the report holds only the profile asset.
		if ((errors != null && errors.length > 0)|| isQuickAdd) {
			
			onb_report.appendAssetReports(onb_ProfileReport);
			report = onb_report.getReportIData();
			return report;
		}
		else {
			// The arrays are cleared so that the TPA asset's status reflects only TPA messages.
			errors = null;
			successMsgs = null;
			//TPA starts here
			Map<String,String> tpaMap = getTPAFields(map);
			if(!tpaMap.isEmpty()) {
				OnboardingAssetReport onb_TPAReport = new OnboardingAssetReport();
				try {						
					boolean isTPAcreated = false;
					boolean isTPAupdated = false;
					TPA tpa = new TPA();					
					//populate TPA Data
					errors = populateEDITPAData(tpa,tpaMap,errors);
					// Creation and last-modified times share one timestamp, in Timestamp.toString
					// form.
					Timestamp time = new Timestamp(System.currentTimeMillis());
					tpa.setCreated(time.toString());
					tpa.setLastModified(time.toString());
					tpa.setSenderID(corp.getPartnerID());
					// The receiver is this server's own profile ID; when none is set, a fixed
					// receiver ID is used instead.
					String enterPriseID = ProfileStore.getMyID();
					if (enterPriseID==null || enterPriseID.equals("")) {
						tpa.setReceiverID("000000000000000000000000");
					}
					else {
						tpa.setReceiverID(enterPriseID);
					}
					tpa.setAgreementID("EDITPA");
					tpa.setInitService("wm.b2b.editn.TPA:initService");
					tpa.setDataSchema("wm.b2b.editn.TPA:EDITPA");
					tpa.setStatus("proposed");
					// Looks up an existing agreement with the same sender, receiver and agreement
					// ID. A failed lookup is only printed, so oldTPA stays null and a create is
					// attempted.
					TPA oldTPA=null;
					try{
						IData oldTPAinput = IDataFactory.create();
						ValuesEmulator.put(oldTPAinput, "senderID", tpa.getSenderID()); 
						ValuesEmulator.put(oldTPAinput, "receiverID", tpa.getReceiverID());
						ValuesEmulator.put(oldTPAinput, "agreementID", tpa.getAgreementID());
						ValuesEmulator.put(oldTPAinput, "direction", "false");
						IData outOldTPA = Service.doInvoke(NSName.create("wm.tn.tpa:getTPA"), oldTPAinput);
						oldTPA = (TPA) ValuesEmulator.get(outOldTPA, "tpa");
					} catch(Exception e) {
						e.printStackTrace();
					}
				
					IData input = IDataFactory.create();
					IDataCursor inCur = input.getCursor();
				
					IData out=null;
					// With no existing agreement a new one is created. Otherwise the old TPAID is
					// copied in so that the update service writes over that record. In both cases
					// the TPA is serialized, Base64-encoded and passed as "tpaBytes".
					if(oldTPA==null){
						String tpaBytesString = new String(Base64.encode(PortalUtils.tpaToBytes(tpa)));		
						inCur.insertAfter("tpaBytes", tpaBytesString);
						inCur.insertAfter("Locale", "");					
						out = Service.doInvoke(NSName.create("wm.tn.portal.tpa:createTPA"), input);
						isTPAcreated = true;
					}
					else
					{
						tpa.setTPAID(oldTPA.getTPAID());
						String tpaBytesString = new String(Base64.encode(PortalUtils.tpaToBytes(tpa)));		
						inCur.insertAfter("tpaBytes", tpaBytesString);
						inCur.insertAfter("Locale", "");					
						out = Service.doInvoke(NSName.create("wm.tn.portal.tpa:updateTPA"), input);
						isTPAupdated = true;
					}
					inCur.destroy();
									
					// The portal service nests its result under "output", and any "errorMessages"
					// there are encoded. Each one is decoded and added to this stage's errors.
					IData output = (IData)ValuesEmulator.get(out, "output");				
					String[] errorMessages = ValuesEmulator.getStringArray(output,"errorMessages");
					if (errorMessages!=null && errorMessages.length>0) {				
						errorMessages = getDecodedErrorMessages(errorMessages);
						for(int i=0;i<errorMessages.length;i++) {
							errors=appendString(errors, errorMessages[i]);	
						}
					}
					// Message 8013 reports a created agreement and 8014 an updated one. The TPA
					// map is added to the log text only on success.
					if (errors==null || errors.length<1) {
						String successMsg = null;
						if(isTPAcreated) {
							successMsg = PortalUtils.formatErrorMessage2("2", "8013", SystemLog2.clientFormat(2, 8013,corporationName),null, null);
						}
						else if(isTPAupdated) {
							successMsg = PortalUtils.formatErrorMessage2("2", "8014", SystemLog2.clientFormat(2, 8014,corporationName),null, null);
						}
						successMsgs=appendString(successMsgs, successMsg);	
						fullMessage = fullMessage+ newline + " TPA Details " + newline + getFullMessageFromMap(tpaMap);
					}

					output=null;														
				} catch (Throwable t) {
					String error = t.getLocalizedMessage();
					errors = appendString(errors, error);						
					onb_TPAReport.setStackTrace(SystemLog2.getStackTrace(t));						
				} finally {
					onb_TPAReport.setAssetType("TPA");
					onb_TPAReport.setAssetID("EDITPA");
					if (errors != null && errors.length > 0) {
						onb_TPAReport.setStatus("FAILED");
						onb_TPAReport.setMessages(errors);
					} else {
						onb_TPAReport.setStatus("SUCCESS");
						onb_TPAReport.setMessages(successMsgs);
					}
					onb_report.appendAssetReports(onb_TPAReport);
				}						
			} //if(!tpaMap.isEmpty()) ends here
			//END of TPA creation

			// Extended Profile Fields starts here
			errors=null;
			Map<String,String> extPrflMap = getExtProfileFields(map);
			if(!extPrflMap.isEmpty())
			{
				try {
					// Maps field group names to Short group IDs. Without an "EDIINT" group the AS2
					// columns are ignored without any error.
					Hashtable extFldGrps = LookupStore.getFieldGroups();
					boolean ediintPresent = extFldGrps.containsKey("EDIINT");
					Vector vTemp = null;
					Enumeration eFlds=null;
					if(ediintPresent) {
						int grp = ((Short)extFldGrps.get("EDIINT")).shortValue();
						// Reads the partner's current fields in the EDIINT group. Only the fields
						// whose AS2 column has a value are changed and saved.
						vTemp = ProfileStore.getExtendedFields(partnerID,grp);
						if(vTemp != null) {
							eFlds=vTemp.elements();
						}
						Vector<ExtendedProfileField> vFlds = getExtendedProfileFields(extPrflMap,eFlds);
						if(!vFlds.isEmpty()) {
							ProfileStore.updateExtendedFields(partnerID, vFlds);
						}
					fullMessage = fullMessage+ newline + " EDIINT " + newline + getFullMessageFromMap(extPrflMap);
					}
				}  catch (Throwable t) {
					String error = t.getLocalizedMessage();
					errors = appendString(errors, error);					
					onb_ProfileReport.setStackTrace(SystemLog2.getStackTrace(t));
				} finally {
					if (errors != null && errors.length > 0) {
						String [] allPrflErrors = onb_ProfileReport.getMessages();
						for(int i=0;i<errors.length;i++) {
							allPrflErrors = appendString(allPrflErrors, errors[i]);							
						}
						onb_ProfileReport.setMessages(allPrflErrors);
					}
				}						
			}
			//Extended Profile Fields ends here
				
			if(Onboarding.isLogOnboardingEnabled()) {

				insertActivityLog(corporationName, emailID, fullMessage);
		    }
			
			onb_report.appendAssetReports(onb_ProfileReport);
			report = onb_report.getReportIData();
			return report;
		}					
	}

	/**
	 * Null-safe trim: null stays null, and "  x " becomes "x".
	 */
	private static String trimField(String field) {
		String trimField = null;
		if(field != null)
			trimField = field.trim();
		return trimField;
	}

	/**
	 * Sets values on the fetched field objects in place and returns only those that got a value.
	 * The matches are: AS2MDNURL from AS2-MDN-URL, SMIME Type from AS2-Message-Format-Type,
	 * Compression from AS2-Compression, Request MDN from AS2-MDN-Type, Request Signed Receipt from
	 * AS2-Request-Signed-Receipt, and Delivery Method from AS2-Transmission-Protocol. Fields with
	 * other names are skipped.
	 */
	private static Vector<ExtendedProfileField> getExtendedProfileFields(Map<String,String> extPrflMap, Enumeration eFlds) {
		
		Vector<ExtendedProfileField> vFlds = new Vector<ExtendedProfileField>();
		while (eFlds.hasMoreElements()) {
			ExtendedProfileField eFld = (ExtendedProfileField)eFlds.nextElement();
			String extFieldName = eFld.getName();
			String fieldValue = null;
			if(extFieldName.equals("AS2MDNURL")) {
				fieldValue = extPrflMap.get("AS2-MDN-URL");
				if(fieldValue != null && !fieldValue.equals("")) {
					eFld.setValue(fieldValue);
					vFlds.addElement(eFld);					
				}
			}
			else if(extFieldName.equals("SMIME Type"))
			{
				fieldValue = extPrflMap.get("AS2-Message-Format-Type");
				if(fieldValue != null && !fieldValue.equals("")) {
					eFld.setValue(fieldValue);
					vFlds.addElement(eFld);					
				}
			}
			else if(extFieldName.equals("Compression"))
			{
				fieldValue = extPrflMap.get("AS2-Compression");
				if(fieldValue != null && !fieldValue.equals("")) {
					eFld.setValue(fieldValue);
					vFlds.addElement(eFld);					
				}
			}
			else if(extFieldName.equals("Request MDN"))
			{
				fieldValue = extPrflMap.get("AS2-MDN-Type");
				if(fieldValue != null && !fieldValue.equals("")) {
					eFld.setValue(fieldValue);
					vFlds.addElement(eFld);					
				}
			}
			else if(extFieldName.equals("Request Signed Receipt"))
			{
				fieldValue = extPrflMap.get("AS2-Request-Signed-Receipt");
				if(fieldValue != null && !fieldValue.equals("")) {
					eFld.setValue(fieldValue);
					vFlds.addElement(eFld);					
				}
			}
			else if(extFieldName.equals("Delivery Method"))
			{
				fieldValue = extPrflMap.get("AS2-Transmission-Protocol");
				if(fieldValue != null && !fieldValue.equals("")) {
					eFld.setValue(fieldValue);
					vFlds.addElement(eFld);					
				}
			}
		}
		return vFlds;
	}
	
	
	/**
	 * Copies the six AS2 columns that have non-empty cells, untrimmed, under their column names.
	 * An empty result means the row has no extended-field stage.
	 */
	private static Map<String,String> getExtProfileFields(Map<String, String> map) {
		
		Map<String,String> extProfileMap = new HashMap<String,String>();
		String fieldValue=null;
		
		fieldValue = null;
		fieldValue = map.get("AS2-MDN-URL");
		if(fieldValue != null && !fieldValue.equals("")) {
			extProfileMap.put("AS2-MDN-URL", fieldValue);
		}
		fieldValue = null;
		fieldValue = map.get("AS2-Message-Format-Type");
		if(fieldValue != null && !fieldValue.equals("")) {
			extProfileMap.put("AS2-Message-Format-Type", fieldValue);
		}
		fieldValue = null;
		fieldValue = map.get("AS2-Compression");
		if(fieldValue != null && !fieldValue.equals("")) {
			extProfileMap.put("AS2-Compression", fieldValue);
		}
		fieldValue = null;
		fieldValue = map.get("AS2-MDN-Type");
		if(fieldValue != null && !fieldValue.equals("")) {
			extProfileMap.put("AS2-MDN-Type", fieldValue);
		}
		fieldValue = null;
		fieldValue = map.get("AS2-Request-Signed-Receipt");
		if(fieldValue != null && !fieldValue.equals("")) {
			extProfileMap.put("AS2-Request-Signed-Receipt", fieldValue);
		}
		fieldValue = null;
		fieldValue = map.get("AS2-Transmission-Protocol");
		if(fieldValue != null && !fieldValue.equals("")) {
			extProfileMap.put("AS2-Transmission-Protocol", fieldValue);
		}
		return extProfileMap;
	}

	/**
	 * Collects the three EDI-Doctype cells, trimmed, keeping only those that are non-empty after
	 * trimming.
	 */
	private static Map<String, String> getDocTypeFields(Map<String, String> map) {
		String fieldValue=null;
		Map<String,String> docTypeMap = new HashMap<String,String>();
		fieldValue = trimField(map.get("EDI-Doctype-Standard"));
		if(fieldValue != null && !fieldValue.equals("")) {			
			docTypeMap.put("EDI-Doctype-Standard", fieldValue);
		}
		fieldValue=null;
		fieldValue = trimField(map.get("EDI-Doctype-Version"));
		if(fieldValue != null && !fieldValue.equals("")) {
			docTypeMap.put("EDI-Doctype-Version", fieldValue);
		}
		fieldValue=null;
		fieldValue = trimField(map.get("EDI-Doctype-Transaction"));
		if(fieldValue != null && !fieldValue.equals("")) {
			docTypeMap.put("EDI-Doctype-Transaction", fieldValue);
		}
		return docTypeMap;
	}

	/**
	 * Copies the five EDI-TPA cells that are non-empty, untrimmed, under their column names.
	 */
	private static Map<String, String> getTPAFields(Map<String, String> map) {
		Map<String,String> tpaMap = new HashMap<String,String>();
		String fieldValue=null;
		if(!map.isEmpty()) {

			fieldValue=null;
			fieldValue = map.get("EDI-TPA-FAReconciliation");
			if (fieldValue!= null && !fieldValue.equals("")) {
				tpaMap.put("EDI-TPA-FAReconciliation", fieldValue);
			}
			fieldValue=null;
			fieldValue = map.get("EDI-TPA-Delimiter-Record");
			if (fieldValue!= null && !fieldValue.equals("")) {
				tpaMap.put("EDI-TPA-Delimiter-Record", fieldValue);
			}
			fieldValue=null;
			fieldValue = map.get("EDI-TPA-Delimiter-Field");
			if (fieldValue!= null && !fieldValue.equals("")) {
				tpaMap.put("EDI-TPA-Delimiter-Field", fieldValue);
			}		
			fieldValue=null;
			fieldValue = map.get("EDI-TPA-Delimiter-Subfield");
			if (fieldValue!= null && !fieldValue.equals("")) {
				tpaMap.put("EDI-TPA-Delimiter-Subfield", fieldValue);
			}
			fieldValue=null;
			fieldValue = map.get("EDI-TPA-Delimiter-Release");			
			if (fieldValue!= null && !fieldValue.equals("")) {
				tpaMap.put("EDI-TPA-Delimiter-Release", fieldValue);
			}
			fieldValue=null;			
		}
		return tpaMap;
	}

	
	/**
	 * Parses and returns the error message string from an encoded
	 * error message string
	 * @param encodedErrorMeesage
	 * @return decoded error message
	 */
	public static String getDecodedErrorMessage(String encodedErrorMeesage) {
		// Returns null when the string cannot be decoded. Callers pass the result straight to new
		// Exception, so such a failure has a null message.
		PortalUtils.ErrorMessage errorMessage = null;
		errorMessage = PortalUtils.decodeErrorMessage2(encodedErrorMeesage);
		String decodedErrMsg = null;
		if (errorMessage!= null) {
			decodedErrMsg = errorMessage.getErrorMessage();
		}
		return decodedErrMsg;
	}
	
	/**
	 * Parses the array of encoded error messages and return the array of decoded error messages
	 * @param encodedErrorMeesages array
	 * @return array of decoded error messages
	 */
	public static String[] getDecodedErrorMessages(String[] encodedErrorMeesages) {
		// Null input gives null. Otherwise each element is decoded on its own and the array length
		// is kept.
		String[] decodedErrMsgs = null;
		if (encodedErrorMeesages!= null) {
			decodedErrMsgs = new String[encodedErrorMeesages.length];
			for(int i=0;i<encodedErrorMeesages.length;i++) {
				decodedErrMsgs[i] = getDecodedErrorMessage(encodedErrorMeesages[i]);
			}
		}
		return decodedErrMsgs;
	}
	
	/**
	 * All three doctype cells are required, and a missing one throws 9011. Standard, version and
	 * transaction are then checked against the portal's lists. Any false result or lookup
	 * exception is rethrown as 9012, because the inner throw is caught by the catch below. The
	 * errors array is reassigned locally, so the caller's array does not change; failures reach
	 * the caller only as the thrown exception.
	 */
	private static String installDocType(Map<String, String> map, String[] errors) throws Exception {
		BizDocType docType = null;
		String fieldValue = null;
		String standard = null;
		String version = null;
		String trans = null;
		
		fieldValue = map.get("EDI-Doctype-Standard");
		if(fieldValue != null && !fieldValue.equals("")) {
			standard = fieldValue;
			fieldValue = null;
		}		
		fieldValue = map.get("EDI-Doctype-Version");
		if(fieldValue != null && !fieldValue.equals("")) {
			version = fieldValue;
			fieldValue = null;
		}
		fieldValue = map.get("EDI-Doctype-Transaction");
		if(fieldValue != null && !fieldValue.equals("")) {
			trans = fieldValue;
			fieldValue = null;
		}
		if(standard==null || version==null || trans==null) {
			String error = PortalUtils.formatErrorMessage2("1", "9011", SystemLog2.clientFormat(1, 9011,standard,version,trans), null, null);
			errors = appendString(errors, error);
			throw new Exception(getDecodedErrorMessage(error));
		}
		try {
			boolean validStd = validateStandard(standard);
			boolean validVersion = validateVersion(standard, version);
			boolean validTrans = validateTransaction(standard,version,trans);
			if (!validStd || !validTrans ||!validVersion) {
				String error = PortalUtils.formatErrorMessage2("1", "9012", SystemLog2.clientFormat(1,9012, standard,version,trans), null, null);
				errors = appendString(errors, error);
				throw new Exception(getDecodedErrorMessage(error));
			}
		}catch(Exception e) {
			String error = PortalUtils.formatErrorMessage2("1", "9012", SystemLog2.clientFormat(1, 9012,standard,version,trans), null, null);
			errors = appendString(errors, error);
			throw new Exception(getDecodedErrorMessage(error));
		}
		// no errors, proceed with install details
		IData input = IDataFactory.create();
		IDataCursor inputCur =input.getCursor();
		inputCur.insertAfter("standard", standard);
		inputCur.insertAfter("version", version);
		inputCur.insertAfter("transaction", trans);			
		String docID = null;

		// The install service runs only when the incoming errors array was empty. It returns the
		// installed document type's ID, or null if the service omits it.
		if(errors==null || errors.length<1) {			
			try {
				IData output =	Service.doInvoke(NSName.create("wm.b2b.editn:installTypes"), input);
				docID =ValuesEmulator.getString(output,"docID");
			} catch(Exception e) {
				String error = PortalUtils.formatErrorMessage2("1", "9011", SystemLog2.clientFormat(1, 9011,standard,version,trans), null, null);
				errors = appendString(errors, error);
				throw new Exception(getDecodedErrorMessage(error));
			}						
		}			
		return docID;
	}
	
	/**
	 * Returns false for a null standard without calling the service. Otherwise it matches the
	 * standard, ignoring case, against the list from getStandards.
	 */
	private static boolean validateStandard(String standard) throws Exception {
		boolean valid =false;
		if(standard == null) {
			return valid;
		}
		IData input = IDataFactory.create();
		IDataCursor inputCur =input.getCursor();
		inputCur.insertAfter("Locale","");
		IData output =	Service.doInvoke(NSName.create("wm.tn.portal.doctype:getStandards"), input);
		inputCur.destroy();
		IData out = (IData)ValuesEmulator.get(output, "output");
		String[] standards = ValuesEmulator.getStringArray(out, "standards");
		for (int i=0; i<standards.length;i++) {
			if(standard.equalsIgnoreCase(standards[i])) {
				valid = true;
				break;
			}
		}
		return valid;
	}
		
	/**
	 * Matches the version, ignoring case, against the versions that getVersions lists for the
	 * given standard.
	 */
	private static boolean validateVersion(String standard, String version) throws Exception {
		boolean valid = false;
		if (version == null || standard == null) {
			return valid;
		}
		IData input = IDataFactory.create();
		IDataCursor inputCur =input.getCursor();
		inputCur.insertAfter("standard",standard);
		inputCur.insertAfter("Locale","");
		IData output =Service.doInvoke(NSName.create("wm.tn.portal.doctype:getVersions"), input);
		inputCur.destroy();
		IData out = (IData)ValuesEmulator.get(output, "output");
		String[] versions = ValuesEmulator.getStringArray(out, "versions");
		for (int i=0; i<versions.length; i++) {
			if(version.equalsIgnoreCase(versions[i])) {
				valid = true;
				break;
			}
		}
		return valid;
	}
	
	/**
	 * Matches the transaction, ignoring case, against the transactions listed for the given
	 * standard and version.
	 */
	private static boolean validateTransaction(String standard, String version,String trans) throws Exception {
		boolean valid = false;
		if (version == null || standard == null || trans == null) {
			return valid;
		}
		IData input = IDataFactory.create();
		IDataCursor inputCur =input.getCursor();
		inputCur.insertAfter("standard",standard);
		inputCur.insertAfter("version",version);
		inputCur.insertAfter("Locale","");
		IData output = Service.doInvoke(NSName.create("wm.tn.portal.doctype:getTransactions"), input);
		inputCur.destroy();
		IData out = (IData)ValuesEmulator.get(output, "output");
		String[] transactions = ValuesEmulator.getStringArray(out,"transactions");
		for (int i=0;i<transactions.length;i++) {
			if (trans.equalsIgnoreCase(transactions[i])) {
				valid = true;
				break;
			}
		}	
		return valid;
	}
	/**
	 * Builds the mapping service's input from the non-empty TPA cells under their column names;
	 * the service's output becomes the TPA data. If the service fails, error 8002 is appended and
	 * the TPA keeps no data, but processing continues.
	 */
	private static String[] populateEDITPAData(TPA tpa, Map<String,String> map, String[] errors) throws Exception {
		IData input = IDataFactory.create();
		IDataCursor inputFieldsCur = input.getCursor();
		IData inputFields = null;
		String fieldValue = null;
		
		fieldValue = map.get("EDI-TPA-FAReconciliation");
		if (fieldValue!= null && !fieldValue.equals("")) {
			inputFieldsCur.insertAfter("EDI-TPA-FAReconciliation", fieldValue);
			fieldValue = null;
		}
		fieldValue = map.get("EDI-TPA-Delimiter-Record");
		if (fieldValue!= null && !fieldValue.equals("")) {
			inputFieldsCur.insertAfter("EDI-TPA-Delimiter-Record", fieldValue);
			fieldValue = null;
		}
		fieldValue = map.get("EDI-TPA-Delimiter-Field");
		if (fieldValue!= null && !fieldValue.equals("")) {
			inputFieldsCur.insertAfter("EDI-TPA-Delimiter-Field", fieldValue);
			fieldValue = null;
		}
		fieldValue = map.get("EDI-TPA-Delimiter-Subfield");
		if (fieldValue!= null && !fieldValue.equals("")) {
			inputFieldsCur.insertAfter("EDI-TPA-Delimiter-Subfield", fieldValue);
			fieldValue = null;
		}
		fieldValue = map.get("EDI-TPA-Delimiter-Release");
		if (fieldValue!= null && !fieldValue.equals("")) {
			inputFieldsCur.insertAfter("EDI-TPA-Delimiter-Release", fieldValue);
			fieldValue = null;
		}
		try {
			inputFields = Service.doInvoke(NSName.create("wm.tn.portal.onboarding.util:mapEDITPAData"), input);				
			tpa.setTPAData(inputFields);
		} catch(Exception e) {
			String error = PortalUtils.formatErrorMessage2("2", "8002", SystemLog2.clientFormat(2, 8002), null, null);
			errors = appendString(errors, error);
		}		
		return errors;
	}
	
	/**
	 * A destination is built only when its host, or for SMTP its e-mail, is given; port, user,
	 * password and location are optional. The destinations are added in the order HTTP, HTTPS,
	 * FTP, SMTP. The returned errors array is the one passed in.
	 */
	private static String[] populateDestinations(Map<String, String> map, Vector dests, String[] errors) {
		Destination httpDest=null;
		Destination httpsDest=null;
		Destination ftpDest=null;
		Destination smtpDest=null;
		String fieldValue=null;
		
		//http
		String httpHost = map.get("Corporation-Delivery-HTTP-host");
		if(httpHost !=null && !httpHost.equals("")) {
			httpDest = new Destination();
			httpDest.setHost(httpHost);
			fieldValue = map.get("Corporation-Delivery-HTTP-port");
			if (fieldValue!= null && !fieldValue.equals("")) {
				httpDest.setPort(fieldValue);
				fieldValue = null;
			}
			fieldValue = map.get("Corporation-Delivery-HTTP-user name");
			if (fieldValue!= null && !fieldValue.equals("")) {
				httpDest.setUser(fieldValue);
				fieldValue = null;
			}
			fieldValue = map.get("Corporation-Delivery-HTTP-password");
			if (fieldValue!= null && !fieldValue.equals("")) {
				httpDest.setPassword(fieldValue);
				fieldValue = null;
			}
			fieldValue = map.get("Corporation-Delivery-HTTP-location");
			if (fieldValue!= null && !fieldValue.equals("")) {
				httpDest.setLocation(fieldValue);
				fieldValue = null;
			}
		}
		//https
		String httpsHost = map.get("Corporation-Delivery-HTTPS-host");
		if(httpsHost !=null && !httpsHost.equals("")) {
			httpsDest = new Destination();
			httpsDest.setHost(httpsHost);
			fieldValue = map.get("Corporation-Delivery-HTTPS-port");
			if (fieldValue!= null && !fieldValue.equals("")) {
				httpsDest.setPort(fieldValue);
				fieldValue = null;
			}
			fieldValue = map.get("Corporation-Delivery-HTTPS-user name");
			if (fieldValue!= null && !fieldValue.equals("")) {
				httpsDest.setUser(fieldValue);
				fieldValue = null;
			}
			fieldValue = map.get("Corporation-Delivery-HTTPS-password");
			if (fieldValue!= null && !fieldValue.equals("")) {
				httpsDest.setPassword(fieldValue);
				fieldValue = null;
			}
			fieldValue = map.get("Corporation-Delivery-HTTPS-location");
			if (fieldValue!= null && !fieldValue.equals("")) {
				httpsDest.setLocation(fieldValue);
				fieldValue = null;
			}
		}
		//ftp
		String ftpHost = map.get("Corporation-Delivery-FTP-host");
		if(ftpHost !=null && !ftpHost.equals("")) {
			ftpDest = new Destination();
			ftpDest.setHost(ftpHost);
			fieldValue = map.get("Corporation-Delivery-FTP-port");
			if (fieldValue!= null && !fieldValue.equals("")) {
				ftpDest.setPort(fieldValue);
				fieldValue = null;
			}
			fieldValue = map.get("Corporation-Delivery-FTP-user name");
			if (fieldValue!= null && !fieldValue.equals("")) {
				ftpDest.setUser(fieldValue);
				fieldValue = null;
			}
			fieldValue = map.get("Corporation-Delivery-FTP-password");
			if (fieldValue!= null && !fieldValue.equals("")) {
				ftpDest.setPassword(fieldValue);
				fieldValue = null;
			}
			fieldValue = map.get("Corporation-Delivery-FTP-location");
			if (fieldValue!= null && !fieldValue.equals("")) {
				ftpDest.setLocation(fieldValue);
				fieldValue = null;
			}
		}
		//smtp
		String smtp_EmailID = map.get("Corporation-Delivery-SMTP-EmailID");
		if(smtp_EmailID !=null && !smtp_EmailID.equals("")) {
			smtpDest = new Destination();		
			// An e-mail destination is its address, kept in the location as delivery reads it.
			smtpDest.setLocation(smtp_EmailID);
			fieldValue = null;
		}
		
		// Protocols are set only on destinations that were built, just before each is added.
		if (httpDest != null) {
			httpDest.setProtocol("http");
			dests.add(httpDest);
		}
		if (httpsDest != null) {
			httpsDest.setProtocol("https");
			dests.add(httpsDest);
		}
		if (ftpDest != null) {
			ftpDest.setProtocol("ftp");
			dests.add(ftpDest);
		}
		if (smtpDest != null) {
			smtpDest.setProtocol("smtp");
			dests.add(smtpDest);
		}
		return errors;
	}
	
	/**
	 * Copies the non-empty corporation cells. "Corporation-Deleted" is true only for "true",
	 * ignoring case. A retry count that is not numeric or exceeds 32767 throws
	 * NumberFormatException from parseShort, which fails the row.
	 */
	private static String[] populateCorporation(Map<String, String> map,Corporation corp, String[] errors) {
		String fieldValue=null;
		fieldValue = map.get("Corporation-Corporation name");
		if(fieldValue != null && !fieldValue.equals("")) {
			corp.setCorporationName(fieldValue);
			fieldValue = null;
		}
		fieldValue = map.get("Corporation-Unit name");
		if(fieldValue != null && !fieldValue.equals("")) {
			corp.setOrgUnitName(fieldValue);
			fieldValue = null;
		}
		fieldValue = map.get("Corporation-CA Certificate");
		if(fieldValue != null && !fieldValue.equals("")) {
			corp.setCACertificate(fieldValue);
			fieldValue = null;
		}
		fieldValue = map.get("Corporation-Certificate");
		if(fieldValue != null && !fieldValue.equals("")) {
			corp.setCertificate(fieldValue);
			fieldValue = null;
		}
		fieldValue = map.get("Corporation-Deleted");
		if(fieldValue != null && !fieldValue.equals("")) {
			corp.setDeleted(Boolean.parseBoolean(fieldValue));
			fieldValue = null;
		}
		fieldValue = map.get("Corporation-Delivery maximum retries");
		if(fieldValue != null && !fieldValue.equals("")) {
			corp.setDeliveryRetries(Short.parseShort(fieldValue));
			fieldValue = null;
		}
		fieldValue = map.get("Corporation-Partner type");
		if(fieldValue != null && !fieldValue.equals("")) {
			corp.setPartnerType(fieldValue);
			fieldValue = null;
		}
		else {
			corp.setPartnerType("TNServer");
		}
		fieldValue = map.get("Corporation-Preferred delivery method");
		if(fieldValue != null && !fieldValue.equals("")) {
			corp.setPreferredProtocol(fieldValue);
			fieldValue = null;
		}
		fieldValue = map.get("Corporation-Private key");
		if(fieldValue != null && !fieldValue.equals("")) {
			corp.setPrivateKey(fieldValue);
			fieldValue = null;
		}		
		return errors;
	}

	/**
	 * Copies the non-empty contact cells. The type is set to 2 whatever the type-name cell says,
	 * and exceptions propagate to the caller.
	 */
	private static String[] populateContact(Map<String, String> map,Contact contact, String[] errors)
			throws Exception {
		String fieldValue=null;
		try {
			fieldValue = map.get("Contact-Contact type");
			if(fieldValue != null && !fieldValue.equals("")) {
				contact.setTypeName(fieldValue);
				fieldValue = null;
			}
			contact.setType(new Short("2"));
			fieldValue = map.get("Contact-E-mail");
			if(fieldValue != null && !fieldValue.equals("")) {
				contact.setEmail(fieldValue);
				fieldValue = null;
			}
			fieldValue = map.get("Contact-Extension");
			if(fieldValue != null && !fieldValue.equals("")) {
				contact.setTelExt(fieldValue);
				fieldValue = null;
			}
			fieldValue = map.get("Contact-Fax");
			if(fieldValue != null && !fieldValue.equals("")) {
				contact.setFaxNo(fieldValue);
				fieldValue = null;
			}
			fieldValue = map.get("Contact-First name");
			if(fieldValue != null && !fieldValue.equals("")) {
				contact.setGivenName(fieldValue);
				fieldValue = null;
			}
			fieldValue = map.get("Contact-Last name");
			if(fieldValue != null && !fieldValue.equals("")) {
				contact.setSurname(fieldValue);
				fieldValue = null;
			}
			fieldValue = map.get("Contact-Pager");
			if(fieldValue != null && !fieldValue.equals("")) {
				contact.setPagerNo(fieldValue);
				fieldValue = null;
			}
			fieldValue = map.get("Contact-Role");
			if(fieldValue != null && !fieldValue.equals("")) {
				contact.setRole(fieldValue);
				fieldValue = null;
			}
			fieldValue = map.get("Contact-Telephone");
			if(fieldValue != null && !fieldValue.equals("")) {
				contact.setTelNo(fieldValue);
				fieldValue = null;
			}
		}
		catch (Exception e) {
			throw e;
		}
		return errors;
	}
	
	private static String[] populateAddress(Map<String, String> map,Address address,String[] errors)
	throws Exception {
		String fieldValue=null;
		try {
			fieldValue = map.get("Address-Address");
			if(fieldValue != null && !fieldValue.equals("")) {
				address.setLine1(fieldValue);
				fieldValue = null;
			}
			fieldValue = map.get("Address-AddressLine2");
			if(fieldValue != null && !fieldValue.equals("")) {
				address.setLine2(fieldValue);
				fieldValue = null;
			}
			fieldValue = map.get("Address-AddressLine3");
			if(fieldValue != null && !fieldValue.equals("")) {
				address.setLine3(fieldValue);
				fieldValue = null;
			}
			fieldValue = map.get("Address-City");
			if(fieldValue != null && !fieldValue.equals("")) {
				address.setCity(fieldValue);
				fieldValue = null;
			}
			fieldValue = map.get("Address-Country");			
			if(fieldValue != null && !fieldValue.equals("")) {
				address.setCountry(fieldValue);
				fieldValue = null;
			}
			fieldValue = map.get("Address-Postal code");
			if(fieldValue != null && !fieldValue.equals("")) {
				address.setZipPostalCode(fieldValue);
				fieldValue = null;
			}
			fieldValue = map.get("Address-State/Province");
			if(fieldValue != null && !fieldValue.equals("")) {
				address.setStateProvince(fieldValue);
				fieldValue = null;
			}
		}
		catch (Exception e) {
			throw e;
		}
		return errors;
	}
	
	/**
	 * 
	 * appends supplied string to the supplied string array. 
	 * 
	 * @param sList
	 * @param s
	 * @return modified string array
	 */
	public static String[] appendString(String sList[], final String s) {
		// Always returns a new array, so callers must keep the return value. A null list gives a
		// one-element array even when s is null. A non-null list with a null s is returned as it
		// is. For example, {"a"} plus "b" gives {"a","b"}.
		String outList[];
		if (sList == null) {
			outList = new String[1];
			outList[0] = s;
			return outList;
		}
		if (s == null)
			return sList;
		outList = new String[sList.length + 1];
		System.arraycopy(sList, 0, outList, 0, sList.length);
		outList[sList.length] = s;
		return outList;
	}
	
	/**
	 * Encodes the supplied string using the base64 encoding.
	 * @param stringVal  string to be encoded
	 * @return  encoded string
	 */
	public static String getEncString (String stringVal) {
		// Null input gives null. If the ASCII decode is unavailable, the platform default charset
		// is used instead.
		String encString = null;
		if (stringVal != null) {
			// The text is encoded as UTF-8, as getDecodedString reads it. Base64 output is ASCII.
			byte [] base64EncBytes = Base64.encode(stringVal.getBytes(StandardCharsets.UTF_8));
			try {
				encString = new String (base64EncBytes, "ASCII");
			} catch (UnsupportedEncodingException e) {
				encString = new String (base64EncBytes);
			}			
		}
		return encString;
	}
	
	/**
	 * Decodes the supplied encoded string. 
	 * @param encString
	 * @return  decoded string
	 */
	public static String getDecodedString(String encString) {
		// Null input gives null. The decoded bytes are read as UTF-8, the charset getEncString
		// encodes with.
		String decodedString = null;
		if (encString != null) {
			byte[] base64DecodedBytes = Base64.decode(encString.getBytes());
			try {
				decodedString = new String (base64DecodedBytes, "UTF-8");
			} catch(UnsupportedEncodingException e) {
				decodedString = new String (base64DecodedBytes);
			}
		}
		return decodedString;
	}
	
	/**
	 * Decodes the supplied array of encoded strings. 	 
	 * 
	 * @param encStringArr encoded strings
	 * @return  decoded strings
	 */
	public static String[] getDecodedStrings(String[] encStringArr) {
		// Null input gives null; each element is decoded separately, so a null element stays null.
		String[] decodedStringArr = null;
		if (encStringArr != null) {
			 decodedStringArr = new String [encStringArr.length];
			 for (int i=0; i<encStringArr.length;i++) {
				 decodedStringArr[i] = getDecodedString(encStringArr[i]);
			 }
		}
		return decodedStringArr;
	}	
	
	/**
	 * Replaces a stored profile under its existing partner ID in one connection with auto-commit
	 * off. It deletes the profile, removes the partner's users and orphan server accounts, writes
	 * the new profile, and commits. Any exception rolls back, records the stack trace on the
	 * report, and throws the decoded 8003 message.
	 */
	private static String[] updateExistingProfile(Profile prof, OnboardingAssetReport onb_ProfileReport, String[] errors)
	throws Exception {
		String partnerID = prof.getCorporation().getPartnerID();
		String corpName = prof.getCorporation().getCorporationName();
		Connection conn = null;
		try {
			conn = Datastore.getConnection();
			conn.setAutoCommit(false);
			ProfileStore.deleteProfile(partnerID, true, true, conn);
			// Collect the orphan users of the partner
			String[] orphanUsers = ProfileUserOps.getOrphanUsersForPartner(partnerID);
			
			// Delete existing users of the partner
			ProfileUserOps.deleteUsersForPartner(partnerID);
			
			if (orphanUsers != null) {
				for (int i = 0; i < orphanUsers.length; i++) {
					String username = orphanUsers[i];
					// Each account is deleted while the Administrator user is the current user.
					// The caller's user is restored in the finally block, even if the delete
					// throws.
					User usrCurr = InvokeState.getCurrentUser();
					User usrAdmin = UserManager.getUser("Administrator");
					InvokeState.setCurrentUser(usrAdmin);
					try {
						UserManager.deleteUser(username);
						// Logs message 4057 with the name of each deleted account.
						SystemLog2.logInfo(3, 4057, username);
					} finally {
						InvokeState.setCurrentUser(usrCurr);
					}
				}
			}
			
			ProfileStore.updateDeletedProfile(prof, conn);
			conn.commit();
			IData useraccounts = IDataFactory.create();
			IDataCursor cur = useraccounts.getCursor();
			ValuesEmulator.put(useraccounts, "partnerID", partnerID);
			prof.getUsers();
			// here we convert the vector to an IData array
			Vector usersV = new Vector();
			if (usersV.size() > 0) {
				IData[] accounts = new IData[usersV.size()];
				usersV.copyInto(accounts);
				cur.insertAfter("users", accounts);
			}
			conn.commit();
		} catch (Exception e) {
			conn.rollback();
			String error = PortalUtils.formatErrorMessage2("3", "8003", SystemLog2.clientFormat(3, 8003, corpName), null, null);	
			errors = appendString(errors, error);
			onb_ProfileReport.setStackTrace(SystemLog2.getStackTrace(e));
			throw new Exception(getDecodedErrorMessage(error));
		} finally {
			// Auto-commit is restored before the connection is returned, so the next user of that
			// pooled connection gets the default mode.
			if (conn != null) {
				conn.setAutoCommit(true);
				Datastore.releaseConnection(conn);
			}
		}
		return errors;
	}
	
	public static boolean isValidEmailAddress(String email) {
		   boolean result = true;
		   try {
		      InternetAddress emailAddr = new InternetAddress(email,true);
		      emailAddr.validate();
		   } catch (AddressException ex) {		      
		      result = false;
		   }
		   return result&&extendedEmailValidation(email);
	}	
	
	public static boolean extendedEmailValidation(String email){
		boolean isValid = false;
		 
		String expression = "^[\\w\\.-]+@([\\w\\-]+\\.)+[A-Z]{2,4}$";
	 
		CharSequence inputStr = email;
		Pattern pattern = Pattern.compile(expression,Pattern.CASE_INSENSITIVE);
		Matcher matcher = pattern.matcher(inputStr);
		if(matcher.matches()){
			isValid = true;
		}
		return isValid;
	}
	
	/**
	 * Builds an entry for the current user, stamped now, in class "Partner Onboarding". The
	 * related partner ID comes from a lookup by name. The brief text is message 8130, and the full
	 * text is 8131 formatted with the name, e-mail and message.
	 */
	public static ActivityLogEntry createActivityLog(String PartnerName, String EmailID, String fullMessage) {	
		
		ActivityLogEntry actLog = new ActivityLogEntry();
		User usrCurr = InvokeState.getCurrentUser();
		actLog.setB2BUser(usrCurr.getName());
		java.sql.Timestamp ts = new java.sql.Timestamp(System.currentTimeMillis());
		actLog.setEntryTimestamp(ts);
		actLog.setEntryClass("Partner Onboarding");
		try {
			String partnerID = ProfileOps.getProfileIdFromName(PartnerName, null);
			actLog.setRelatedPartnerId(partnerID);
		}
		catch(Exception e){
			// the related partner ID stays unset when the lookup fails
		}
		String fullMsg = SystemLog2.clientFormat(3, 8131,PartnerName,EmailID,fullMessage);
		actLog.setBriefMessage(SystemLog2.clientFormat(3, 8130));
		actLog.setFullMessage(fullMsg);
		return actLog;
	}	
	
	/**
	 * Writes each entry as " ", newline, " key : value", and ends with a newline. The order
	 * follows the map's key set, which a HashMap does not fix. For example, {"A":"1"} gives " \n A
	 * : 1\n" when the separator is "\n".
	 */
	public static String getFullMessageFromMap(Map<String,String> map) {
		String message = "";
		Set<String> keys = map.keySet();
		String[] keys1 = new String[keys.size()];
		keys.toArray(keys1);
		for(int i=0;i<keys.size();i++) {
			message = message + " " + newline+ " "+ keys1[i] +" : " + map.get(keys1[i]);
		}		
		return message+newline;
	}
	
	public static void insertActivityLog(String PartnerName, String emailID, String fullMessageString) {
		
		Vector<ActivityLogEntry> logs = new Vector<ActivityLogEntry>();
		
		// Cuts are made at "\n". On a platform whose separator is "\r\n", the search still finds
		// the "\n" at the end of each line.
		String newline = "\n";
		// Column limit for the full message. A message at or under it becomes a single entry.
		int activityFullMessageColSize = SQLLimits.getLimit("ActivityLog.FullMessage");
		if (fullMessageString.length() > activityFullMessageColSize) {
			
			String tempString = "";
							
			int count = 0;
			// Splits an over-long message into several log entries, each cut back to the last "\n"
			// inside the first (limit - 250) characters so the 250 spare characters can hold the
			// continuation markers. A window with no "\n" after its first character is cut at the
			// window end instead.
			while (fullMessageString.length() > activityFullMessageColSize){
								
				// With a limit of 1000, the window is 750 characters. If its last "\n" is at index
				// 700, the entry holds those 700 characters. The remainder, which starts with that
				// "\n", goes to the next pass.
				tempString = fullMessageString.substring(0, activityFullMessageColSize - 250);
				int cutIndex = tempString.lastIndexOf(newline);
				tempString = tempString.substring(0, cutIndex > 0 ? cutIndex : tempString.length());
				fullMessageString = fullMessageString.substring(tempString.length(), fullMessageString.length());
				tempString = tempString+newline;
				// The first chunk gets only the trailing 5026 text. Later chunks also start with
				// 5025, and the final remainder below gets a 5025 prefix only.
				if(count == 0) {
					
					tempString = tempString+newline+SystemLog2.clientFormat(2, 5026);
				}
				else {
					tempString=SystemLog2.clientFormat(2, 5025)+tempString+newline+SystemLog2.clientFormat(2, 5026);
				}
				logs.add(createActivityLog(PartnerName,emailID,tempString));
				count++;
			}
			tempString = SystemLog2.clientFormat(2, 5025)+newline+fullMessageString;
			logs.add(createActivityLog(PartnerName,emailID,tempString));
		}
		else {
			logs.add(createActivityLog(PartnerName,emailID,fullMessageString));
		}
		
		// Each entry is logged separately, in the order built, so the split pieces are stored in
		// sequence.
		if (logs != null && logs.size() > 0) {
			Iterator itr = logs.iterator();
			while(itr.hasNext()) {
				EventOperations.log((ActivityLogEntry)itr.next());
			}
		}
	
	}
	
}
