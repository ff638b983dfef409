package com.zallador.app.tn.eda;

import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;

/**
 * Builds the AlertEmail event body from the internal document id (null when the alert concerns no
 * document) and the address list the alert was mailed to.
 */
public final class AlertEmailEventType extends AbstractEventFactory {

	@Override
	public String getEventType() {
		return EventTypes.AlertEmailEventType.getEventType();
	}

	@Override
	public Object getEventData(Object... objects) throws Exception {
		IData body = IDataFactory.create();
		IDataCursor cur = body.getCursor();
		// objects[0] is the document id and objects[1] the address list; each must be a String or
		// null, or the cast throws.
		cur.insertAfter(EdaConstants.FLD_COMMON, EventBodies.common((String) objects[0]));
		// The address list is encoded like the free-text fields of other event bodies.
		cur.insertAfter(EdaConstants.FLD_EMAILTO, encodeEventFieldData((String) objects[1]));
		cur.destroy();
		return EventBodies.wrap(this, body);
	}

}
