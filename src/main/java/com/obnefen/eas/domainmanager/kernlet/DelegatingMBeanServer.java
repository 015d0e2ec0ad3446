/*
 * Routes each MBeanServer call by a single test, isOnline, which is true whenever a remote server
 * reference is set. Routed calls go wholly to the remote server when online and wholly to the
 * local one otherwise, and convertException turns any RemoteException into an unchecked
 * RuntimeException. Notification-listener adds, the two-argument listener removes, registerMBean
 * and unregisterMBean act on the local server first and then, when online, on the remote one.
 * registerMBean and unregisterMBean also keep registeredObjects in step with the local server.
 * setRemoteMBeanServer can attach, replace or clear the remote server, which changes routing from
 * the next call on but does not itself copy earlier registrations across; getRegisteredObjectsMap
 * gives a snapshot for that purpose.
 */
package com.obnefen.eas.domainmanager.kernlet;

import java.io.ObjectInputStream;
import java.rmi.ConnectException;
import java.rmi.ConnectIOException;
import java.rmi.NoSuchObjectException;
import java.rmi.RemoteException;
import java.util.Hashtable;
import java.util.Map;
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
import javax.management.loading.ClassLoaderRepository;

import org.apache.log4j.Category;

/**
 * This class implements the MBeanServer interface and delegates to either a local or a remote MBeanServer.
 * When there is no Remote connection available, it just calls directly to the original MBeanServer.
 * When there is a Remote/RMIConnector connection avaiable, most methods from the MBeanServer interface
 * are passed on to the Remote MBeanServer.
 * Registrations and notification listeners are also applied to the original MBeanServer, and
 * some methods are always directed to the original MBeanServer. These methods are:
 * <ul>
 *   <li>getClassLoaderRepository()</li>
 *   <li>getDomains()</li>
 *   <li>getClassLoaderFor()</li>
 *   <li>getClassLoader()</li>
 *   <li>removeNotificationListener() with filter and handback</li>
 * </ul>
 */

public class DelegatingMBeanServer implements MBeanServer
{
    /**
     * This is an instance field, so each DelegatingMBeanServer gets its own logger reference for
     * the same category.
     */
    Category log = Category.getInstance(DelegatingMBeanServer.class);
    // This HashTable contains a list of the controlled MBean. The key is the objectName. The value
    // is the actual MBean Object.
    Hashtable registeredObjects;
    //The name of the domain to which the kernlet is bound.
    String domainName;
    // The original Application Server MBeanServer.
    MBeanServer localMBeanServer;
    // The Domain Manager Remote MBeanServer.
    RemoteMBeanServer remoteMBeanServer;

    /**
     * Constructor for the DelegatingMBeanServer. The remoteMBeanServer might be null.
     * @param remoteMBeanServer the Domain Manager Remote MBeanServer. If it is not available yet,
     * setRemoteMBeanServer may be called later.
     * @param localMBeanServer the original MBeanServer.
     */
    public DelegatingMBeanServer(RemoteMBeanServer remoteMBeanServer, MBeanServer localMBeanServer)
    {
        // Keyed by the ObjectName that the local server actually assigned, with the registered
        // object as the value.
        registeredObjects = new Hashtable();
        this.remoteMBeanServer = remoteMBeanServer;
        this.localMBeanServer = localMBeanServer;
    }

    /**
     * Method that will set the remoteMBeanServer field.
     */
    void setRemoteMBeanServer(RemoteMBeanServer remoteMBeanServer) {
        // Passing null takes the server offline, so routed calls return to the local server.
        // Nothing registered before this call is copied to the new server here.
        this.remoteMBeanServer = remoteMBeanServer;
    }

    /**
     * Method to get the remoteMBeanServer, if it have been set.
     */
    RemoteMBeanServer getRemoteMBeanServer() {
        return remoteMBeanServer;
    }

    /**
     * Returns a copy of the registeredObjects field, a hashtable of the MBeans registered through this server.
     */
    Map getRegisteredObjectsMap() {
        // Hashtable.clone is shallow, so the map shares the same name and MBean objects.
        // Registrations made after this call do not appear in the returned map.
        return (Map) registeredObjects.clone();
    }

    /**
     * returns true if the remoteMBeanServer has been set, otherwise false.
     */
    boolean isOnline() {
        // Online only means a reference is held. No connection is checked, so a dead link shows up
        // as a RemoteException, and then a RuntimeException, on the next routed call.
        if (this.remoteMBeanServer != null){
            return true;
        }
        return false;
    }

