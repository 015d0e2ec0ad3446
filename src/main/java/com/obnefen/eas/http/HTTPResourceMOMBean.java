/*
 * Declares the management operations for the server's HTTP endpoints: listing them, creating one
 * with its HTTP, HTTPS and AJP v1.3 switches plus its ports and backlogs, and reading or changing
 * the AJP v1.3 port and switch. The port and backlog arguments of createEndpoint are boxed
 * Integers, so a caller may pass null for them.
 */
package com.obnefen.eas.http;

import com.obnefen.eas.api.management.model.J2EEManagedObject;
import com.obnefen.eas.util.prefs.BackendStoreException;

import java.rmi.RemoteException;

import javax.management.InstanceAlreadyExistsException;
import javax.management.JMException;
import javax.management.MBeanRegistrationException;
import javax.management.MalformedObjectNameException;
import javax.management.NotCompliantMBeanException;

/**
 * Management interface of the server's HTTP endpoints (j2eeType=HTTPResource).
 */
public interface HTTPResourceMOMBean extends J2EEManagedObject
{
	public String[] getEndpoints() throws JMException;

	public String[] getEndpointNames() throws JMException;

	/**
	 * Adds an endpoint to the server and to its configuration; returns its object name.
	 */
	public String createEndpoint(String name, String description, String virtualHost, String defaultHost,
								 boolean httpEnabled, Integer httpPort, Integer httpBacklog,
								 boolean httpsEnabled, Integer httpsPort, Integer httpsBacklog,
								 boolean ajpv13Enabled)
		throws MBeanRegistrationException, RemoteException, InstanceAlreadyExistsException,
			   NotCompliantMBeanException, MalformedObjectNameException, BackendStoreException, Exception;

	/**
	 * The AJP v1.3 port is set only through this accessor, because createEndpoint takes an
	 * ajpv13Enabled switch but no AJP port.
	 */
	public void setAjpv13Port(int ajpv13Port);

	public int getAjpv13Port();

	public boolean isAjpv13Enabled();

	public void setAjpv13Enabled(boolean ajpv13Enabled);
}
