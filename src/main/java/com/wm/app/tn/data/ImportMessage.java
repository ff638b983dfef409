package com.wm.app.tn.data;

/**
 * One result of an import: the asset it concerns, its status (one of the
 * DataConstants.IMPORT_MSG_* codes) and, for warnings and errors, a message and stack trace.
 */
public class ImportMessage {

	private String assetType;
	private String id;
	private String name;
	private int status;
	private String message;
	private String stackTrace;

	public ImportMessage(String assetType, String id, String name, int status, String message, String stackTrace) {
		this.assetType = assetType;
		this.id = id;
		this.name = name;
		this.status = status;
		this.message = message;
		this.stackTrace = stackTrace;
	}

	public String getAssetType() {
		return assetType;
	}

	public String getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public int getStatus() {
		return status;
	}

	public String getMessage() {
		return message;
	}

	/**
	 * Only the message and stack trace can change after construction; the asset type, id, name and
	 * status stay as given.
	 */
	public void setMessage(String message) {
		this.message = message;
	}

	public String getStackTrace() {
		return stackTrace;
	}

	public void setStackTrace(String stackTrace) {
		this.stackTrace = stackTrace;
	}
}
