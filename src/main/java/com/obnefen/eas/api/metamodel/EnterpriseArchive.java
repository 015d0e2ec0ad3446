/*
 * An enterprise archive holding modules of any kind, with getters returning just its web
 * applications, EJB jars or application clients.
 */
package com.obnefen.eas.api.metamodel;

/**
 * Model interface of DefaultEnterpriseArchive.
 */
public interface EnterpriseArchive extends J2EEModule {
	void addModule(J2EEModule module);
	void removeModule(J2EEModule module);
	void setModules(J2EEModule[] modules);
	J2EEModule[] getModules();
	WebApplication[] getWebApplications();
	EjbJar[] getEjbJars();
	ApplicationClient[] getApplicationClients();
}
