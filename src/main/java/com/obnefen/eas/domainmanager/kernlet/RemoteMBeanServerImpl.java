/*
 * Answers the remote MBean server calls of the other domain servers with the domain manager's
 * local MBeanServer, which is passed in with a server name at construction. Every method except
 * registerMBean hands its arguments straight to that server and returns its result, so JMX
 * exceptions reach the remote caller unchanged. registerMBean first narrows the incoming object to
 * the named management interface. It then wraps it in a StandardMBean, so the local server sees a
 * compliant MBean whose attributes and operations are calls on that object. No code here throws
 * the declared RemoteException itself.
 */
package com.obnefen.eas.domainmanager.kernlet;

import java.io.ObjectInputStream;
import java.rmi.RemoteException;
import java.util.Set;

import javax.management.Attribute;
import javax.management.AttributeList;
import javax.management.AttributeNotFoundException;
import javax.management.InstanceAlreadyExistsException;
import javax.management.InstanceNotFoundException;
import javax.management.IntrospectionException;
import javax.management.InvalidAttributeValueException;
import javax.management.ListenerNotFoundException;
import javax.management.MBeanException;
import javax.management.MBeanInfo;
import javax.management.MBeanRegistrationException;
import javax.management.MBeanServer;
import javax.management.NotCompliantMBeanException;
import javax.management.NotificationFilter;
import javax.management.NotificationListener;
import javax.management.ObjectInstance;
import javax.management.ObjectName;
import javax.management.OperationsException;
import javax.management.QueryExp;
import javax.management.ReflectionException;
import javax.management.StandardMBean;
import javax.rmi.PortableRemoteObject;

/**
 * The domain manager's MBean server as the other servers of the domain reach it over the server
 * bus. An MBean that another server registers arrives as the stub of its managed object and is
 * registered here as a standard MBean of its management interface, whose calls go back to that
 * server.
 */
public class RemoteMBeanServerImpl implements RemoteMBeanServer
{
	/**
	 * Given at construction and returned by getServerName; nothing else in this class reads it.
	 */
	protected String serverName;
	/**
	 * The local MBean server that receives every call, including the wrapped registrations.
	 */
	protected MBeanServer mbeanServer;

	public RemoteMBeanServerImpl(String serverName, MBeanServer mbeanServer)
	{
		this.serverName = serverName;
		this.mbeanServer = mbeanServer;
	}

	public String getServerName()
	{
		return serverName;
	}

	public ObjectInstance registerMBean(Object object, ObjectName name, String mbeanInterfaceName) throws InstanceAlreadyExistsException, MBeanRegistrationException, NotCompliantMBeanException, RemoteException
	{
		try
		{
			// Class.forName(String) resolves the name through the class loader of this class, so
			// the management interface must be visible to that loader. An interface name it cannot
			// find ends in the NotCompliantMBeanException below.
			Class type = Class.forName(mbeanInterfaceName);
			// narrow checks that the incoming stub can be used as the interface type.
			// StandardMBean then derives the management interface by the standard rules, e.g. a
			// getSize() method becomes a readable attribute Size. It throws
			// NotCompliantMBeanException itself if the interface breaks those rules.
			object = new StandardMBean(PortableRemoteObject.narrow(object, type), type);
		}
		catch (ClassNotFoundException e)
		{
			// An unknown interface name is reported as non-compliance, so callers see only the
			// exceptions registerMBean declares.
			throw new NotCompliantMBeanException("No management interface " + mbeanInterfaceName);
		}
		catch (ClassCastException e)
		{
			// narrow throws ClassCastException when the object cannot be used as the interface
			// type; its message is kept.
			throw new NotCompliantMBeanException(e.getMessage());
		}
		// The local server registers the wrapper, not the object passed in. A name already in use
		// gives InstanceAlreadyExistsException.
		return mbeanServer.registerMBean(object, name);
	}

	public void addNotificationListener(ObjectName name, NotificationListener listener, NotificationFilter filter, Object handback) throws InstanceNotFoundException, RemoteException
	{
		// The call is not wrapped or translated: the registration and any exceptions are those of
		// the local MBeanServer.
		mbeanServer.addNotificationListener(name, listener, filter, handback);
	}

	public void addNotificationListener(ObjectName name, ObjectName listener, NotificationFilter filter, Object handback) throws InstanceNotFoundException, RemoteException
	{
		mbeanServer.addNotificationListener(name, listener, filter, handback);
	}

	public ObjectInstance createMBean(String className, ObjectName loaderName) throws ReflectionException, InstanceAlreadyExistsException, MBeanRegistrationException, MBeanException, NotCompliantMBeanException, RemoteException
	{
		// The second argument goes in as the name of the new MBean, since
		// MBeanServer.createMBean(String, ObjectName) takes the MBean name in that position.
		return mbeanServer.createMBean(className, loaderName);
	}

	public ObjectInstance createMBean(String className, ObjectName name, ObjectName loaderName) throws ReflectionException, InstanceAlreadyExistsException, MBeanRegistrationException, MBeanException, NotCompliantMBeanException, InstanceNotFoundException, RemoteException
	{
		return mbeanServer.createMBean(className, name, loaderName);
	}

	public ObjectInstance createMBean(String className, ObjectName name, ObjectName loaderName, Object[] params, String[] signature) throws ReflectionException, InstanceAlreadyExistsException, MBeanRegistrationException, MBeanException, NotCompliantMBeanException, InstanceNotFoundException, RemoteException
	{
		// Arguments are forwarded in the same order, and the local server picks the constructor
		// from signature.
		return mbeanServer.createMBean(className, name, loaderName, params, signature);
	}

