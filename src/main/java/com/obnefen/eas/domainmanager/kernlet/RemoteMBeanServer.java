/*
 * Exposes the JMX MBean server operations as remote calls over the server bus. Each method mirrors
 * the javax.management.MBeanServer method of the same name and adds RemoteException for failures
 * of the remote call. RemoteMBeanServerImpl in this package answers each call by delegating to a
 * local MBeanServer. The one exception is registerMBean, which takes the name of a management
 * interface and wraps the object before registering it. No method keeps state between calls, so
 * callers may use them in any order.
 */
package com.obnefen.eas.domainmanager.kernlet;

import com.obnefen.eas.api.serverbus.ServerBusService;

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
import javax.management.NotCompliantMBeanException;
import javax.management.NotificationFilter;
import javax.management.NotificationListener;
import javax.management.ObjectInstance;
import javax.management.ObjectName;
import javax.management.OperationsException;
import javax.management.QueryExp;
import javax.management.ReflectionException;

/**
 * The MBean server of the domain manager as the other servers of the domain reach it: the
 * MBeanServer operations as remote calls. An MBean registered remotely is named with the type of
 * its management interface. The domain manager publishes it in the domain group of the server bus.
 */
public interface RemoteMBeanServer extends ServerBusService
{
    /**
     * Registers the listener object itself on the named MBean, with filter and handback passed
     * through as given. A null filter lets every notification through.
     */
    public void addNotificationListener(ObjectName name, NotificationListener listener, NotificationFilter filter, Object handback) throws InstanceNotFoundException, RemoteException;

    /**
     * Here the listener is the ObjectName of an MBean already registered in the same server. If
     * that name or the broadcaster's name is unknown, InstanceNotFoundException results.
     */
    public void addNotificationListener(ObjectName name, ObjectName listener, NotificationFilter filter, Object handback) throws InstanceNotFoundException, RemoteException;

    /**
     * The implementation passes the second argument to MBeanServer.createMBean(String,
     * ObjectName), which takes it as the name the new MBean is registered under. The class is
     * loaded through the default loader repository.
     */
    public ObjectInstance createMBean(String className, ObjectName loaderName) throws ReflectionException, InstanceAlreadyExistsException, MBeanRegistrationException, MBeanException, NotCompliantMBeanException, RemoteException;

    /**
     * loaderName names a class-loader MBean that loads className. If no such loader is registered,
     * InstanceNotFoundException results.
     */
    public ObjectInstance createMBean(String className, ObjectName name, ObjectName loaderName) throws ReflectionException, InstanceAlreadyExistsException, MBeanRegistrationException, MBeanException, NotCompliantMBeanException, InstanceNotFoundException, RemoteException;

    /**
     * params and signature select the constructor: signature holds the class names of the
     * parameter types, in the same order as params.
     */
    public ObjectInstance createMBean(String className, ObjectName name, ObjectName loaderName, Object[] params, String[] signature) throws ReflectionException, InstanceAlreadyExistsException, MBeanRegistrationException, MBeanException, NotCompliantMBeanException, InstanceNotFoundException, RemoteException;

    public ObjectInstance createMBean(String className, ObjectName name, Object[] params, String[] signature) throws ReflectionException, InstanceAlreadyExistsException, MBeanRegistrationException, MBeanException, NotCompliantMBeanException, RemoteException;

    /**
     * Returns a stream that reads data with the class loader of className, as found through the
     * given loader MBean.
     */
    public ObjectInputStream deserialize(String className, ObjectName loaderName, byte[] data) throws InstanceNotFoundException, OperationsException, ReflectionException, RemoteException;

    /**
     * The class loader is that of className as found in the default loader repository.
     */
    public ObjectInputStream deserialize(String className, byte[] data) throws OperationsException, ReflectionException, RemoteException;

    /**
     * Reads data with the class loader of the named MBean's class.
     */
    public ObjectInputStream deserialize(ObjectName name, byte[] data) throws InstanceNotFoundException, OperationsException, RemoteException;

    public Object getAttribute(ObjectName name, String attribute) throws MBeanException, AttributeNotFoundException, InstanceNotFoundException, ReflectionException, RemoteException;

    /**
     * Attributes that cannot be read are left out of the returned list; they do not fail the call.
     */
    public AttributeList getAttributes(ObjectName name, String[] attributes) throws InstanceNotFoundException, ReflectionException, RemoteException;

    public String getDefaultDomain() throws RemoteException;

    /**
     * Returns an Integer, as the MBeanServer interface does, counting every MBean in the server.
     */
    public Integer getMBeanCount() throws RemoteException;

    public MBeanInfo getMBeanInfo(ObjectName name) throws InstanceNotFoundException, IntrospectionException, ReflectionException, RemoteException;

    public ObjectInstance getObjectInstance(ObjectName name) throws InstanceNotFoundException, RemoteException;

    public Object instantiate(String className) throws ReflectionException, MBeanException, RemoteException;

    public Object instantiate(String className, ObjectName loaderName) throws ReflectionException, MBeanException, InstanceNotFoundException, RemoteException;

    public Object instantiate(String className, ObjectName loaderName, Object[] params, String[] signature) throws ReflectionException, MBeanException, InstanceNotFoundException, RemoteException;

    public Object instantiate(String className, Object[] params, String[] signature) throws ReflectionException, MBeanException, RemoteException;

    /**
     * signature lists the parameter class names in order and picks among overloaded operations of
     * the same name.
     */
    public Object invoke(ObjectName name, String operationName, Object[] params, String[] signature) throws InstanceNotFoundException, MBeanException, ReflectionException, RemoteException;

    public boolean isInstanceOf(ObjectName name, String className) throws InstanceNotFoundException, RemoteException;

    public boolean isRegistered(ObjectName name) throws RemoteException;

    /**
     * Returns ObjectInstances; with a null name and a null query, every registered MBean matches.
     */
    public Set queryMBeans(ObjectName name, QueryExp query) throws RemoteException;

    /**
     * Matches the same way as queryMBeans but returns only the ObjectNames.
     */
    public Set queryNames(ObjectName name, QueryExp query) throws RemoteException;

    /**
     * mbeanInterfaceName: the class name of the object's management interface.
     */
    public ObjectInstance registerMBean(Object object, ObjectName name, String mbeanInterfaceName) throws InstanceAlreadyExistsException, MBeanRegistrationException, NotCompliantMBeanException, RemoteException;

    /**
     * Removes every registration of this listener on the MBean, whatever filter and handback it
     * was added with.
     */
    public void removeNotificationListener(ObjectName name, NotificationListener listener) throws InstanceNotFoundException, ListenerNotFoundException, RemoteException;

    public void removeNotificationListener(ObjectName name, ObjectName listener) throws InstanceNotFoundException, ListenerNotFoundException, RemoteException;

    public void setAttribute(ObjectName name, Attribute attribute) throws InstanceNotFoundException, AttributeNotFoundException, InvalidAttributeValueException, MBeanException, ReflectionException, RemoteException;

    /**
     * Returns only the attributes that were actually set; any that fail are left out.
     */
    public AttributeList setAttributes(ObjectName name, AttributeList attributes) throws InstanceNotFoundException, ReflectionException, RemoteException;

    /**
     * Throws InstanceNotFoundException when the name is not registered.
     */
    public void unregisterMBean(ObjectName name) throws InstanceNotFoundException, MBeanRegistrationException, RemoteException;
}