    /**
     * Generate a Runtime Exception from an java.rmi.RemoteException.
     */
    RuntimeException convertException(RemoteException e) {
        // For example, a RemoteException with message "refused" becomes "Failed to communicate
        // with Remote MBeanServer: refused". initCause keeps the original exception and its stack
        // trace reachable.
        RuntimeException result = new RuntimeException("Failed to communicate with Remote MBeanServer: "+e.getMessage());
        result.initCause(e);
        return  result;
    }

    //---- METHODS FOR IMPLEMENTING THE MBeanServer Interface-----

    public void addNotificationListener(ObjectName name, NotificationListener listener, NotificationFilter filter, Object handback) throws InstanceNotFoundException {
        if(log.isDebugEnabled()){
            log.debug("addNotificationListener()");
        }
        // The local add runs first. If it throws InstanceNotFoundException, the remote add is
        // never tried; if the remote add fails, the local listener remains added.
        localMBeanServer.addNotificationListener(name, listener, filter, handback);
        if (isOnline()) {
            try {
                remoteMBeanServer.addNotificationListener(name, listener, filter, handback);
            }catch(RemoteException e) {
                throw convertException(e);
            }
        }
    }

    public void addNotificationListener(ObjectName name, ObjectName listener, NotificationFilter filter, Object handback) throws InstanceNotFoundException {
        if(log.isDebugEnabled()){
            log.debug("addNotificationListener");
        }
        // Same order as the NotificationListener variant: the local add first, then the remote add
        // when online.
        localMBeanServer.addNotificationListener(name, listener, filter, handback);
        if (isOnline()) {
            try {
                remoteMBeanServer.addNotificationListener(name, listener, filter, handback);
            }catch(RemoteException e) {
                throw convertException(e);
            }
        }
    }

    public ObjectInstance createMBean(String className, ObjectName loaderName) throws ReflectionException, InstanceAlreadyExistsException, MBeanRegistrationException, MBeanException, NotCompliantMBeanException {
        if(log.isDebugEnabled()){
            log.debug("createMBean()");
        }
        if (isOnline()) {
            try{
                // Online creation happens only on the remote server. The new MBean is neither
                // registered locally nor recorded in registeredObjects.
                return remoteMBeanServer.createMBean(className, loaderName);
            }catch(RemoteException e) {
                throw convertException(e);
            }
        }else {
            return localMBeanServer.createMBean(className, loaderName);
        }

    }

    public ObjectInstance createMBean(String className, ObjectName name, ObjectName loaderName) throws ReflectionException, InstanceAlreadyExistsException, MBeanRegistrationException, MBeanException, NotCompliantMBeanException, InstanceNotFoundException {
        if(log.isDebugEnabled()){
            log.debug("createMBean()");
        }
        if (isOnline()) {
            try{
                // As with the other createMBean variants, the local server is used only when no
                // remote server is set.
                return remoteMBeanServer.createMBean(className, name, loaderName);
            }catch(RemoteException e) {
                throw convertException(e);
            }
        }else {
            return localMBeanServer.createMBean(className, name, loaderName);
        }
    }

    public ObjectInstance createMBean(String className, ObjectName name, ObjectName loaderName, Object[] params, String[] signature) throws ReflectionException, InstanceAlreadyExistsException, MBeanRegistrationException, MBeanException, NotCompliantMBeanException, InstanceNotFoundException {
        if(log.isDebugEnabled()){
            log.debug("createMBean");
        }
        if (isOnline()) {
            try{
                // Params and signature are passed to the remote server unchanged, and the caller
                // must keep them in the matching order.
                return remoteMBeanServer.createMBean(className, name, loaderName, params, signature);
            }catch(RemoteException e) {
                throw convertException(e);
            }
        }else {
            return localMBeanServer.createMBean(className, name, loaderName, params, signature);
        }
    }

    public ObjectInstance createMBean(String className, ObjectName name, Object[] params, String[] signature) throws ReflectionException, InstanceAlreadyExistsException, MBeanRegistrationException, MBeanException, NotCompliantMBeanException {
        if(log.isDebugEnabled()){
            log.debug("createMBean");
        }
        if (isOnline()) {
            try{
                return remoteMBeanServer.createMBean(className, name, params, signature);
            }catch(RemoteException e) {
                throw convertException(e);
            }
        }else {
            return localMBeanServer.createMBean(className, name, params, signature);
        }
    }

