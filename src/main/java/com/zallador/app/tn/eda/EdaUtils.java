package com.zallador.app.tn.eda;

/**
 * Tells whether a group of events is to be published, from the server settings (system
 * properties) named in EdaConstants; each is off unless set to true.
 */
public final class EdaUtils {

	private EdaUtils() {
	}

	public static boolean isTransactionEventsPublishable() {
		return isSet(EdaConstants.PROP_EVENTS_TRANSACTIONS);
	}

	public static boolean isDeliveryTasksEventsPublishable() {
		return isSet(EdaConstants.PROP_EVENTS_DELIVERY_TASKS);
	}

	public static boolean isServiceExecutionTasksEventsPublishable() {
		return isSet(EdaConstants.PROP_EVENTS_SERVICE_EXECUTION_TASKS);
	}

	public static boolean isUserInitiatedEventsPublishable() {
		return isSet(EdaConstants.PROP_EVENTS_USER_INITIATED);
	}

	private static boolean isSet(String property) {
		// The default applies only when the property is unset; case and surrounding spaces are
		// ignored, so " TRUE " counts.
		return "true".equalsIgnoreCase(System.getProperty(property, EdaConstants.PROP_EVENTS_DEFAULT_VALUE).trim());
	}
}
