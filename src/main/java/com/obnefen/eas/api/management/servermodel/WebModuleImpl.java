package com.obnefen.eas.api.management.servermodel;

import java.rmi.RemoteException;

import javax.management.InstanceAlreadyExistsException;
import javax.management.JMException;
import javax.management.MBeanRegistrationException;
import javax.management.MBeanServer;
import javax.management.NotCompliantMBeanException;
import javax.management.ObjectName;

/**
 * Managed object of a web module deployed in a system container.
 */
public class WebModuleImpl extends AbstractJ2EEManagedObject implements WebModuleImplMBean {

	public WebModuleImpl(MBeanServer mbeanServer, ObjectName objectName)
	 throws NotCompliantMBeanException, InstanceAlreadyExistsException, MBeanRegistrationException, RemoteException {
		super(mbeanServer, objectName);
	}

	/**
	 * The servlets carry the module's name under their WebModule key, as Util.createServletName
	 * writes them.
	 */
	public String[] getServlets() throws JMException, RemoteException {
		return collectObjectNames("j2eeType=Servlet,WebModule=" + objectName.getKeyProperty("name")
				+ ",J2EEApplication=" + objectName.getKeyProperty("J2EEApplication")
				+ ",J2EEServer=" + objectName.getKeyProperty("J2EEServer")
				+ ",J2EESystemContainer=" + objectName.getKeyProperty("J2EESystemContainer")
				+ ",*");
	}
}
