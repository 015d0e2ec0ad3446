/*
 * Serves the J2EE management interface on the client side by forwarding invoke to a remote
 * management EJB, run as the user given to the constructor through SecurityContext.doAs. The first
 * invoke creates an ORB, looks up the EJB home through COS naming and creates the bean; later
 * calls reuse the bean held in mEjb. Any failure clears mEjb so the next call reconnects, and a
 * call that failed on a cached bean is repeated once with a fresh one. The ORB stays in orb and is
 * reused by reconnects.
 */
package com.obnefen.eas.management.ejb;

import com.obnefen.eas.security.DefaultEASPrincipal;
import com.obnefen.eas.security.EASPasswordCredential;
import com.obnefen.eas.security.SecurityContext;

import java.rmi.RemoteException;
import java.security.Principal;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;
import java.util.Hashtable;
import java.util.Properties;
import java.util.Set;

import javax.ejb.EJBHome;
import javax.ejb.EJBObject;
import javax.ejb.Handle;
import javax.ejb.RemoveException;
import javax.management.Attribute;
import javax.management.AttributeList;
import javax.management.AttributeNotFoundException;
import javax.management.InstanceNotFoundException;
import javax.management.IntrospectionException;
import javax.management.InvalidAttributeValueException;
import javax.management.MBeanException;
import javax.management.MBeanInfo;
import javax.management.ObjectName;
import javax.management.QueryExp;
import javax.management.ReflectionException;
import javax.management.j2ee.ListenerRegistration;
import javax.management.j2ee.Management;
import javax.management.j2ee.ManagementHome;
import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.rmi.PortableRemoteObject;
import javax.security.auth.Subject;

import org.omg.CORBA.ORB;

/**
 * Management client that looks up the management EJB over IIOP. It caches
 * the connection to the EJB and renews it after a failed call.
 * Only invoke() is implemented; the other operations return default values.
 */
public class MEjbWrapper implements Management {
    /**
     * Holds the bean from the home's create. It is null before the first connect and after any
     * failed call, and invoke reads it to decide both whether to connect and whether a failure may
     * be retried.
     */
    Management mEjb;
    /** ORB created on the first connect and reused when the connection is renewed. */
    ORB orb;
    /**
     * These values are copied into a new Subject on every invoke: name and realm form the
     * principal, and the password becomes a private credential.
     */
    String userName, realmName, password;

    public MEjbWrapper(String userName, String realmName, String password) {
        this.userName = userName;
        this.realmName = realmName;
        this.password = password;
    }

    // Management Interface Implementation
    ///////////////////////////////

    public Object getAttribute(ObjectName name, String attribute)
            throws MBeanException, AttributeNotFoundException,
                   InstanceNotFoundException, ReflectionException,
                   RemoteException {
        return null;
    }

    public AttributeList getAttributes(ObjectName name, String[] attributes)
            throws InstanceNotFoundException, ReflectionException,
                   RemoteException {
        return null;
    }

    public String getDefaultDomain() throws RemoteException {
        return null;
    }

    public Integer getMBeanCount() throws RemoteException {
        return null;
    }

    public MBeanInfo getMBeanInfo(ObjectName name)
            throws IntrospectionException, InstanceNotFoundException,
                   ReflectionException, RemoteException {
        return null;
    }

