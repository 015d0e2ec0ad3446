/*
 * install binds one EJB port component to SOAP and WSDL paths together with an invocation handler;
 * getWebApplications returns the web applications this installer exposes.
 */
package com.obnefen.eas.api.service;

import com.obnefen.eas.api.comm.InvocationBlockFactory;
import com.obnefen.eas.api.metamodel.EjbComponent;
import com.obnefen.eas.api.metamodel.PortComponent;
import com.obnefen.eas.api.metamodel.WebApplication;

/**
 * Installs EJBs as web services.
 */

public interface EjbWebServiceInstaller {
	
	public void install(EjbComponent component, PortComponent type, String soapPath, String wsdlPath, InvocationBlockFactory handler);
	
	public WebApplication[] getWebApplications();
}