	public ObjectInstance createMBean(String className, ObjectName name, Object[] params, String[] signature) throws ReflectionException, InstanceAlreadyExistsException, MBeanRegistrationException, MBeanException, NotCompliantMBeanException, RemoteException
	{
		return mbeanServer.createMBean(className, name, params, signature);
	}

	public ObjectInputStream deserialize(String className, ObjectName loaderName, byte[] data) throws InstanceNotFoundException, OperationsException, ReflectionException, RemoteException
	{
		// Each deserialize overload gets its class loader as MBeanServer chooses it: from the
		// loader MBean, from the loader repository, or from the named MBean's class.
		return mbeanServer.deserialize(className, loaderName, data);
	}

	public ObjectInputStream deserialize(String className, byte[] data) throws OperationsException, ReflectionException, RemoteException
	{
		return mbeanServer.deserialize(className, data);
	}

	public ObjectInputStream deserialize(ObjectName name, byte[] data) throws InstanceNotFoundException, OperationsException, RemoteException
	{
		return mbeanServer.deserialize(name, data);
	}

	public Object getAttribute(ObjectName name, String attribute) throws MBeanException, AttributeNotFoundException, InstanceNotFoundException, ReflectionException, RemoteException
	{
		// For an MBean registered through registerMBean, the value comes from the getter on the
		// narrowed object that the StandardMBean wraps.
		return mbeanServer.getAttribute(name, attribute);
	}

	public AttributeList getAttributes(ObjectName name, String[] attributes) throws InstanceNotFoundException, ReflectionException, RemoteException
	{
		return mbeanServer.getAttributes(name, attributes);
	}

	public String getDefaultDomain() throws RemoteException
	{
		return mbeanServer.getDefaultDomain();
	}

	public Integer getMBeanCount() throws RemoteException
	{
		// Counts every MBean in the local server, not only those registered through this class.
		return mbeanServer.getMBeanCount();
	}

	public MBeanInfo getMBeanInfo(ObjectName name) throws InstanceNotFoundException, IntrospectionException, ReflectionException, RemoteException
	{
		return mbeanServer.getMBeanInfo(name);
	}

	public ObjectInstance getObjectInstance(ObjectName name) throws InstanceNotFoundException, RemoteException
	{
		return mbeanServer.getObjectInstance(name);
	}

	public Object instantiate(String className) throws ReflectionException, MBeanException, RemoteException
	{
		// Creates an object without registering it; nothing here keeps the result.
		return mbeanServer.instantiate(className);
	}

	public Object instantiate(String className, ObjectName loaderName) throws ReflectionException, MBeanException, InstanceNotFoundException, RemoteException
	{
		return mbeanServer.instantiate(className, loaderName);
	}

	public Object instantiate(String className, ObjectName loaderName, Object[] params, String[] signature) throws ReflectionException, MBeanException, InstanceNotFoundException, RemoteException
	{
		return mbeanServer.instantiate(className, loaderName, params, signature);
	}

	public Object instantiate(String className, Object[] params, String[] signature) throws ReflectionException, MBeanException, RemoteException
	{
		return mbeanServer.instantiate(className, params, signature);
	}

	public Object invoke(ObjectName name, String operationName, Object[] params, String[] signature) throws InstanceNotFoundException, MBeanException, ReflectionException, RemoteException
	{
		// For wrapped MBeans the operation runs on the narrowed object, and the MBean server wraps
		// its checked exceptions in MBeanException.
		return mbeanServer.invoke(name, operationName, params, signature);
	}

	public boolean isInstanceOf(ObjectName name, String className) throws InstanceNotFoundException, RemoteException
	{
		return mbeanServer.isInstanceOf(name, className);
	}

	public boolean isRegistered(ObjectName name) throws RemoteException
	{
		// Checks only the local server's registry.
		return mbeanServer.isRegistered(name);
	}

	public Set queryMBeans(ObjectName name, QueryExp query) throws RemoteException
	{
		// The local server evaluates the name pattern and the query against all of its MBeans.
		return mbeanServer.queryMBeans(name, query);
	}

	public Set queryNames(ObjectName name, QueryExp query) throws RemoteException
	{
		return mbeanServer.queryNames(name, query);
	}

	public void removeNotificationListener(ObjectName name, NotificationListener listener) throws InstanceNotFoundException, ListenerNotFoundException, RemoteException
	{
		// When the listener was never added, ListenerNotFoundException from the local server
		// passes through.
		mbeanServer.removeNotificationListener(name, listener);
	}

	public void removeNotificationListener(ObjectName name, ObjectName listener) throws InstanceNotFoundException, ListenerNotFoundException, RemoteException
	{
		mbeanServer.removeNotificationListener(name, listener);
	}

	public void setAttribute(ObjectName name, Attribute attribute) throws InstanceNotFoundException, AttributeNotFoundException, InvalidAttributeValueException, MBeanException, ReflectionException, RemoteException
	{
		mbeanServer.setAttribute(name, attribute);
	}

	public AttributeList setAttributes(ObjectName name, AttributeList attributes) throws InstanceNotFoundException, ReflectionException, RemoteException
	{
		return mbeanServer.setAttributes(name, attributes);
	}

	public void unregisterMBean(ObjectName name) throws InstanceNotFoundException, MBeanRegistrationException, RemoteException
	{
		// Removes the entry from the local server; an unknown name gives
		// InstanceNotFoundException.
		mbeanServer.unregisterMBean(name);
	}
}
