/*
 * A server-side session bean that serves the J2EE management interface by handing each call to an
 * MBeanServer. The container's setSessionContext call supplies that server, taken from the
 * context's J2EE management service. Under the EJB lifecycle this happens before any business
 * method; until then mbeanServer is null. Most methods pass calls straight through. invoke
 * converts the JMX runtime wrappers, and getListenerRegistry builds a registration from a home
 * looked up in the bean's component environment.
 */
package com.obnefen.eas.management.ejb;

import com.obnefen.eas.ejb.mop.DefaultSessionContext;
import com.obnefen.eas.util.management.ListenerRegistrationImpl;
import com.obnefen.eas.util.management.ObnefenListenerRegistrationHome;

import java.rmi.RemoteException;
import java.util.Set;

import javax.ejb.EJBHome;
import javax.ejb.SessionBean;
import javax.ejb.SessionContext;
import javax.management.Attribute;
import javax.management.AttributeList;
import javax.management.AttributeNotFoundException;
import javax.management.InstanceNotFoundException;
import javax.management.IntrospectionException;
import javax.management.InvalidAttributeValueException;
import javax.management.MBeanException;
import javax.management.MBeanInfo;
import javax.management.MBeanServer;
import javax.management.ObjectName;
import javax.management.QueryExp;
import javax.management.ReflectionException;
import javax.management.RuntimeErrorException;
import javax.management.RuntimeMBeanException;
import javax.management.j2ee.ListenerRegistration;
import javax.naming.InitialContext;
import javax.rmi.PortableRemoteObject;

import org.apache.log4j.Category;

public class ManagementEJB implements SessionBean {

    /**
     * Set only in setSessionContext and used by every business method of this instance.
     */
    protected MBeanServer mbeanServer;
    protected SessionContext sessionContext;


    public ManagementEJB() {
        super();
    }


    /**
     * A log4j category named after this class; only invoke writes to it.
     */
    private static final Category log = Category.getInstance(ManagementEJB.class);


    // Lifecycle Methods
    /////////////////////
    public void ejbCreate() {
    }


    public void ejbActivate() {
    }


    public void ejbPassivate() {
    }


    public void ejbRemove() {
    }


    // Implementation
    //////////////////////
    public Object getAttribute(ObjectName name, String attribute)
            throws MBeanException, AttributeNotFoundException,
            InstanceNotFoundException, ReflectionException, RemoteException {
        return getMBeanServer().getAttribute(name, attribute);
    }


    public AttributeList getAttributes(ObjectName name, String[] attributes)
            throws InstanceNotFoundException, ReflectionException, RemoteException {
        return getMBeanServer().getAttributes(name, attributes);
    }


    public String getDefaultDomain() throws RemoteException {
        return getMBeanServer().getDefaultDomain();
    }


    public Integer getMBeanCount() throws RemoteException {
        return getMBeanServer().getMBeanCount();
    }


    public MBeanInfo getMBeanInfo(ObjectName name)
            throws IntrospectionException, InstanceNotFoundException,
            ReflectionException, RemoteException {
        return getMBeanServer().getMBeanInfo(name);
    }


    public Object invoke(ObjectName name, String operationName, Object[] params,
            String[] signature) throws InstanceNotFoundException,
            MBeanException, ReflectionException, RemoteException {
        // The check skips building the message string when debug output is off.
        if (log.isDebugEnabled()) {
            log.debug("MEJB.invoke(): ObjectName=" + name + ", operationName=" + operationName);
        }

        try {
            return getMBeanServer().invoke(name, operationName, params,
                    signature);
        } catch (RuntimeErrorException e) {
            e.getTargetError().printStackTrace();
            throw new RemoteException("Error: " + e.getTargetError());
        } catch (RuntimeMBeanException e) {
            // RuntimeMBeanException wraps a RuntimeException from the MBean, and it is rewrapped
            // as the declared MBeanException. If the cause was already set, initCause throws
            // IllegalStateException, which is ignored. Other JMX exceptions pass through
            // unchanged.
            MBeanException mex = new MBeanException(e.getTargetException());
            try {
                mex.initCause(e.getTargetException());
            } catch (IllegalStateException ignore) {
                // The cause could not be set; throw without it
            }

            throw mex;
        }
    }


    public boolean isRegistered(ObjectName name) throws RemoteException {
        return getMBeanServer().isRegistered(name);
    }


    public Set queryNames(ObjectName name, QueryExp query)
            throws RemoteException {
        return getMBeanServer().queryNames(name, query);
    }


    public void setAttribute(ObjectName name, Attribute attribute)
            throws InstanceNotFoundException, AttributeNotFoundException,
            InvalidAttributeValueException, MBeanException,
            ReflectionException, RemoteException {
        getMBeanServer().setAttribute(name, attribute);
    }


    public AttributeList setAttributes(ObjectName name,
                                       AttributeList attributes)
            throws InstanceNotFoundException, ReflectionException, RemoteException {
        return getMBeanServer().setAttributes(name, attributes);
    }


    public ListenerRegistration getListenerRegistry() throws RemoteException {
        try {
            // The listener registration home is found in the bean's component environment.
            Object ref = new InitialContext().lookup("java:comp/env/ejb/ObnefenListenerRegistration");
            // homeClass caches the home class after the first load by name.
            Class c = homeClass;

            if (c == null) {
                try {
                    c = Class.forName("com.obnefen.eas.util.management.ObnefenListenerRegistrationHome");
                } catch (ClassNotFoundException ex) {
                    // This Error is not an Exception, so the catch below does not turn it into a
                    // RemoteException.
                    throw new java.lang.NoClassDefFoundError(ex.getMessage());
                }

                homeClass = c;
            }
            // An IIOP reference must be narrowed before the cast to the home type.
            ObnefenListenerRegistrationHome tlrh = (ObnefenListenerRegistrationHome) PortableRemoteObject.narrow(ref, c);
            // The registration is built from the home's handle, not from the home reference
            // itself.
            return new ListenerRegistrationImpl(((EJBHome) tlrh).getHomeHandle());
        } catch (Exception e) {
            // Any Exception becomes a RemoteException that carries only the original's class name
            // and message, with no cause attached.
            throw new RemoteException("Failed to create ListerRegistration: <exception-type=" + e.getClass().getName() + ", exception-msg=" + e.getMessage() + ">");
        }
    }


    public void setSessionContext(SessionContext ctx) {
        sessionContext = ctx;
        // The cast requires the container's own DefaultSessionContext; any other SessionContext
        // throws ClassCastException, and mbeanServer stays unset.
        mbeanServer = ((DefaultSessionContext) ctx).getJ2EEManagementService().getMBeanServer();
    }


    MBeanServer getMBeanServer() {
        return mbeanServer;
    }

    static Class homeClass;

}
