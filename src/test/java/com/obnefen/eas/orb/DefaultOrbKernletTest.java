/*
 * Boots a server through ServerHarness with two kernlets configured in file-system preferences:
 * DefaultOrbKernlet and a Management kernlet defined here that supplies J2EEManagementService
 * backed by its own MBeanServer. The ORB and RMI delegate classes, the host and a free port are
 * chosen through system properties set before the boot. After boot the test finds both kernlets by
 * walking the kernel's children, then checks the ORB's class, the root POA manager's state, that
 * the port accepts a connection and that exactly one ORBResource MBean was registered. The finally
 * block stops the harness and then deactivates the POA manager.
 */
package com.obnefen.eas.orb;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.obnefen.eas.api.service.J2EEManagementService;
import com.obnefen.eas.util.prefs.FileSystemBasedObnefenPreferences;
import com.obnefen.eas.util.prefs.FileSystemBasedObnefenPreferencesFactory;
import com.obnefen.eas.util.prefs.ObnefenPreferences;
import com.obnefen.eas.util.prefs.ObnefenPreferencesManager;
import com.obnefen.kernlet.AbstractKernlet;
import com.obnefen.testsupport.ServerHarness;

import java.beans.beancontext.BeanContextServiceProvider;
import java.beans.beancontext.BeanContextServices;
import java.io.File;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Collections;
import java.util.Iterator;

import javax.management.MBeanServer;
import javax.management.MBeanServerFactory;
import javax.management.ObjectName;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.omg.CORBA.ORB;
import org.omg.PortableServer.POA;
import org.omg.PortableServer.POAHelper;
import org.omg.PortableServer.POAManagerPackage.State;

/**
 * The ORB kernlet of a booted server runs this ORB, with its root POA active on the server port.
 */
class DefaultOrbKernletTest
{
    @TempDir
    File domainDir;

    /**
     * The management service the ORB kernlet registers its managed object with.
     */
    public static class Management extends AbstractKernlet implements J2EEManagementService, BeanContextServiceProvider
    {
        /**
         * A fresh MBeanServer rather than the platform one, so the query below sees only what this
         * boot registered.
         */
        final MBeanServer server = MBeanServerFactory.newMBeanServer();

        public Management() { setRunLevel(-2); }
        public void configure(ObnefenPreferences prefs) {}
        /**
         * Adding itself as the provider of J2EEManagementService in the bean context is how other
         * kernlets can obtain it; getService hands back this same object to every requestor.
         */
        protected void doInit() { ((BeanContextServices) getBeanContext()).addService(J2EEManagementService.class, this); }
        public MBeanServer getMBeanServer() { return server; }
        public String getDomainNamePart() { return "d1"; }
        public String getServerNamePart() { return "s1"; }
        public boolean isRemoteMBeanServerAvailable() { return false; }
        public Object getService(BeanContextServices bcs, Object requestor, Class c, Object selector) { return this; }
        public void releaseService(BeanContextServices bcs, Object requestor, Object service) {}
        /**
         * No selectors are offered, so an empty iterator is returned.
         */
        public Iterator getCurrentServiceSelectors(BeanContextServices bcs, Class c) { return Collections.EMPTY_LIST.iterator(); }
    }

    @Test
    void startsThisOrbOnTheServerPort() throws Exception
    {
        // The port is found free, released, and then handed to the server through
        // obnefen.server.port.
        ServerSocket s = new ServerSocket(0);
        int port = s.getLocalPort();
        s.close();
        // These properties are read during boot, so they must be set before ServerHarness.boot;
        // being system-wide, they stay set for the rest of the JVM.
        System.setProperty("obnefen.server.port", "" + port);
        System.setProperty("obnefen.local.host", "127.0.0.1");
        System.setProperty("org.omg.CORBA.ORBClass", "dk.allavan.corba.core.ORB");
        System.setProperty("org.omg.CORBA.ORBSingletonClass", "dk.allavan.corba.core.SingletonORB");
        System.setProperty("obnefen.rmi.PortableRemoteObjectExtClass", "dk.allavan.corba.TestRmiDelegate");
        System.setProperty("obnefen.prefs.factory", FileSystemBasedObnefenPreferencesFactory.class.getName());
        // Rooting system preferences in the temp domain dir gives each run an empty tree to
        // configure.
        FileSystemBasedObnefenPreferences.setSystemRootDir(new File(domainDir, "preferences/systemPrefs"));
        ObnefenPreferences server = ObnefenPreferencesManager.systemRoot().node("com.obnefen.eas/domains/d1/servers/s1");
        // Each node under kernlets names one kernlet class through kernlet.classname.
        server.node("kernlets/Management").put("kernlet.classname", Management.class.getName());
        server.node("kernlets/ORB").put("kernlet.classname", DefaultOrbKernlet.class.getName());

        ServerHarness harness = ServerHarness.boot(domainDir, "d1", "s1");
        DefaultOrbKernlet kernlet = null;
        Management management = null;
        // Both references stay null if a kernlet is missing from the kernel, and the test then
        // fails on the first use below.
        for (Iterator it = harness.kernel().iterator(); it.hasNext();) {
            Object k = it.next();
            if (k instanceof DefaultOrbKernlet)
                kernlet = (DefaultOrbKernlet) k;
            if (k instanceof Management)
                management = (Management) k;
        }
        ORB orb = kernlet.getORB();
        // The root POA is resolved from the kernlet's ORB so its manager's state can be checked.
        POA root = POAHelper.narrow(orb.resolve_initial_references("RootPOA"));
        try {
            assertEquals("dk.allavan.corba.core.ORB", orb.getClass().getName());
            assertEquals(State.ACTIVE, root.the_POAManager().get_state());
            // The Socket constructor throws if nothing is listening, so opening and closing it is
            // the whole check.
            new Socket("127.0.0.1", port).close();
            // The pattern matches an ORBResource in any domain and with any other key properties;
            // exactly one is expected.
            assertEquals(1, management.server.queryNames(new ObjectName("*:j2eeType=ORBResource,*"), null).size());
        } finally {
            harness.stop();
            // deactivate(false, true) does not etherealize objects and waits for pending requests
            // to complete.
            root.the_POAManager().deactivate(false, true);
        }
    }
}
