package com.zallador.app.tn.eda;

import com.wm.app.b2b.server.Service;
import com.wm.app.b2b.server.ServiceException;
import com.wm.app.tn.err.SystemLog2;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;

/**
 * Publishes events by calling the Integration Server service pub.event.nerv:send.
 */
public class ISEventPublisher implements IEventPublisher {
	
	@Override
	public void publish(AbstractEventFactory eventType, Object... eventData) throws Exception {
		// Throws NullPointerException if eventType is null, which createFactory returns when it
		// fails.
		emitISEvent(eventType.getEventType(), eventType.getEventData(eventData));
	}
	
	/**
	 * Emits event to the IS Nerv notification layer.
	 * 
	 * Error logging if a service exception occurs.
	 * 
	 * @param eventType
	 *            The event type to emit.
	 * @param eventData
	 *            The IData of event data this event will contain.
	 */
	private static void emitISEvent(String eventType, Object eventData) throws Exception {
		try {
			// The event data must be an IData; any other object fails this cast with
			// ClassCastException.
			IData inputDocument = getInputs(eventType, (IData) eventData);
			invoke(inputDocument);
		} catch (ServiceException e) {
			// Only a ServiceException is logged and absorbed here; any other exception goes to the
			// caller.
			SystemLog2.logError(2, 2020);
			SystemLog2.logError(e.getLocalizedMessage());
		}
	}

	/**
	 * Returns the inputs required for the event send service.
	 * 
	 * @param eventData
	 *            The IData of event data this event will contain.
	 * @return The inputs required for the event send service
	 */
	private static IData getInputs(String eventType, IData eventData) throws Exception {
		IData out = IDataFactory.create();
		IDataCursor idc = out.getCursor();
		// documentTypeName and endpointUris are passed as explicit nulls, and only the event is
		// set.
		idc.insertAfter("documentTypeName", null);
		idc.insertAfter("event", getEvent(eventType, eventData));
		idc.insertAfter("endpointUris", null);
		idc.destroy();
		return out;
	}

	/**
	 * Returns the IData that contains the header of the event.
	 * 
	 * @param eventType
	 *            The event type to emit.
	 * @return The header of the event.
	 */
	private static IData getEventHeader(String eventType) {
		IData out = IDataFactory.create();
		IDataCursor idc = out.getCursor();
		// The header marks the message as an Event whose Type is the qualified event type name.
		idc.insertAfter("Kind", "Event");
		idc.insertAfter("Type", eventType);
		idc.destroy();
		return out;
	}

	/**
	 * Returns the IData that contains the event.
	 * 
	 * @param eventType
	 *            The event type to emit.
	 * @param eventData
	 *            The IData of event data this event will contain.
	 * @return The IData that contains the header and body of the event.
	 */
	private static IData getEvent(String eventType, IData eventData) throws Exception {
		IData out = IDataFactory.create();
		IDataCursor idc = out.getCursor();
		idc.insertAfter("header", getEventHeader(eventType));
		idc.insertAfter("body", eventData);
		idc.destroy();

		return out;
	}

	/**
	 * Invoke the event send service.
	 * 
	 * @param inputDocument
	 *            The inputs required for the event send service.
	 */
	private static void invoke(IData inputDocument) throws Exception {
		Service.doInvoke("pub.event.nerv", "send", inputDocument);
	}
}
