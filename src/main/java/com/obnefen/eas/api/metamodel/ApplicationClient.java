/*
 * Describes an application client module: its main class, a login callback handler class, and its
 * web service and message destination references.
 */
package com.obnefen.eas.api.metamodel;

/**
 * Model interface of DefaultApplicationClient.
 */
public interface ApplicationClient extends J2EEModule, JavaCompEntriesHolder {
	void setMainClass(Class clazz);
	Class getMainClass();
	void setLoginCallbackHandlerClass(Class clazz);
	Class getLoginCallbackHandlerClass();
	void addWebServiceReference(WebServiceReference webServiceRef);
	MessageDestinationReference[] getMessageDestinationReferences();
}
