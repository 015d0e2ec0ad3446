package com.obnefen.eas.api.metamodel;

import com.obnefen.eas.api.comm.InvocationBlockFactory;
import com.obnefen.util.dir.DirHandle;

import javax.naming.Context;

/**
 * The web application the web container makes to publish the web services of EJB jars: each jar
 * is registered under the URL pattern of its endpoint, and class loader and naming contexts come
 * from the EJB side.
 */
public interface EjbWebserviceWebApplication extends WebConApplication {
	void addWebServiceEjbJar(String urlPattern, EjbJar ejbJar);
	EjbMOPStatelessSessionComponent findEJB(String name);
	InvocationBlockFactory getInvocationFactory();
	void setInvocationFactory(InvocationBlockFactory invocationFactory);
	ClassLoader getEJBContainerClassLoader();
	Context getJavaCompContext(String sessionBeanName);
	DirHandle getRootDir(String urlPattern);
	DirHandle getApplicationRootDir(String urlPattern);
	DirHandle getApplicationRootDir();
}
