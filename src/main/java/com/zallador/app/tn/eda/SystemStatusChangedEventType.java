package com.zallador.app.tn.eda;

import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;

/**
 * Builds the SystemStatusChanged event body from the internal document id and its new system
 * (routing) status.
 */
public final class SystemStatusChangedEventType extends AbstractEventFactory {

	@Override
	public String getEventType() {
		return EventTypes.SystemStatusChangedEventType.getEventType();
	}

	@Override
	public Object getEventData(Object... objects) throws Exception {
		IData body = IDataFactory.create();
		IDataCursor cur = body.getCursor();
		cur.insertAfter(EdaConstants.FLD_COMMON, EventBodies.common((String) objects[0]));
		// The new status is stored as given, without a cast or encoding. Any object type passes
		// through.
		cur.insertAfter(EdaConstants.FLD_CHANGEDSYSTEMSTATUS, objects[1]);
		cur.destroy();
		return EventBodies.wrap(this, body);
	}

}
