/*
 * Builds the payload of the document-processing-complete event from a document envelope.
 * getEventData copies envelope fields into an IData record and nests a Common record holding a
 * creation timestamp and the internal id. It adds one Attribute record per named attribute, then
 * wraps everything under a single DocumentProcessingComplete key. Several free-text fields pass
 * through the inherited XML escaping, while sender and receiver ids, system status, flags and
 * numbers go in unchanged.
 */
package com.zallador.app.tn.eda;

import com.wm.app.tn.db.BizDocAttributeStore;
import com.wm.app.tn.doc.BizDocAttribute;
import com.wm.app.tn.doc.BizDocEnvelope;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;

import java.sql.Timestamp;
import java.util.Enumeration;

public final class DocumentProcessingCompleteEventType extends AbstractEventFactory {

	@Override
	public String getEventType() {
		return EventTypes.DocumentProcessingCompleteEventType.getEventType();
	}

	@Override
	public Object getEventData(Object... objects) throws Exception {
		// Only the first argument is read. It must be a BizDocEnvelope or a ClassCastException is
		// thrown, and an empty argument list throws ArrayIndexOutOfBoundsException.
		BizDocEnvelope env = (BizDocEnvelope) objects[0];

		IData documentProcessingComplete = IDataFactory.create();
		IDataCursor documentProcessingCompleteCur = documentProcessingComplete.getCursor();
		
		IData eventDataObject = IDataFactory.create();
		IDataCursor cur = eventDataObject.getCursor();

		IData common = IDataFactory.create();
		IDataCursor commonCur = common.getCursor();

		// This timestamp records when the event is built, not when the document changed; the
		// change time is carried separately under LastModified.
		long currentTimeMillis = System.currentTimeMillis();
		Timestamp timeStamp = new Timestamp(currentTimeMillis);
		commonCur.insertAfter(EdaConstants.FLD_TIMESTAMP, timeStamp);

		commonCur.insertAfter(EdaConstants.FLD_DOCID, env.getInternalId());
		// insertAfter moves each cursor onto the new entry, so keys appear in call order: Common
		// first, then the envelope fields below.
		cur.insertAfter(EdaConstants.FLD_COMMON, common);
		commonCur.destroy();
		cur.insertAfter(EdaConstants.FLD_LASTMODIFIED, env.getLastModifiedTime());
		cur.insertAfter(EdaConstants.FLD_TYPEID, env.getDocType().getId());
		cur.insertAfter(EdaConstants.FLD_DOCUMENTID, encodeEventFieldData(env.getDocumentId()));
		cur.insertAfter(EdaConstants.FLD_SENDERID, env.getSenderId());
		cur.insertAfter(EdaConstants.FLD_RECEIVERID, env.getReceiverId());
		cur.insertAfter(EdaConstants.FLD_GROUPID, encodeEventFieldData(env.getGroupId()));
		cur.insertAfter(EdaConstants.FLD_CONVERSATIONID, encodeEventFieldData(env.getConversationId()));
		cur.insertAfter(EdaConstants.FLD_USERSTATUS, encodeEventFieldData(env.getUserStatus()));
		cur.insertAfter(EdaConstants.FLD_SYSTEMSTATUS, env.getSystemStatus());
		cur.insertAfter(EdaConstants.FLD_PERSISTED, env.isPersisted());
		cur.insertAfter(EdaConstants.FLD_LARGEDOCUMENT, env.isLargeDocument());
		cur.insertAfter(EdaConstants.FLD_ORIGINALSENDERID, encodeEventFieldData(env.getOriginalSenderId()));
		cur.insertAfter(EdaConstants.FLD_ORIGINALRECEIVERID, encodeEventFieldData(env.getOriginalReceiverId()));
		cur.insertAfter(EdaConstants.FLD_REPEATNUM, env.getRepeatNum());
		cur.insertAfter(EdaConstants.FLD_ROUTINGTYPE, encodeEventFieldData(env.getRoutingType()));
		IData attributes = IDataFactory.create();
		IDataCursor attributesCur = attributes.getCursor();
		Enumeration<String> attribNames = env.getAttributeNames();

		if (attribNames != null) {
			while (attribNames.hasMoreElements()) {
				String attribName = attribNames.nextElement();
				IData attribute = IDataFactory.create();
				IDataCursor attributeCur = attribute.getCursor();
				// The attribute definition is looked up by name only to pick how its value is
				// read; the record stores its id, not its name.
				BizDocAttribute bizAttrib = BizDocAttributeStore.getByName(attribName, false);
				attributeCur.insertAfter(EdaConstants.FLD_ID, bizAttrib.getId());

				// At most one branch applies, and an attribute whose definition matches none of
				// them gets an Id but no Value.
				if (bizAttrib.isString()) {
					attributeCur.insertAfter(EdaConstants.FLD_VALUE, encodeEventFieldData(env.getStringValue(attribName)));
				} else if (bizAttrib.isNumeric()) {
					attributeCur.insertAfter(EdaConstants.FLD_VALUE, env.getNumberValue(attribName));
				} else if (bizAttrib.isDate()) {
					attributeCur.insertAfter(EdaConstants.FLD_VALUE, env.getDateValue(attribName));
				} else if (bizAttrib.isStringList()) {
					// List attributes write one Value key per element, so a string list of three
					// items yields Id followed by three Value entries.
					String[] stringValues = env.getStringListValue(attribName);
					for (String sValue : stringValues) {
						attributeCur.insertAfter(EdaConstants.FLD_VALUE, encodeEventFieldData(sValue));
					}
				} else if (bizAttrib.isNumberList()) {
					Double[] numberValues = env.getNumberListValue(attribName);
					for (Double nValue : numberValues) {
						attributeCur.insertAfter(EdaConstants.FLD_VALUE, nValue);
					}
				} else if (bizAttrib.isDateList()) {
					Timestamp[] dateValues = env.getDateListValue(attribName);
					for (Timestamp dValue : dateValues) {
						attributeCur.insertAfter(EdaConstants.FLD_VALUE, dValue);
					}
				}
				// Every Attribute record is appended under the same key, so Attributes holds
				// repeated Attribute keys rather than an array.
				attributesCur.insertAfter(EdaConstants.FLD_ATTRIBUTE, attribute);
				attributeCur.destroy();
			}
		}
		attributesCur.destroy();
		cur.insertAfter(EdaConstants.FLD_ATTRIBUTES, attributes);
		// The body is wrapped in a one-key record, so consumers must step into
		// DocumentProcessingComplete before reading any field.
		documentProcessingCompleteCur.insertAfter("DocumentProcessingComplete", eventDataObject);
		cur.destroy();
		documentProcessingCompleteCur.destroy();

		return documentProcessingComplete;
	}

}
