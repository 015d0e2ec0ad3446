/*
 * Adapts the MBeanServer given at construction to the javax.management.j2ee.Management interface,
 * so code written against Management can call operations on MBeans in the same JVM.
 */
package com.obnefen.eas.cmdlinedrivers;

import java.rmi.RemoteException;
import java.util.Set;

import javax.ejb.EJBHome;
import javax.ejb.EJBObject;
import javax.ejb.Handle;
import javax.management.Attribute;
import javax.management.AttributeList;
import javax.management.InstanceNotFoundException;
import javax.management.MBeanException;
import javax.management.MBeanInfo;
import javax.management.MBeanServer;
import javax.management.ObjectName;
import javax.management.QueryExp;
import javax.management.ReflectionException;
import javax.management.j2ee.ListenerRegistration;
import javax.management.j2ee.Management;

// Only invoke is delegated to the MBeanServer; the other methods are stubs.
class ManagementWrapper implements Management {
	MBeanServer mBeanServer;

	ManagementWrapper(MBeanServer mBeanServer) {
		this.mBeanServer = mBeanServer;
	}

	/**
	 * Callers get null here, not an empty set, and the same holds for the other query methods;
	 * they must check for null before using a result.
	 */
	public Set queryNames(ObjectName name, QueryExp query) {
		return null;
	}

	public boolean isRegistered(ObjectName name) {
		return false;
	}

	public Integer getMBeanCount() {
		return null;
	}

	public MBeanInfo getMBeanInfo(ObjectName name) {
		return null;
	}

	public Object getAttribute(ObjectName name, String attribute) {
		return null;
	}

	public AttributeList getAttributes(ObjectName name, String[] attributes) {
		return null;
	}

	public void setAttribute(ObjectName name, Attribute attribute) {

	}

	public AttributeList setAttributes(ObjectName name, AttributeList attributes) {
		return null;
	}

	public Object invoke(ObjectName mbName, String operationName, Object[] params,
			String[] signature) throws InstanceNotFoundException, MBeanException, ReflectionException,
			RemoteException {
		// Exceptions from MBeanServer.invoke propagate unchanged. RemoteException is declared only
		// because the interface requires it, since the call is local.
		return mBeanServer.invoke(mbName, operationName, params, signature);
	}

	public String getDefaultDomain() {
		return null;
	}

	public ListenerRegistration getListenerRegistry() {
		return null;
	}

	public EJBHome getEJBHome() {
		return null;
	}

	public Object getPrimaryKey() {
		return null;
	}

	public void remove() {

	}

	public Handle getHandle() {
		return null;
	}

	/**
	 * Returns false for every argument, even this same object.
	 */
	public boolean isIdentical(EJBObject other) {
		return false;
	}
}