    public Object invoke(final ObjectName name, final String operationName,
                         final Object[] params, final String[] signature)
            throws InstanceNotFoundException, MBeanException,
                   ReflectionException, RemoteException {

        // The anonymous action can only use final locals, so the remote result travels out through
        // this one-element array while run itself returns null.
        final Object[] result = new Object[1];

        // Captured before the call, this is true only when a cached bean is reused. On failure
        // mEjb becomes null and invoke calls itself, where retry is false. So a stale bean that
        // throws RemoteException leads to one reconnect, and a second failure is thrown to the
        // caller.
        final boolean retry = mEjb != null;

        // Run the call as the configured user
        Subject subject = new Subject();
        Principal userPrincipal = new DefaultEASPrincipal(userName, realmName);
        subject.getPrincipals().add(userPrincipal);
        subject.getPrivateCredentials().add(new EASPasswordCredential(password));
        try {
            // SecurityContext.doAs hands the action's exception on inside a
            // PrivilegedActionException; it is unwrapped for the handlers below.
            try {
            SecurityContext.doAs(subject, new PrivilegedExceptionAction() {
                public Object run() throws Exception {
                    // Setup runs only without a cached bean, on the first call or after a failure
                    // cleared it. Both setup and the call happen inside doAs, under the same
                    // subject.
                    if (mEjb == null) {
                        Properties orbProperties = new Properties();
                        // Under the CORBA Portable Interceptors convention, a property named with
                        // this prefix plus a class name registers that class as an ORB
                        // initializer; only the key matters, not the value.
                        orbProperties
                                .setProperty("org.omg.PortableInterceptor.ORBInitializerClass.com.obnefen.eas.csi.PortableCSILoader",
                                             "1");

                        // While ORB.init runs, this class's loader is made the thread's context
                        // loader, so classes the ORB loads by name resolve through it; the finally
                        // below restores the caller's loader even when init throws.
                        ClassLoader cl = Thread.currentThread()
                                .getContextClassLoader();
                        Thread.currentThread().setContextClassLoader(getClass()
                                .getClassLoader());
                        // Only the first setup creates an ORB; reconnects after a failure reuse
                        // the stored one instead of starting another.
                        ORB orb = MEjbWrapper.this.orb;
                        try {
                            System.currentTimeMillis();
                            if (orb == null) {
                                orb = ORB.init((String[]) null, orbProperties);
                                MEjbWrapper.this.orb = orb;
                            }
                            System.currentTimeMillis();
                        } finally {
                            Thread.currentThread()
                                    .setContextClassLoader(cl);
                        }

                        // The naming service address is fixed. Only the EJB name can be changed,
                        // through the obnefen.mejb system property.
                        String iiopUrl = "iiop://localhost:2121";
                        String contextFactory = "com.sun.jndi.cosnaming.CNCtxFactory";

                        Hashtable props = new Hashtable();
                        // The JDK COS naming factory is given the provider address and the ORB
                        // from above, so the naming context works through that ORB.
                        props.put("java.naming.factory.initial",
                                  contextFactory);
                        props.put("java.naming.provider.url", iiopUrl);
                        props.put("java.naming.corba.orb", orb);
                        Context ctx = new InitialContext(props);
                        String mEjbName = System.getProperty("obnefen.mejb",
                                                             "ejb/mgmt/MEJB");
                        Object ref;
                        try {
                            ref = ctx.lookup(mEjbName);
                        } finally {
                            // The context is closed even when lookup throws; a NamingException
                            // then reaches the handler below that clears mEjb.
                            ctx.close();
                        }

                        // managementHomeClass caches the home class across instances after the
                        // first load by name.
                        Class c = MEjbWrapper.managementHomeClass;

                        if (c == null) {
                            try {
                                c = Class
                                        .forName("javax.management.j2ee.ManagementHome");
                            } catch (ClassNotFoundException ex) {
                                // A missing class surfaces as NoClassDefFoundError, which is an
                                // Error rather than an Exception.
                                throw new java.lang.NoClassDefFoundError(ex
                                        .getMessage());
                            }

                            MEjbWrapper.managementHomeClass = c;
                        }

                        // An IIOP reference must be narrowed to the home type before the cast.
                        ManagementHome home = (ManagementHome) PortableRemoteObject
                                .narrow(ref, c);
                        // If create throws, mEjb stays null and the handlers below decide about a
                        // retry.
                        mEjb = home.create();
                    }

                    // Recreate the ObjectName from its string form before
                    // passing it on
                    ObjectName nm = new ObjectName(name.toString());

                    result[0] = mEjb.invoke(nm, operationName, params,
                                            signature);
                    return null;
                }
            });
            } catch (PrivilegedActionException pae) {
                // Unwrapping lets, for example, a NamingException from the lookup reach its own
                // handler rather than the generic one.
                throw pae.getException();
            }

            return result[0];
        } catch (NamingException ex) {
            // When no retry is allowed, a naming failure is reported as InstanceNotFoundException
            // whose message holds the object name and the naming error's text.
            mEjb = null;
            if (retry) {
                return invoke(name, operationName, params, signature);
            }

            InstanceNotFoundException e = new InstanceNotFoundException(name +
                    " not found: " + ex);

            throw e;
        } catch (MBeanException ex) {
            // An MBeanException coming from the remote operation itself is handled the same way:
            // the bean is dropped and, if it was cached, the whole call is repeated once.
            mEjb = null;
            if (retry) {
                return invoke(name, operationName, params, signature);
            }

            throw ex;
        } catch (InstanceNotFoundException ex) {
            mEjb = null;
            if (retry) {
                return invoke(name, operationName, params, signature);
            }

            throw ex;
        } catch (ReflectionException ex) {
            mEjb = null;
            if (retry) {
                return invoke(name, operationName, params, signature);
            }

            throw ex;
        } catch (RemoteException ex) {
            mEjb = null;
            if (retry) {
                return invoke(name, operationName, params, signature);
            }

            throw ex;
        } catch (Exception ex) {
            // Anything else, such as MalformedObjectNameException from rebuilding the name or a
            // runtime exception, is retried in the same way, or otherwise wrapped in a
            // RuntimeException.
            mEjb = null;
            if (retry) {
                return invoke(name, operationName, params, signature);
            }

            throw new RuntimeException("Unexpected exception ", ex);
        }
    }

    public boolean isRegistered(ObjectName name) throws RemoteException {
        return false;
    }

    public Set queryNames(ObjectName name, QueryExp query)
            throws RemoteException {
        return null;
    }

    public void setAttribute(ObjectName name, Attribute attribute)
            throws InstanceNotFoundException, AttributeNotFoundException,
                   InvalidAttributeValueException, MBeanException,
                   ReflectionException, RemoteException {
    }

    public AttributeList setAttributes(ObjectName name,
                                       AttributeList attributes)
            throws InstanceNotFoundException, ReflectionException,
                   RemoteException {
        return null;
    }

    // The Registration Interface
    ///////////////////////////
    public ListenerRegistration getListenerRegistry() throws RemoteException {
        return null;
    }

    // Stub Container (not used)
    //////////////////////////
    public EJBHome getEJBHome() throws RemoteException {
        return null;
    }

    public Object getPrimaryKey() throws RemoteException {
        return null;
    }

    public void remove() throws RemoteException, RemoveException {
    }

    public Handle getHandle() throws RemoteException {
        return null;
    }

    public boolean isIdentical(EJBObject arg0) throws RemoteException {
        return false;
    }

    public static void main(String[] args) throws Exception {
        // Connects as the given user and calls the shutdown operation on the named J2EEServer
        // MBean, with empty parameter and signature arrays.
        Management mEjb = new MEjbWrapper("administrator", "default", "PASSWORD_PLACEHOLDER");

        ObjectName name = new ObjectName(
                "ctsdomain:j2eeType=J2EEServer,name=ctsserver");

        mEjb.invoke(name, "shutdown", new Object[]{}, new String[]{});
    }

    static Class managementHomeClass;
}
