package com.zallador.app.tn.eda;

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
		// objects[1] may be null or empty. Both give Success with no Errors.
		return EventBodies.check(this, (String) objects[0], (List<?>) objects[1]);
	}

}
