/*
 * Holds the field-name strings shared across EDI-related code, one public constant per field, with
 * no behaviour of its own.
 */
package com.wm.app.tn.portal;

/**
 * Contains shared field name constants.
 */
public class EDISharedConstants {

	public static final String FIELD_ID_PARTNER_ID = "PartnerID";
	public static final String FIELD_ID_SENDER_ID = "SenderID";
	public static final String FIELD_ID_RECEIVER_ID = "ReceiverID";
	public static final String FIELD_ID_SENDER_QUAL = "SenderQual";
	public static final String FIELD_ID_RECEIVER_QUAL = "ReceiverQual";
	public static final String FIELD_ID_SENDER = "Sender";
	public static final String FIELD_ID_RECEIVER = "Receiver";
	public static final String FIELD_ID_PROD_MODE = "ProdMode";
	public static final String FIELD_ID_STANDARD = "Standard";
	public static final String FIELD_ID_VERSION = "Version";
	/**
	 * Each value is a literal key, so changing a string changes the key read or written by every
	 * user of that constant.
	 */
	public static final String FIELD_ID_GROUP_TYPE_ENV = "searchGroupTypeEnv";
	public static final String FIELD_ID_GROUP_TYPE_GRP = "searchGroupTypeGroups";

	/**
	 * Name for the groupType property.
	 */
	public static final String FIELD_ID_GROUP_TYPE = "GroupType";


}
