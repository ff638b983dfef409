package com.zallador.app.tn.eda;

import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;

/**
 * Builds the UserStatusChanged event body from the internal document id and its new user status.
 */
public final class UserStatusChangedEventType extends AbstractEventFactory {

	@Override
	public String getEventType() {
		return EventTypes.UserStatusChangedEventType.getEventType();
	}

	@Override
	public Object getEventData(Object... objects) throws Exception {
		IData body = IDataFactory.create();
		IDataCursor cur = body.getCursor();
		cur.insertAfter(EdaConstants.FLD_COMMON, EventBodies.common((String) objects[0]));
		// The status passes through encodeEventFieldData; the id in Common does not.
		cur.insertAfter(EdaConstants.FLD_CHANGEDUSERSTATUS, encodeEventFieldData((String) objects[1]));
		cur.destroy();
		return EventBodies.wrap(this, body);
	}

}
