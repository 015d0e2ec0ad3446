package com.obnefen.eas.api.metamodel;

/**
 * Mixin: JavaCompEntriesHolder.
 */
public interface JavaCompEntriesHolder {
	String getName();
	EnvironmentEntry[] getEnvironmentEntries();
	ResourceReference[] getResourceReferences();
	EjbReference[] getEjbReferences();
	WebServiceReference[] getWebServiceReferences();
}
