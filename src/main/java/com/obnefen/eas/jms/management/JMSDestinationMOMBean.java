/*
 * Management interface of one JMS destination. Under standard MBean naming, each get/set pair is a
 * writable attribute, each lone getter a read-only attribute, and remove an operation.
 */
package com.obnefen.eas.jms.management;

import com.obnefen.eas.api.management.model.J2EEManagedObject;

import java.rmi.RemoteException;

import javax.jms.JMSException;
import javax.management.JMException;
import javax.naming.NamingException;

import com.obnefen.eas.util.prefs.BackendStoreException;

/**
 * Management interface of one JMS destination (j2eeType=JMSDestination).
 */
public interface JMSDestinationMOMBean extends J2EEManagedObject
{
	public String getDestinationName();

	public String getDescription();

	public void setDescription(String description) throws BackendStoreException;

	public String getJndiName();

	public String getType();

	public int getMaxRetransmit();

	public void setMaxRetransmit(int maxRetransmit) throws BackendStoreException;

	public int getRetransmitDelay();

	public void setRetransmitDelay(int retransmitDelay) throws BackendStoreException;

	public String getErrorDestination();

	public void setErrorDestination(String errorDestination) throws BackendStoreException;

	/**
	 * Removes the destination for good: its binding, its stored settings and this MBean.
	 * Afterwards the object name refers to nothing.
	 */
	public void remove() throws NamingException, JMSException, BackendStoreException, JMException,
			RemoteException;
}
