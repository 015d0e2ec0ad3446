package com.obnefen.eas.naming;

import com.obnefen.eas.api.container.NamingService;
import com.obnefen.eas.management.kernlet.ManagementKernlet;
import com.obnefen.eas.orb.DefaultOrbKernlet;
import com.obnefen.eas.util.prefs.FileSystemBasedObnefenPreferences;
import com.obnefen.eas.util.prefs.FileSystemBasedObnefenPreferencesFactory;
import com.obnefen.eas.util.prefs.ObnefenPreferences;
import com.obnefen.eas.util.prefs.ObnefenPreferencesManager;
import com.obnefen.testsupport.ServerHarness;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.Iterator;
import java.util.Properties;

/**
 * A server booted by the harness with what naming needs, as a created domain configures it: the
 * management and ORB kernlets (the ORB's initializers include the name service's Loader), the
 * naming kernlet hosting the naming manager and the Mail kernlet, on a free port of 127.0.0.1.
 * A JVM holds one ORB kernlet's ORB (the default ORB of RMI-IIOP) at most, so the tests of the
 * naming clients (NamingKernletTest, `eas naming list`, the Mail kernlet) share one server per
 * JVM, which is stopped and its domain removed when the JVM ends.
 */
public final class NamingServer
{
    public final ServerHarness harness;
    public final int port;
    public final NamingService namingService;

    /** The ORB and RMI-IIOP settings of the server and of its clients. */
    public static Properties orbProperties()
    {
        Properties p = new Properties();
        p.setProperty("org.omg.CORBA.ORBClass", "dk.allavan.corba.core.ORB");
        p.setProperty("org.omg.CORBA.ORBSingletonClass", "dk.allavan.corba.core.SingletonORB");
        p.setProperty("javax.rmi.CORBA.PortableRemoteObjectClass", "com.obnefen.rmi.impl.PortableRemoteObjectImpl");
        p.setProperty("javax.rmi.CORBA.UtilClass", "com.obnefen.rmi.impl.UtilImpl");
        p.setProperty("javax.rmi.CORBA.StubClass", "com.obnefen.rmi.impl.StubImpl");
        p.setProperty("obnefen.corba.portingClass", "com.obnefen.rmi.impl.PortingImpl");
        p.setProperty("obnefen.local.host", "127.0.0.1");
        return p;
    }

    private static NamingServer shared;

    /** The JVM's server, booted on first use. */
    public static synchronized NamingServer get() throws Exception
    {
        if (shared == null) {
            final File domainDir = Files.createTempDirectory("naming-server").toFile();
            shared = boot(domainDir);
            Runtime.getRuntime().addShutdownHook(new Thread() {
                public void run()
                {
                    try {
                        shared.harness.stop();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    delete(domainDir);
                }
            });
        }
        return shared;
    }

    static void delete(File f)
    {
        File[] files = f.listFiles();
        for (int i = 0; files != null && i < files.length; i++)
            delete(files[i]);
        f.delete();
    }

    private static NamingServer boot(File domainDir) throws Exception
    {
        ServerSocket s = new ServerSocket(0);
        int port = s.getLocalPort();
        s.close();
        System.getProperties().putAll(orbProperties());
        System.setProperty("com.obnefen.management.use_http_based_mejb", "false");
        System.setProperty("obnefen.server.port", "" + port);
        System.setProperty("obnefen.server.host", "127.0.0.1");
        System.setProperty("obnefen.prefs.factory", FileSystemBasedObnefenPreferencesFactory.class.getName());
        FileSystemBasedObnefenPreferences.setSystemRootDir(new File(domainDir, "preferences/systemPrefs"));
        ObnefenPreferences server = ObnefenPreferencesManager.systemRoot().node("com.obnefen.eas/domains/d1/servers/s1");
        server.node("kernlets/ManagementKernlet").put("kernlet.classname", ManagementKernlet.class.getName());
        server.node("kernlets/ORB").put("kernlet.classname", DefaultOrbKernlet.class.getName());
        server.node("kernlets/ORB").put("orbInitializerClasses", "com.obnefen.eas.naming.corba.Loader");
        ObnefenPreferences naming = server.node("kernlets/NamingKernlet");
        naming.put("kernlet.classname", COSINSBasedNamingModule.class.getName());
        naming.putBoolean("hostExternalNamingManager", true);
        naming.putBoolean("cosBinding", true);
        server.node("kernlets/Mail").put("kernlet.classname", "com.obnefen.eas.mail.MailResourceKernlet");
        return new NamingServer(ServerHarness.boot(domainDir, "d1", "s1"), port);
    }

    private NamingServer(ServerHarness harness, int port)
    {
        this.harness = harness;
        this.port = port;
        NamingService ns = null;
        for (Iterator it = harness.kernel().iterator(); it.hasNext();) {
            Object k = it.next();
            if (k instanceof COSINSBasedNamingModule)
                ns = ((COSINSBasedNamingModule) k).getNamingService();
        }
        this.namingService = ns;
    }

}
