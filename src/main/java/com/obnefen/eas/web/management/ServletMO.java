/*
 * Exposes one servlet's web component as a JMX managed object that always reports itself as a
 * statistics provider and serves a single ServletMOStats, refreshed from that component on each
 * getStats call.
 */
package com.obnefen.eas.web.management;

import com.obnefen.eas.api.management.servermodel.AbstractJ2EEManagedObject;
import com.obnefen.eas.api.metamodel.WebComponent;

import java.rmi.RemoteException;

import javax.management.InstanceAlreadyExistsException;
import javax.management.MBeanRegistrationException;
import javax.management.MBeanServer;
import javax.management.NotCompliantMBeanException;
import javax.management.ObjectName;
import javax.management.j2ee.statistics.Stats;

/**
 * Managed object of one servlet of a web module (j2eeType=Servlet); its statistics are sampled
 * from the servlet's component.
 */
public class ServletMO extends AbstractJ2EEManagedObject implements ServletMOMBean
{
	protected ServletMOStats stats;

	public ServletMO(MBeanServer mbeanServer, ObjectName objectName, WebComponent servletComponent)
		throws NotCompliantMBeanException, InstanceAlreadyExistsException, MBeanRegistrationException, RemoteException
	{
		super(mbeanServer, objectName);
		stats = new ServletMOStats(servletComponent);
	}

	public boolean isStatisticsProvider()
	{
		return true;
	}

	public Stats getStats()
	{
		// Refreshes before returning; the same stats object is handed out every time, so a
		// reference kept from an earlier call shows the values of the latest update.
		stats.update();
		return stats;
	}
}
