package com.zallador.app.tn.eda;

import java.util.List;

/**
 * Builds the Verification event body from the internal document id and the list of error
 * messages the verification step recorded (empty when it succeeded).
 */
public final class VerificationEventType extends AbstractEventFactory {

	@Override
	public String getEventType() {
		return EventTypes.VerificationEventType.getEventType();
	}

	@Override
	public Object getEventData(Object... objects) throws Exception {
		// objects[1] may be null or empty. Both give Success with no Errors.
		return EventBodies.check(this, (String) objects[0], (List<?>) objects[1]);
	}

}