    public ObjectInputStream deserialize(String className, ObjectName loaderName, byte[] data) throws InstanceNotFoundException, OperationsException, ReflectionException {
        if(log.isDebugEnabled()){
            log.debug("deserialize");
        }
        if (isOnline()) {
            try{
                // The byte array goes to whichever server is selected. Online, the class is
                // resolved by the remote side rather than by the local class loaders.
                return remoteMBeanServer.deserialize(className, loaderName, data);
            }catch(RemoteException e) {
                throw convertException(e);
            }
        }else {
            return localMBeanServer.deserialize(className, loaderName, data);
        }
    }

    public ObjectInputStream deserialize(String className, byte[] data) throws OperationsException, ReflectionException {
        if(log.isDebugEnabled()){
            log.debug("deserilialize");
        }
        if (isOnline()) {
            try{
                return remoteMBeanServer.deserialize(className, data);
            }catch(RemoteException e) {
                throw convertException(e);
            }
        }else {
            return localMBeanServer.deserialize(className, data);
        }
    }

    public ObjectInputStream deserialize(ObjectName name, byte[] data) throws InstanceNotFoundException, OperationsException {
        if(log.isDebugEnabled()){
            log.debug("deserialize");
        }
        if (isOnline()) {
            try{
                // Here the class loader is the one of the named MBean, which is looked up on the
                // server chosen by isOnline.
                return remoteMBeanServer.deserialize(name, data);
            }catch(RemoteException e) {
                throw convertException(e);
            }
        }else {
            return localMBeanServer.deserialize(name, data);
        }
    }

    public Object getAttribute(ObjectName name, String attribute) throws MBeanException, AttributeNotFoundException, InstanceNotFoundException, ReflectionException {
        if(log.isDebugEnabled()){
            log.debug("getAttribute()");
        }
        if (isOnline()) {
            try{
                // Online, a missing attribute or MBean surfaces as the checked exception the
                // remote server reports, while transport problems become RuntimeException.
                return remoteMBeanServer.getAttribute(name, attribute);
            }catch(RemoteException e) {
                throw convertException(e);
            }
        }else {
            return localMBeanServer.getAttribute(name, attribute);
        }
    }

    public AttributeList getAttributes(ObjectName name, String[] attributes) throws InstanceNotFoundException, ReflectionException {
        if(log.isDebugEnabled()){
            log.debug("getAttributes()");
        }
        if (isOnline()) {
            try{
                // Follows the same routing as getAttribute; the returned AttributeList comes from
                // the selected server alone.
                return remoteMBeanServer.getAttributes(name, attributes);
            }catch(RemoteException e) {
                throw convertException(e);
            }
        }else {
            return localMBeanServer.getAttributes(name, attributes);
        }
    }

    public String getDefaultDomain() {
        if(log.isDebugEnabled()){
            log.debug("getDefaultDomain()");
        }
        if (isOnline()) {
            try{
                // Online this reports the remote server's default domain, while getDomains below
                // always reports the local server's domains.
                return remoteMBeanServer.getDefaultDomain();
            }catch(RemoteException e) {
                throw convertException(e);
            }
        }else {
            return localMBeanServer.getDefaultDomain();
        }

    }

    public Integer getMBeanCount() {
        if(log.isDebugEnabled()){
            log.debug("getMBeanCount");
        }
        if (isOnline()) {
            try{
                // Online the count is the remote server's, so it does not include MBeans that were
                // registered only locally.
                return remoteMBeanServer.getMBeanCount();
            }catch(RemoteException e) {
                throw convertException(e);
            }
        }else {
            return localMBeanServer.getMBeanCount();
        }
    }

    public MBeanInfo getMBeanInfo(ObjectName name) throws InstanceNotFoundException, IntrospectionException, ReflectionException {
        if(log.isDebugEnabled()){
            log.debug("getMBeanInfo");
        }
        if (isOnline()) {
            try{
                // MBeanInfo for a name is looked up on one server only, following the isOnline
                // test.
                return remoteMBeanServer.getMBeanInfo(name);
            }catch(RemoteException e) {
                throw convertException(e);
            }
        }else {
            return localMBeanServer.getMBeanInfo(name);
        }
    }

