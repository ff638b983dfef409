/*
 * Lists each supported event kind with its qualified type string and maps a kind to its factory
 * class by name. getClazz joins the package prefix with the constant's own name and loads that
 * class. Each constant therefore needs a matching AbstractEventFactory subclass with exactly that
 * simple name in this package.
 */
package com.zallador.app.tn.eda;

public enum EventTypes {
	RoutingRuleSelectedEventType("{http://namespaces.zallador.com/EDA/WebM/TN/1.0}RoutingRuleSelected"),
				DocumentPersistedEventType("{http://namespaces.zallador.com/EDA/WebM/TN/1.0}DocumentPersisted"),
				SystemStatusChangedEventType("{http://namespaces.zallador.com/EDA/WebM/TN/1.0}SystemStatusChanged"),
				UserStatusChangedEventType("{http://namespaces.zallador.com/EDA/WebM/TN/1.0}UserStatusChanged"),
				VerificationEventType("{http://namespaces.zallador.com/EDA/WebM/TN/1.0}Verification"),
				ValidationEventType("{http://namespaces.zallador.com/EDA/WebM/TN/1.0}Validation"),
				AlertEmailEventType("{http://namespaces.zallador.com/EDA/WebM/TN/1.0}AlertEmail"),
				QueueForPollingEventType("{http://namespaces.zallador.com/EDA/WebM/TN/1.0}QueueForPolling"),
				DocumentProcessingCompleteEventType("{http://namespaces.zallador.com/EDA/WebM/TN/1.0}DocumentProcessingComplete"),
				EnqueuedDocumentEventType("{http://namespaces.zallador.com/EDA/WebM/TN/1.0}EnqueuedDocument"),
				StartDeliveryEventType("{http://namespaces.zallador.com/EDA/WebM/TN/1.0}StartDelivery"),
				SendDocumentEventType("{http://namespaces.zallador.com/EDA/WebM/TN/1.0}SendDocument"),
				ImmediateDeliveryCompleteEventType("{http://namespaces.zallador.com/EDA/WebM/TN/1.0}ImmediateDeliveryComplete"),
				BatchDeliveryCompleteEventType("{http://namespaces.zallador.com/EDA/WebM/TN/1.0}BatchDeliveryComplete"),
				ServiceInvokeEventType("{http://namespaces.zallador.com/EDA/WebM/TN/1.0}ServiceInvoke"),
				ReprocessDocumentEventType("{http://namespaces.zallador.com/EDA/WebM/TN/1.0}ReprocessDocument"),
				ResubmitDocumentEventType("{http://namespaces.zallador.com/EDA/WebM/TN/1.0}ResubmitDocument"),
				RelatedDocumentsEventType("{http://namespaces.zallador.com/EDA/WebM/TN/1.0}RelatedDocuments"),
				TaskActionEventType("{http://namespaces.zallador.com/EDA/WebM/TN/1.0}TaskAction");

	/**
	 * The trailing dot is required because the constant name is appended directly; for example,
	 * DocumentProcessingCompleteEventType resolves to the class of that name in this package.
	 */
	private static final String packageName = "com.zallador.app.tn.eda.";

	private String eventType;

	private EventTypes(String eventType) {
		this.eventType = eventType;
	}

	public String getEventType() {
		return eventType;
	}

	public static Class<? extends AbstractEventFactory> getClazz(EventTypes eventType) throws ClassNotFoundException {
		// Renaming a constant breaks this lookup unless its class is renamed too. A missing class
		// raises ClassNotFoundException, which createFactory logs before returning null.
		return (Class<? extends AbstractEventFactory>) Class.forName(packageName + eventType.name());
	}
}
