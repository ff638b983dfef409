package com.zallador.app.tn.eda;

import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;

import java.util.List;

/**
 * Builds the Validation event body from the internal document id and the list of error
 * messages the validation step recorded (empty when it succeeded).
 */
public final class ValidationEventType extends AbstractEventFactory {

	@Override
	public String getEventType() {
		return EventTypes.ValidationEventType.getEventType();
	}

	@Override
	public Object getEventData(Object... objects) throws Exception {
		String docId = (String) objects[0];
		List<?> errors = (List<?>) objects[1];

		IData body = IDataFactory.create();
		IDataCursor cur = body.getCursor();
		cur.insertAfter(EdaConstants.FLD_COMMON, EventBodies.common(docId));
		cur.insertAfter(EdaConstants.FLD_SUCCESS, errors == null || errors.isEmpty());
		// One Errors entry per message, under the same key.
		if (errors != null) {
			for (Object error : errors) {
				cur.insertAfter(EdaConstants.FLD_ERRORS, encodeEventFieldData(String.valueOf(error)));
			}
		}
		cur.destroy();
		return EventBodies.wrap(this, body);
	}

}