    public ObjectInstance getObjectInstance(ObjectName name) throws InstanceNotFoundException {
        if(log.isDebugEnabled()){
            log.debug("getObjectInstance()");
        }
        if (isOnline()) {
            try{
                // Follows the same routing as getMBeanInfo; there is no fallback to the local
                // server when the remote lookup finds nothing.
                return remoteMBeanServer.getObjectInstance(name);
            }catch(RemoteException e) {
                throw convertException(e);
            }
        }else {
            return localMBeanServer.getObjectInstance(name);
        }
    }

    public Object instantiate(String className) throws ReflectionException, MBeanException {
        if(log.isDebugEnabled()){
            log.debug("instantiate()");
        }
        if (isOnline()) {
            try{
                // Online, the object is created through the remote server and nothing is
                // registered locally.
                return remoteMBeanServer.instantiate(className);
            }catch(RemoteException e) {
                throw convertException(e);
            }
        }else {
            return localMBeanServer.instantiate(className);
        }
    }

    public Object instantiate(String className, ObjectName loaderName) throws ReflectionException, MBeanException, InstanceNotFoundException {
        if(log.isDebugEnabled()){
            log.debug("instantiate");
        }
        if (isOnline()) {
            try{
                return remoteMBeanServer.instantiate(className, loaderName);
            }catch(RemoteException e) {
                throw convertException(e);
            }
        }else {
            return localMBeanServer.instantiate(className, loaderName);
        }
    }

    public Object instantiate(String className, ObjectName loaderName, Object[] params, String[] signature) throws ReflectionException, MBeanException, InstanceNotFoundException {
        if(log.isDebugEnabled()){
            log.debug("instantiate");
        }
        if (isOnline()) {
            try{
                // Params and signature are passed unchanged to the selected server, so they must
                // stay aligned by position.
                return remoteMBeanServer.instantiate(className, loaderName, params, signature);
            }catch(RemoteException e) {
                throw convertException(e);
            }
        }else {
            return localMBeanServer.instantiate(className, loaderName, params, signature);
        }
    }

    public Object instantiate(String className, Object[] params, String[] signature) throws ReflectionException, MBeanException {
        if(log.isDebugEnabled()){
            log.debug("instantiate()");
        }
        if (isOnline()) {
            try{
                return remoteMBeanServer.instantiate(className, params, signature);
            }catch(RemoteException e) {
                throw convertException(e);
            }
        }else {
            return localMBeanServer.instantiate(className, params, signature);
        }
    }

    public Object invoke(ObjectName name, String operationName, Object[] params, String[] signature) throws InstanceNotFoundException, MBeanException, ReflectionException {
        // The start time is taken on both paths, but only the remote path logs the elapsed time.
        // For example, a start of 1000 and an end of 1045 log "invoke(): END 45".
        long start = System.currentTimeMillis();
        if (isOnline()) {
            try{
                Object result;
                result = remoteMBeanServer.invoke(name, operationName, params, signature);
                long end = System.currentTimeMillis();
                if(log.isDebugEnabled()){
                    log.debug("invoke(): END "+(end-start));
                }
                return result;
            }catch(RemoteException e) {
                throw convertException(e);
            }
        }else {
            return localMBeanServer.invoke(name, operationName, params, signature);
        }
    }

    public boolean isInstanceOf(ObjectName name, String className) throws InstanceNotFoundException {
        if(log.isDebugEnabled()){
            log.debug("isInstanceOf()");
        }
        if (isOnline()) {
            try{
                // The answer comes from the remote server's view of the MBean when online.
                return remoteMBeanServer.isInstanceOf(name, className);
            }catch(RemoteException e) {
                throw convertException(e);
            }
        }else {
            return localMBeanServer.isInstanceOf(name, className);
        }

    }

    public boolean isRegistered(ObjectName name) {
        if(log.isDebugEnabled()){
            log.debug("isRegistered()");
        }
        if (isOnline()) {
            try{
                // Online, an MBean registered only locally, for example after a tolerated
                // connection failure in registerMBean, is reported here as not registered.
                return remoteMBeanServer.isRegistered(name);
            }catch(RemoteException e) {
                throw convertException(e);
            }
        }else {
            return localMBeanServer.isRegistered(name);
        }
    }

