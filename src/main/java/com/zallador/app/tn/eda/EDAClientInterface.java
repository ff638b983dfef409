package com.zallador.app.tn.eda;

import com.wm.app.tn.err.SystemLog2;

/**
 * Entry point the server code uses to publish events. Publishing never stops the caller: a failure
 * (including a factory that could not be created) is logged and dropped.
 */
public final class EDAClientInterface {

	/**
	 * One publisher serves all callers, made when the class loads.
	 */
	private static final IEventPublisher publisher = new ISEventPublisher();

	private EDAClientInterface() {
	}

	public static void publish(AbstractEventFactory eventType, Object... eventData) {
		if (eventType == null) {
			SystemLog2.logError("Event not published: no event factory");
			return;
		}
		try {
			publisher.publish(eventType, eventData);
		} catch (Exception e) {
			SystemLog2.logError("Event " + eventType.getEventType() + " not published: " + e);
		}
	}
}
