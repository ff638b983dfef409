package com.zallador.app.tn.eda;

import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;

/**
 * Builds the RelatedDocuments event body from the internal ids of the two documents a
 * relationship joins and the relationship's name.
 */
public final class RelatedDocumentsEventType extends AbstractEventFactory {

	@Override
	public String getEventType() {
		return EventTypes.RelatedDocumentsEventType.getEventType();
	}

	@Override
	public Object getEventData(Object... objects) throws Exception {
		// The source document's id is also Common's document id.
		String from = (String) objects[0];

		IData body = IDataFactory.create();
		IDataCursor cur = body.getCursor();
		cur.insertAfter(EdaConstants.FLD_COMMON, EventBodies.common(from));
		cur.insertAfter(EdaConstants.FLD_FROMDOC, from);
		// The target id goes in as given. Only the relationship name passes through
		// encodeEventFieldData.
		cur.insertAfter(EdaConstants.FLD_TODOC, objects[1]);
		cur.insertAfter(EdaConstants.FLD_RELATIONSHIP, encodeEventFieldData((String) objects[2]));
		cur.destroy();
		return EventBodies.wrap(this, body);
	}

}
