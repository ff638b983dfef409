package com.zallador.app.tn.eda;

import com.wm.app.tn.delivery.GuaranteedJob;

/**
 * Builds the StartDelivery event body from a delivery task that was just stored and started (or
 * held).
 */
public final class StartDeliveryEventType extends AbstractEventFactory {

	@Override
	public String getEventType() {
		return EventTypes.StartDeliveryEventType.getEventType();
	}

	@Override
	public Object getEventData(Object... objects) throws Exception {
		// objects[0] must be the GuaranteedJob. The body is shared with the other delivery-task
		// events.
		return EventBodies.job(this, (GuaranteedJob) objects[0]);
	}

}
