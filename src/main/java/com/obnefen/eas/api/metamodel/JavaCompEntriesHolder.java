package com.obnefen.eas.api.metamodel;

/**
 * What the naming service binds under a component's java:comp/env: its environment entries
 * and references. Web applications, EJB components and application clients hold them.
 */
public interface JavaCompEntriesHolder {
	String getName();
	EnvironmentEntry[] getEnvironmentEntries();
	ResourceReference[] getResourceReferences();
	EjbReference[] getEjbReferences();
	WebServiceReference[] getWebServiceReferences();
}
