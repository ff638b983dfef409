package com.zallador.app.tn.eda;

/**
 * Sends one event, built by its factory from the caller's arguments, to wherever events go.
 */
public interface IEventPublisher {

	/**
	 * Argument order and types are fixed by each factory's getEventData. A wrong order fails there
	 * with a cast exception.
	 */
	public void publish(AbstractEventFactory eventType, Object... eventData) throws Exception;

}
