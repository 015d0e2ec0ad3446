package com.obnefen.eas.api.management.servermodel;

import java.rmi.RemoteException;

import javax.management.InstanceAlreadyExistsException;
import javax.management.JMException;
import javax.management.MBeanRegistrationException;
import javax.management.MBeanServer;
import javax.management.NotCompliantMBeanException;
import javax.management.ObjectName;

/**
 * Managed object of an enterprise application deployed in a system container.
 */
public class J2EEApplicationImpl extends AbstractJ2EEManagedObject implements J2EEApplicationImplMBean {

	public J2EEApplicationImpl(MBeanServer mbeanServer, ObjectName objectName)
	 throws NotCompliantMBeanException, InstanceAlreadyExistsException, MBeanRegistrationException, RemoteException {
		super(mbeanServer, objectName);
	}

	/**
	 * The modules carry the application's name under their J2EEApplication key, e.g.
	 * "J2EEApplication=shop,J2EEServer=s1,J2EESystemContainer=public".
	 */
	public String[] getModules() throws JMException, RemoteException {
		return collectObjectNames("J2EEApplication=" + objectName.getKeyProperty("name")
				+ ",J2EEServer=" + objectName.getKeyProperty("J2EEServer")
				+ ",J2EESystemContainer=" + objectName.getKeyProperty("J2EESystemContainer")
				+ ",*");
	}
}