    public Set queryMBeans(ObjectName name, QueryExp query) {
        if(log.isDebugEnabled()){
            log.debug("queryMBeans()");
        }
        if (isOnline()) {
            try{
                 // The returned Set comes from a single server; local and remote results are not
                 // merged.
                 return remoteMBeanServer.queryMBeans(name, query);
            }catch(RemoteException e) {
                throw convertException(e);
            }
        }else {
            return localMBeanServer.queryMBeans(name, query);
        }
    }

    public Set queryNames(ObjectName name, QueryExp query) {
        if(log.isDebugEnabled()){
            log.debug("queryNames()");
        }
        long start = System.currentTimeMillis();
        if (isOnline()) {
            try{
                // Elapsed time is measured and logged only on the remote path, and only when debug
                // logging is on.
                Set result = remoteMBeanServer.queryNames(name,query);
                if(log.isDebugEnabled()){
                    long end = System.currentTimeMillis();
                    log.debug("qureyNames(): END "+(end-start));
                }
                return result;
            }catch(RemoteException e) {
                throw convertException(e);
            }
        }else {
            return localMBeanServer.queryNames(name, query);
        }
    }

    public ObjectInstance registerMBean(Object object, ObjectName name)
        throws InstanceAlreadyExistsException, MBeanRegistrationException, NotCompliantMBeanException  {
        if(log.isDebugEnabled()){
            log.debug("registerMBean(object="+object+", name="+name+")");
        }
        // The start time is taken before the local registration, so the logged duration covers
        // both the local and the remote step.
        long start = System.currentTimeMillis();
        // simply register the bean normally with the local MBeanServer.
        // store the name/object pair in a list for later reference.
        ObjectInstance result  = localMBeanServer.registerMBean(object, name);
        // The name comes from result rather than from the argument because the JMX standard lets
        // an MBean choose its own name during registration when name is null; the map and the
        // remote server must use that final name.
        registeredObjects.put(result.getObjectName(),object);
        // When online, register with the remote MBeanServer too.
        // The type of the MBean is taken to be the object's class name + "MBean".
        if (isOnline()) {
            try {
                // The remote server receives the type name built from the object's class. For
                // example, an object of class a.b.Cache is sent as "a.b.CacheMBean".
                remoteMBeanServer.registerMBean(object, result.getObjectName(),
                        object.getClass().getName()+"MBean");
                if(log.isDebugEnabled()){
                    long end = System.currentTimeMillis();
                    if (log.isDebugEnabled()){
                        log.debug("registerMBean() END "+(end-start));
                    }
                }
            }catch(RemoteException e) {
                // connection failures are tolerated; any other remote error is rethrown.
                if ( !(e instanceof ConnectException) &&
                     !(e instanceof ConnectIOException) &&
                     !(e instanceof NoSuchObjectException)
                   ) {
                    // This throw happens after the local registration and the map entry are
                    // already in place, and neither is undone.
                    throw convertException(e);
                }
            }
        }
        // The local ObjectInstance is returned even when the remote registration succeeded.
        return result;
    }


    public void removeNotificationListener(ObjectName name, NotificationListener listener) throws InstanceNotFoundException, ListenerNotFoundException {
        if(log.isDebugEnabled()){
            log.debug("removeNotificationListener()");
        }
        // Catching Exception also hides RuntimeExceptions from the local server. Online, the
        // caller sees only the remote outcome; offline, the local outcome is reported.
        if (!isOnline()) {
            // Offline, exceptions from the local server reach the caller directly.
            localMBeanServer.removeNotificationListener(name, listener);
            return;
        }
        try {
            // Online, the local removal is attempted first, but it cannot stop the remote removal
            // from running.
            localMBeanServer.removeNotificationListener(name, listener);
            }catch(Exception e) {
            // the local MBeanServer may not know the listener; failures are ignored.
        }
        if (isOnline()) {
            try{
                // The remote result decides what the caller sees: InstanceNotFoundException and
                // ListenerNotFoundException pass through, and a RemoteException becomes a
                // RuntimeException.
                remoteMBeanServer.removeNotificationListener(name, listener);
            }catch(RemoteException e) {
                throw convertException(e);
            }
        }
    }

