/*
 * Turns a saved BizDocEnvelope into the DocumentPersisted event. The body IData holds a common
 * block built from the internal id, then the envelope's flags, modified time, type id, ids and
 * statuses, and EventBodies.wrap packs it with this factory.
 */
package com.zallador.app.tn.eda;

import com.wm.app.tn.doc.BizDocEnvelope;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;

/**
 * Builds the DocumentPersisted event body from the BizDocEnvelope that was saved.
 */
public final class DocumentPersistedEventType extends AbstractEventFactory {

	@Override
	public String getEventType() {
		return EventTypes.DocumentPersistedEventType.getEventType();
	}

	@Override
	public Object getEventData(Object... objects) throws Exception {
		// Only the first argument is read, and it must be a BizDocEnvelope or the cast throws.
		BizDocEnvelope env = (BizDocEnvelope) objects[0];

		IData body = IDataFactory.create();
		IDataCursor cur = body.getCursor();
		cur.insertAfter(EdaConstants.FLD_COMMON, EventBodies.common(env.getInternalId()));
		cur.insertAfter(EdaConstants.FLD_PERSISTED, env.isPersisted());
		cur.insertAfter(EdaConstants.FLD_LASTMODIFIED, env.getLastModifiedTime());
		// A document with no type gets a null type id instead of failing on getDocType().getId().
		cur.insertAfter(EdaConstants.FLD_TYPEID, env.getDocType() == null ? null : env.getDocType().getId());
		// Free-text envelope fields are XML-escaped, ids and statuses inserted as they are.
		cur.insertAfter(EdaConstants.FLD_DOCUMENTID, encodeEventFieldData(env.getDocumentId()));
		cur.insertAfter(EdaConstants.FLD_SENDERID, env.getSenderId());
		cur.insertAfter(EdaConstants.FLD_RECEIVERID, env.getReceiverId());
		cur.insertAfter(EdaConstants.FLD_GROUPID, encodeEventFieldData(env.getGroupId()));
		cur.insertAfter(EdaConstants.FLD_CONVERSATIONID, encodeEventFieldData(env.getConversationId()));
		cur.insertAfter(EdaConstants.FLD_USERSTATUS, encodeEventFieldData(env.getUserStatus()));
		cur.insertAfter(EdaConstants.FLD_SYSTEMSTATUS, env.getSystemStatus());
		cur.insertAfter(EdaConstants.FLD_LARGEDOCUMENT, env.isLargeDocument());
		cur.destroy();
		return EventBodies.wrap(this, body);
	}

}
