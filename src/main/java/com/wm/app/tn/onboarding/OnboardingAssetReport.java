/*
 * Holds the outcome of onboarding one asset (its type, ID, status, messages and stack trace) and
 * converts it to and from an IData record. Plain getters and setters store values unchanged; only
 * the IData paths pass messages and the stack trace through UploadDataUtil, decoding on read and
 * encoding on write.
 */
package com.wm.app.tn.onboarding;

import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;

public class OnboardingAssetReport {

	private String assetType;
	private String assetID;
	private String status;
	private String[] messages;
	private String stackTrace;

	public OnboardingAssetReport() {
		super();
	}

	/**
	 * The id argument is stored as assetID, the key used when writing the report out.
	 */
	public OnboardingAssetReport(String assetType, String id, String status, String[] messages, String stackTrace) {
		super();
		this.assetType = assetType;
		this.assetID = id;
		this.status = status;
		this.messages = messages;
		this.stackTrace = stackTrace;
	}
	
	/**
	 * Copies only the keys present, so an absent key, or a null IData, leaves that field null. The
	 * stack trace is read from the lowercase key "stacktrace", the same key getAsseetReportIData
	 * writes.
	 */
	public OnboardingAssetReport(IData assetReport) {
		if(assetReport != null){
			IDataCursor assetRprtCur = assetReport.getCursor();
			if(assetRprtCur.first("assetType")){
				assetType = (String) assetRprtCur.getValue();
			}
			if(assetRprtCur.first("assetID")){
				assetID = (String) assetRprtCur.getValue();
			}
			if(assetRprtCur.first("status")){
				status = (String) assetRprtCur.getValue();
			}
			if(assetRprtCur.first("messages")){
				// The value must be a String array; any other type stored under "messages" makes
				// this cast throw ClassCastException.
				messages = (String[]) assetRprtCur.getValue();
				messages = UploadDataUtil.getDecodedStrings(messages); //Decode messages strings to avoid string coercion errors while debugging/logging.
			}
			if(assetRprtCur.first("stacktrace")){
				stackTrace = (String) assetRprtCur.getValue();
				stackTrace = UploadDataUtil.getDecodedString(stackTrace); //Decode stack trace string to avoid exception string coercion errors while debugging/logging.
			}
		}
	}
	public String getAssetType() {
		return assetType;
	}

	public void setAssetType(String assetType) {
		this.assetType = assetType;
	}

	public String getAssetID() {
		return assetID;
	}

	public void setAssetID(String assetID) {
		this.assetID = assetID;
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public String[] getMessages() {
		return messages;
	}

	public void setMessages(String[] messages) {
		this.messages = messages;
	}

	public String getStackTrace() {
		return stackTrace;
	}

	public void setStackTrace(String stackTrace) {
		this.stackTrace = stackTrace;
	}
	
	/**
	 * Returns null when assetType is null, so callers must check the result. Messages and the
	 * stack trace are written encoded, which mirrors the IData constructor's decoding of them.
	 */
	public IData getAsseetReportIData(){
		IData assetReport = null;
		if(this.assetType != null){
			assetReport = IDataFactory.create();
			IDataCursor assetReportCur = assetReport.getCursor();
			assetReportCur.insertAfter("assetType", assetType);
			assetReportCur.insertAfter("assetID", assetID);
			assetReportCur.insertAfter("status", status);
			String[] encMessages = null;
			// A null messages array is still written, as a null "messages" entry, so the key is
			// always present in the output.
			if (messages != null) {
				encMessages = new String[messages.length];
				for (int i = 0; i < messages.length; i++)
					encMessages[i] = UploadDataUtil.getEncString(messages[i]);
			}
			assetReportCur.insertAfter("messages", encMessages);
			
			assetReportCur.insertAfter("stacktrace", UploadDataUtil.getEncString(stackTrace));
			
			// Released only after every key has been inserted; the returned IData stays usable
			// without the cursor.
			assetReportCur.destroy();
		}
		return assetReport;
	}
 
}
