/*
 * Keeps one shared factory instance per event type, created on first request by reflection from
 * the type's name. Each subclass supplies a type string and builds an event payload from caller
 * arguments, escaping text fields for XML through the common helper.
 */
package com.zallador.app.tn.eda;

import com.wm.app.tn.err.SystemLog2;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang.StringEscapeUtils;

public abstract class AbstractEventFactory {
	
	private static Map<EventTypes, AbstractEventFactory> eventTypesPool = new HashMap<EventTypes, AbstractEventFactory>();
	
	public static synchronized AbstractEventFactory createFactory(EventTypes eventType) {
		try {
			// If the class is missing or cannot be instantiated, the error is logged and null is
			// returned, so callers must check the result.
			if (!eventTypesPool.containsKey(eventType)){
				eventTypesPool.put(eventType, EventTypes.getClazz(eventType).newInstance());
			}
			return eventTypesPool.get(eventType);
		} catch (InstantiationException e) {
			SystemLog2.logError(e.getLocalizedMessage());
		} catch (IllegalAccessException e) {
			SystemLog2.logError(e.getLocalizedMessage());
		} catch (ClassNotFoundException e) {
			SystemLog2.logError(e.getLocalizedMessage());
		}
		return null;
	}

	public abstract String getEventType();
	public abstract Object getEventData(Object... eventData) throws Exception;
		
	public String encodeEventFieldData(String fieldData) {
		return StringEscapeUtils.escapeXml(fieldData);
	}

}
