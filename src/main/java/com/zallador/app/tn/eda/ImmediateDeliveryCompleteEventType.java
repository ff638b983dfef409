package com.zallador.app.tn.eda;

import com.wm.app.tn.delivery.GuaranteedJob;

/**
 * Builds the ImmediateDeliveryComplete event body from a delivery task that finished
 * successfully.
 */
public final class ImmediateDeliveryCompleteEventType extends AbstractEventFactory {

	@Override
	public String getEventType() {
		return EventTypes.ImmediateDeliveryCompleteEventType.getEventType();
	}

	@Override
	public Object getEventData(Object... objects) throws Exception {
		// Same job body as StartDelivery and EnqueuedDocument. Only the outer key from
		// getEventType differs.
		return EventBodies.job(this, (GuaranteedJob) objects[0]);
	}

}