    public void removeNotificationListener(ObjectName name, ObjectName listener) throws InstanceNotFoundException, ListenerNotFoundException {
        if(log.isDebugEnabled()){
            log.debug("removeNotificationListener()");
        }
        // As above, offline the local outcome is reported to the caller.
        if (!isOnline()) {
            localMBeanServer.removeNotificationListener(name, listener);
            return;
        }
        try {
            // Any exception from the local removal is discarded here, as in the
            // NotificationListener variant.
            localMBeanServer.removeNotificationListener(name, listener);
        }catch(Exception e) {
            // the local MBeanServer may not know the listener; failures are ignored.
        }
        if (isOnline()) {
            try{
                // The remote removal decides whether the call succeeds or fails when online.
                remoteMBeanServer.removeNotificationListener(name, listener);
            }catch(RemoteException e) {
                throw convertException(e);
            }
        }
    }

    public void setAttribute(ObjectName name, Attribute attribute) throws InstanceNotFoundException, AttributeNotFoundException, InvalidAttributeValueException, MBeanException, ReflectionException {
        if(log.isDebugEnabled()){
            log.debug("setAttribute()");
        }
        if (isOnline()) {
            try{
                // Online, the attribute is written only through the remote server, and this method
                // does not call the local server.
                remoteMBeanServer.setAttribute(name, attribute);
            }catch(RemoteException e) {
                throw convertException(e);
            }
        }else {
            localMBeanServer.setAttribute(name, attribute);
        }
    }

    public AttributeList setAttributes(ObjectName name, AttributeList attributes) throws InstanceNotFoundException, ReflectionException {
        if(log.isDebugEnabled()){
            log.debug("setAttributes()");
        }
        if (isOnline()) {
            try{
                // The returned list holds the attributes that the selected server reports as set,
                // which may be fewer than were passed in.
                return remoteMBeanServer.setAttributes(name, attributes);
            }catch(RemoteException e) {
                throw convertException(e);
            }
        }else {
            return localMBeanServer.setAttributes(name, attributes);
        }
    }

    public void unregisterMBean(ObjectName name) throws InstanceNotFoundException, MBeanRegistrationException {
        if(log.isDebugEnabled()){
            log.debug("!!unregisterMBean: "+name);
        }
        // The map entry is removed before anything can fail. A local InstanceNotFoundException
        // still leaves the entry removed, and the remote step is then skipped.
        registeredObjects.remove(name);
        // The local unregistration must succeed before the remote server is contacted.
        localMBeanServer.unregisterMBean(name);
        if (isOnline()) {
            try{
                // Remote failures are logged at debug level and rethrown after the local
                // unregistration has already taken effect.
                remoteMBeanServer.unregisterMBean(name);
            }catch(RemoteException e) {
                RuntimeException ex = convertException(e);
                if(log.isDebugEnabled()){
                    log.debug("unregisterMBean("+name+") Failed", ex); 
                }
                throw ex;
            }catch (InstanceNotFoundException infx) {
                if(log.isDebugEnabled()){
                    log.debug("unregisterMBean("+name+") Failed", infx);
                }
                throw infx;
            }catch (MBeanRegistrationException mre) {
                if(log.isDebugEnabled()){
                    log.debug("unregisterMBean("+name+") Failed", mre);
                }
                throw mre;
            }
        }
    }

    public String[] getDomains() {
        // Always local, even when online, so the result may differ from the remote server's
        // getDefaultDomain.
        return localMBeanServer.getDomains();
    }

    public void removeNotificationListener(ObjectName name, ObjectName listener, NotificationFilter filter, Object handback) throws InstanceNotFoundException, ListenerNotFoundException {
        // Only the local server is touched, whether or not a remote server is set.
        localMBeanServer.removeNotificationListener(name, listener, filter, handback);
    }

    public void removeNotificationListener(ObjectName name, NotificationListener listener, NotificationFilter filter, Object handback) throws InstanceNotFoundException, ListenerNotFoundException {
        // Like the ObjectName variant, this variant acts on the local server alone and ignores
        // isOnline.
        localMBeanServer.removeNotificationListener(name, listener, filter, handback);
    }

    public ClassLoader getClassLoaderFor(ObjectName name) throws InstanceNotFoundException {
        // Class loaders are objects of this JVM, so the lookup always goes to the local server.
        return localMBeanServer.getClassLoaderFor(name);
    }

    public ClassLoader getClassLoader(ObjectName name) throws InstanceNotFoundException {
        return localMBeanServer.getClassLoader(name);
    }

    public ClassLoaderRepository getClassLoaderRepository() {
        // Always the local server's repository, regardless of isOnline.
        return localMBeanServer.getClassLoaderRepository();
    }

}
