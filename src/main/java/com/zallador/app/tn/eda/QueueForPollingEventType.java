package com.zallador.app.tn.eda;

import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;

/**
 * Builds the QueueForPolling event body from the internal document id of the document made
 * pollable.
 */
public final class QueueForPollingEventType extends AbstractEventFactory {

	@Override
	public String getEventType() {
		return EventTypes.QueueForPollingEventType.getEventType();
	}

	@Override
	public Object getEventData(Object... objects) throws Exception {
		IData body = IDataFactory.create();
		IDataCursor cur = body.getCursor();
		// objects[0] is the internal document id. Common is the only field, so the event states
		// just which document and when.
		cur.insertAfter(EdaConstants.FLD_COMMON, EventBodies.common((String) objects[0]));
		cur.destroy();
		return EventBodies.wrap(this, body);
	}

}
