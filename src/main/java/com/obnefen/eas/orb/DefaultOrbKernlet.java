/*
 * Builds the CORBA ORB for the server and publishes it to other modules. doConfigure turns a
 * colon-separated list of initializer class names from the preferences into ORBInitializerClass
 * system properties, which reach ORB.init only if doConfigure runs before doInit. doInit creates
 * and configures the ORB resource management object, looks up two thread pools from the bean
 * context, starts the ORB from the system properties, activates the root POA, registers an
 * OrbService for the ORB and root POA, and sets the ORB as PortableRemoteObjectExt's default.
 * doStart registers the resource object with the MBean server unless running as a client
 * container.
 */
package com.obnefen.eas.orb;

import com.obnefen.eas.api.container.OrbService;
import com.obnefen.eas.api.rmi.PortableRemoteObjectExt;
import com.obnefen.eas.api.service.J2EEManagementService;
import com.obnefen.eas.api.service.ThreadPoolService;
import com.obnefen.eas.util.AbstractEASKernlet;
import com.obnefen.kernlet.KernletInitException;
import com.obnefen.kernlet.KernletStartException;
import com.obnefen.util.ClientUtil;
import com.obnefen.util.ThreadPool;

import java.beans.beancontext.BeanContextServiceProvider;
import java.beans.beancontext.BeanContextServices;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.TooManyListenersException;

import javax.management.MBeanServer;
import javax.management.ObjectName;
import javax.rmi.CORBA.Util;
import javax.rmi.PortableRemoteObject;

import org.apache.log4j.Category;
import org.omg.CORBA.ORB;
import org.omg.PortableServer.POA;
import org.omg.PortableServer.POAHelper;

public class DefaultOrbKernlet extends AbstractEASKernlet
{
    static Category log = Category.getInstance(DefaultOrbKernlet.class.getName());

    protected ORB orb;
    protected POA rootPOA;
    /**
     * Names of the thread pools looked up in doInit; a null or empty name is replaced with a
     * default there.
     */
    protected String threadPoolName;
    protected String acceptorThreadPoolName;
    protected ORBResourceMO orbResourceMo;

    /**
     * Inner class, so getOrb and getRootPoa read the kernlet's current fields on each call; it is
     * its own provider, returning this one instance for every requestor and selector and offering
     * no selectors.
     */
    class OrbServiceImpl implements OrbService, BeanContextServiceProvider
    {

        public ORB getOrb()
        {
            return orb;
        }

        public POA getRootPoa()
        {
            return rootPOA;
        }

        public Iterator getCurrentServiceSelectors(BeanContextServices bcs, Class serviceClass)
        {
            return (new ArrayList()).iterator();
        }

        public Object getService(BeanContextServices bcs, Object requestor, Class serviceClass, Object serviceSelector)
        {
            return this;
        }

        /**
         * Nothing is held per requestor, so there is nothing to undo here.
         */
        public void releaseService(BeanContextServices bcs, Object requestor, Object service)
        {
        }
    }

    public DefaultOrbKernlet()
    {
        setRunLevel(-1);
        setName("Default CORBA ORB Module");
    }

    protected void doConfigure()
    {
        String st = preferences.get("orbInitializerClasses", null);
        if (st != null) {
            // For example "a.Init:b.Init" sets
            // org.omg.PortableInterceptor.ORBInitializerClass.a.Init and ...b.Init, the prefix
            // that the standard ORB.init scans for initializer class names.
            StringTokenizer stk = new StringTokenizer(st, ":");

            while (stk.hasMoreTokens()) {
                String className = stk.nextToken();

                System.setProperty("org.omg.PortableInterceptor.ORBInitializerClass." + className, "1");
            }
        }
    }

    /**
     * 1. create an ORB
     * 2. export ORB
     * 3. export service OrbService to beancontext
     */
    protected void doInit() throws KernletInitException
    {
        super.doInit();
        try {
            // Failing to create the resource object aborts init, while a configure failure just
            // below is only logged and init continues.
            orbResourceMo = new ORBResourceMO(this);
        } catch (RemoteException e) {
            throw new KernletInitException(this, e, "Could not export ORBResource");
        }
        try {
            orbResourceMo.configure(preferences);
        } catch (Exception e) {
            log.error("Failed to init threadpool", e);
        }

        try {
            // System.getProperties returns the live set, so properties set before ORB.init runs
            // are passed to it.
            Properties props = System.getProperties();

            ThreadPool threadPool = null;
            if (threadPoolName == null || threadPoolName.length() == 0) {
                threadPoolName = "DefaultCORBAThreadPool";
            }

            try {
                // The bean context must be a BeanContextServices; otherwise the cast throws and
                // the outer catch turns it into a KernletInitException.
                BeanContextServices beanContext = (BeanContextServices) this.getBeanContext();
                threadPool = (ThreadPool) beanContext.getService(this, this, ThreadPoolService.class, threadPoolName, this);
            } catch (TooManyListenersException e) {
                // A failed lookup is only logged and init continues without the pool.
                log.error("Unable to lookup ThreadPool service", e);
            }

            if (acceptorThreadPoolName == null || acceptorThreadPoolName.length() == 0) {
                acceptorThreadPoolName = "DefaultCORBAAcceptorThreadPool";
            }

            try {
                BeanContextServices beanContext = (BeanContextServices) this.getBeanContext();
                ThreadPool service = (ThreadPool) beanContext.getService(this, this, ThreadPoolService.class, acceptorThreadPoolName, this);
            } catch (TooManyListenersException e) {
                log.error("Unable to lookup ThreadPool service", e);
            }

            // Passes no arguments, so only the properties configure the ORB.
            orb = ORB.init(new String[0], props);

            rootPOA = POAHelper.narrow(orb.resolve_initial_references("RootPOA"));
            // The root POA manager must be activated before objects exported through this POA can
            // receive requests.
            rootPOA.the_POAManager().activate();

            BeanContextServices beanContext = (BeanContextServices) this.getBeanContext();
            // Registered only after the ORB and root POA are set, so a user of this service finds
            // them in place.
            beanContext.addService(OrbService.class, new OrbServiceImpl());
            PortableRemoteObjectExt.setDefaultOrb(orb);
            PortableRemoteObjectExt.getState();



        } catch (Exception e) {
            log.error("doInit", e);
            throw new KernletInitException(this, e, "Failed to initialize ORB module");
        }

        // touch the RMI-IIOP classes so they get loaded and initialized now
        Util.createValueHandler();
        PortableRemoteObject.narrow(null, null);
        try {
            Class.forName("javax.rmi.CORBA.Stub");
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }
    }

    protected void doStart() throws KernletStartException
    {
        super.doStart();
        if (!ClientUtil.isRunningAsClientContainer()) {
            // register the ORB resource with the MBean server

            J2EEManagementService mgmtService = getJ2EEManagementService();
            MBeanServer mbeanServer = mgmtService.getMBeanServer();
            String serverName = mgmtService.getServerNamePart();

            try {
                // Any failure here, including building the ObjectName, only logs a warning, so the
                // kernlet still starts without its management registration.
                orbResourceMo.exportAndRegisterWithMBeanServer(mbeanServer, new ObjectName(com.obnefen.eas.api.management.servermodel.Util.createORBResourceName("ORB", serverName, null)));
            } catch (Exception e) {
                log.warn("ORB kernlet failed to initialize its management aspect", e);
            }
        }
    }

    public ORB getORB()
    {
        return orb;
    }
}
