/*
 * Holds the delivery settings for a web service connector call and converts them to and from an
 * IData with two top-level keys. "DeliveryParams" holds a nested IData with the connector name,
 * mapping service, input and output parameter names and six boolean flags, while "WSCParams"
 * carries serviceData as it is. setIData fills the fields from such an IData and getIData builds a
 * new one from the fields, using the same key names, so each produces the layout the other reads.
 */
package com.wm.app.tn.profile;

import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.ValuesEmulator;

public class WSDeliveryData {

	//WSC delivery parameters
	private String wscName = null;
	private String wscInputParam;
	private String wscOutputParam;
	private String mappingService;
	private boolean secure;
	private boolean sign;
	private boolean verify;
	private boolean encrypt;
	private boolean decrypt;
	private boolean createNewDocument;
	/**
	 * Kept as a plain Object because it takes whatever value the WSCParams key holds, with no
	 * conversion in either direction.
	 */
	private Object  serviceData;
	
	/**
	 * @return Returns the wscName.
	 */
	public String getWscName() {
		return wscName;
	}
	/**
	 * @param wscName The wscName to set.
	 */
	public void setWscName(String wscName) {
		this.wscName = wscName;
	}
	/**
	 * @return Returns the wscInputParam.
	 */
	public String getWscInputParam() {
		return wscInputParam;
	}
	/**
	 * @param wscInputParam The wscInputParam to set.
	 */
	public void setWscInputParam(String wscInputParam) {
		this.wscInputParam = wscInputParam;
	}
	/**
	 * @return Returns the wscOutputParam.
	 */
	public String getWscOutputParam() {
		return wscOutputParam;
	}
	/**
	 * @param wscOutputParam The wscOutputParam to set.
	 */
	public void setWscOutputParam(String wscOutputParam) {
		this.wscOutputParam = wscOutputParam;
	}
	/**
	 * @return Returns the isSecure.
	 */
	public boolean isSecure() {
		return secure;
	}
	/**
	 * @param isSecure The isSecure to set.
	 */
	public void setSecure(boolean isSecure) {
		this.secure = isSecure;
	}
	/**
	 * @return Returns the createNewDocument.
	 */
	public boolean isCreateNewDocument() {
		return createNewDocument;
	}
	/**
	 * @param createNewDocument The createNewDocument to set.
	 */
	public void setCreateNewDocument(boolean createNewDocument) {
		this.createNewDocument = createNewDocument;
	}
	/**
	 * @return Returns the serviceData.
	 */
	public Object getServiceData() {
		return serviceData;
	}
	/**
	 * @param serviceData The serviceData to set.
	 */
	public void setServiceData(Object serviceData) {
		this.serviceData = serviceData;
	}
	/**
	 * @return Returns the mappingService.
	 */
	public String getMappingService() {
		return mappingService;
	}
	/**
	 * @param mappingService The mappingService to set.
	 */
	public void setMappingService(String mappingService) {
		this.mappingService = mappingService;
	}
	
	public boolean isSign() {
		return sign;
	}
	public void setSign(boolean shouldSign) {
		this.sign = shouldSign;
	}
	public boolean isVerify() {
		return verify;
	}
	public void setVerify(boolean shouldVerify) {
		this.verify = shouldVerify;
	}
	public boolean isEncrypt() {
		return encrypt;
	}
	public void setEncrypt(boolean shouldEncrypt) {
		this.encrypt = shouldEncrypt;
	}
	public boolean isDecrypt() {
		return decrypt;
	}
	public void setDecrypt(boolean shouldDecrypt) {
		this.decrypt = shouldDecrypt;
	}
	public void setIData(IData data){
		// A null input returns at once and leaves every field with its previous value.
		if(data == null) return ;
		
		//set serviceData
		setServiceData(ValuesEmulator.get(data, "WSCParams"));
		
		//set deliveryParameters
		IData delData = (IData)ValuesEmulator.get(data, "DeliveryParams");
		// Without a DeliveryParams entry, the name, service and parameter fields and all six flags
		// keep their previous values; only serviceData has changed.
		if(delData != null){
			setWscName(ValuesEmulator.getString(delData, "WSCName"));
			setMappingService(ValuesEmulator.getString(delData, "MappingService"));
			setWscInputParam(ValuesEmulator.getString(delData, "WSCInputParam"));
			setWscOutputParam(ValuesEmulator.getString(delData, "WSCOutputParam"));
			// The six flags are read with getBoolean under the same key names that getIData
			// writes.
			setSecure(ValuesEmulator.getBoolean(delData, "Secure"));
			setSign(ValuesEmulator.getBoolean(delData, "Sign"));
			setVerify(ValuesEmulator.getBoolean(delData, "Verify"));
			setEncrypt(ValuesEmulator.getBoolean(delData, "Encrypt"));
			setDecrypt(ValuesEmulator.getBoolean(delData, "Decrypt"));
			setCreateNewDocument(ValuesEmulator.getBoolean(delData, "CreateNewDocument"));
		}
	}
	
	/**
	 * Each call builds a fresh pair of IData objects, so later changes to the returned data do not
	 * alter this object's fields.
	 */
	public IData getIData() {
		IDataCursor v_cursor;
		
		//Delivery Parameters construct
		IData delData = IDataFactory.create();
		v_cursor = delData.getCursor();
		v_cursor.insertAfter("WSCName", getWscName());
		v_cursor.insertAfter("MappingService", getMappingService());
		v_cursor.insertAfter("WSCInputParam", getWscInputParam());
		v_cursor.insertAfter("WSCOutputParam", getWscOutputParam());
		// The boolean flags are autoboxed to Boolean objects here, because insertAfter takes an
		// Object value.
		v_cursor.insertAfter("Secure", isSecure());
		v_cursor.insertAfter("Sign", isSign());
		v_cursor.insertAfter("Verify", isVerify());
		v_cursor.insertAfter("Encrypt", isEncrypt());
		v_cursor.insertAfter("Decrypt", isDecrypt());
		v_cursor.insertAfter("CreateNewDocument", isCreateNewDocument());
		// The cursor is released before delData is nested under the outer document, and the same
		// variable is then reused for the outer cursor.
		v_cursor.destroy();
		
		//Output Parameter construct
		IData data = IDataFactory.create();
		v_cursor = data.getCursor();
		// Writing DeliveryParams first and WSCParams second fixes the key order of the returned
		// document.
		v_cursor.insertAfter("DeliveryParams", delData);
		v_cursor.insertAfter("WSCParams", getServiceData());
		v_cursor.destroy();
		
		 return data;
	}
}
