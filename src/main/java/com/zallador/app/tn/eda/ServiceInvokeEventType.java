package com.zallador.app.tn.eda;

import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;

/**
 * Builds the ServiceInvoke event body from the internal document id, the name of the service a
 * processing rule invoked and the invoke type (sync, async or reliable).
 */
public final class ServiceInvokeEventType extends AbstractEventFactory {

	@Override
	public String getEventType() {
		return EventTypes.ServiceInvokeEventType.getEventType();
	}

	@Override
	public Object getEventData(Object... objects) throws Exception {
		IData body = IDataFactory.create();
		IDataCursor cur = body.getCursor();
		// Argument order is document id, service name, invoke type. Only the two names are
		// encoded.
		cur.insertAfter(EdaConstants.FLD_COMMON, EventBodies.common((String) objects[0]));
		cur.insertAfter(EdaConstants.FLD_SERVICENAME, encodeEventFieldData((String) objects[1]));
		cur.insertAfter(EdaConstants.FLD_INVOKETYPE, encodeEventFieldData((String) objects[2]));
		cur.destroy();
		return EventBodies.wrap(this, body);
	}

}
