/*
 * An EJB jar module: its client jar name, its components (all, or just the session beans), a
 * lookup of a CMP entity by abstract schema name, and its web services.
 */
package com.obnefen.eas.api.metamodel;

/**
 * Model interface of DefaultEjbJar.
 */
public interface EjbJar extends J2EEModule {
	void setEjbClientJar(String name);
	String getEjbClientJar();
	EjbCmpEntityComponent getComponentForAbstractSchemaName(String abstractSchemaName);
	EjbSessionComponent[] getEjbSessionComponents();
	EjbComponent[] getEjbComponents();
	WebService[] getWebServices();
	boolean getIsWebserviceEjbJar();
	void setIsWebserviceEjbJar(boolean isWebserviceEjbJar);
	WebService findWebService(String webServiceName);
}
