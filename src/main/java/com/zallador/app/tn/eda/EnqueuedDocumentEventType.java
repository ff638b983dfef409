package com.zallador.app.tn.eda;

import com.wm.app.tn.delivery.GuaranteedJob;

/**
 * Builds the EnqueuedDocument event body from the delivery task that put a document on a
 * delivery queue.
 */
public final class EnqueuedDocumentEventType extends AbstractEventFactory {

	@Override
	public String getEventType() {
		return EventTypes.EnqueuedDocumentEventType.getEventType();
	}

	@Override
	public Object getEventData(Object... objects) throws Exception {
		// objects[0] must be the GuaranteedJob. The body matches StartDelivery's; only the outer
		// key differs.
		return EventBodies.job(this, (GuaranteedJob) objects[0]);
	}

}
