/*
 * Boots one server for both tests, with ORB, naming and Security kernlets, and binds csi/whoami to
 * a stub whose IOR requires client authentication. The first test then runs CSIClient in its own
 * JVM and checks its output, which depends on the static port and the system properties that boot
 * sets. The second test skips the network: it calls the server's CSIRequestInterceptor directly
 * with hand-built EstablishContext messages and reads the subject that acceptContext leaves on the
 * thread.
 */
package com.obnefen.eas.csi;

import static org.junit.jupiter.api.Assertions.*;

import com.obnefen.eas.api.comm.InvocationBlock;
import com.obnefen.eas.api.comm.InvocationBlockFactory;
import com.obnefen.eas.api.comm.ObjectID;
import com.obnefen.eas.api.container.NamingService;
import com.obnefen.eas.api.container.OrbService;
import com.obnefen.eas.api.metamodel.impl.DefaultIORSecurityConfig;
import com.obnefen.eas.api.rmi.PortableRemoteObjectExt;
import com.obnefen.eas.api.rmi.PortableRemoteObjectState;
import com.obnefen.eas.naming.COSINSBasedNamingModule;
import com.obnefen.eas.orb.DefaultOrbKernlet;
import com.obnefen.eas.security.EASRealmRegistry;
import com.obnefen.eas.security.SecurityContext;
import com.obnefen.eas.util.prefs.ObnefenPreferences;
import com.obnefen.eas.util.prefs.ObnefenPreferencesManager;
import com.obnefen.testsupport.ServerHarness;

import java.io.File;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.ServerSocket;
import java.net.URL;
import java.net.URLClassLoader;
import java.security.Principal;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.security.auth.Subject;

import org.omg.CORBA.NO_PERMISSION;
import org.omg.CSI.EstablishContext;
import org.omg.CSI.IdentityToken;
import org.omg.GSSUP.InitialContextToken;
import org.omg.PortableInterceptor.ServerRequestInfo;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * A server booted with the ORB (CSILoader among its initializers), naming and Security kernlets
 * of a created domain, and a client JVM: the client logs in with EASCLIENT against the server's
 * realm, and its RMI-IIOP calls carry that identity with CSIv2 GSSUP to an object of a named RMI
 * state whose reference requires GSSUP.
 */
class CSIv2Test
{
    /**
     * Static, so the domain created in it lives as long as the booted server that both tests
     * share.
     */
    @TempDir
    static File baseDir;

    /**
     * Set once in boot and read by both tests; stop only checks this one for null.
     */
    static ServerHarness server;
    /**
     * The free port found in boot, reused for the server and for the client's naming URL.
     */
    static int port;
    /**
     * Taken from the ORB kernlet in boot and reused by the second test to build a
     * CSIRequestInterceptor on the server's own ORB.
     */
    static OrbService orb;

    /** Invocation blocks that answer "whoami" with the name of the caller's subject. */
    static class WhoAmIBlocks implements InvocationBlockFactory
    {
        public ClassLoader getClassLoader()
        {
            return WhoAmIBlocks.class.getClassLoader();
        }

        /**
         * The selector is the Method itself, which the state passes back to createInvocationBlock
         * and requiresTransaction.
         */
        public Object getSelector(Class type, Method method)
        {
            return method;
        }

        /**
         * Every object id and selector gets the same kind of proxy; only a call to a method named
         * invoke yields the caller's name, and any other method returns null.
         */
        public InvocationBlock createInvocationBlock(ObjectID id, Object selector)
        {
            return (InvocationBlock) Proxy.newProxyInstance(getClassLoader(), new Class[] { InvocationBlock.class },
                new InvocationHandler() {
                    public Object invoke(Object proxy, Method m, Object[] args)
                    {
                        if (!m.getName().equals("invoke"))
                            return null;
                        // Read from the SecurityContext of the thread running the call, so the
                        // answer shows whether the CSIv2 identity reached the server.
                        Subject subject = SecurityContext.getSubject();
                        String name = "none";
                        // With no subject the answer stays none; with several principals the last
                        // one the iterator yields wins.
                        if (subject != null)
                            for (Iterator i = subject.getPrincipals().iterator(); i.hasNext();)
                                name = ((Principal) i.next()).getName();
                        return name;
                    }
                });
        }

        public boolean requiresTransaction(ObjectID id, Object selector)
        {
            return false;
        }

        public ObjectID preinvoke(ObjectID id)
        {
            return id;
        }
    }

    @BeforeAll
    static void boot() throws Exception
    {
        // Binding port 0 lets the system pick a free port, which is closed again so the server can
        // bind it as obnefen.server.port.
        ServerSocket s = new ServerSocket(0);
        port = s.getLocalPort();
        s.close();
        // Set before boot, and several of these properties are copied into the client's command
        // line later, so their values must stay in place.
        System.setProperty("com.obnefen.management.use_http_based_mejb", "false");
        System.setProperty("obnefen.server.port", "" + port);
        System.setProperty("obnefen.server.host", "127.0.0.1");
        System.setProperty("obnefen.local.host", "127.0.0.1");
        System.setProperty("obnefen.corba.portingClass", "com.obnefen.rmi.impl.PortingImpl");
        File domainDir = ServerHarness.createDomain(baseDir, "d1", "s1");
        ObnefenPreferences kernlets = ObnefenPreferencesManager.systemRoot().node("com.obnefen.eas/domains/d1/servers/s1/kernlets");
        // Written to the ORB kernlet's preferences before boot, so the server ORB installs
        // CSILoader along with the two other colon-separated initializers.
        kernlets.node("ORB").put("orbInitializerClasses", "com.obnefen.eas.naming.corba.Loader:com.obnefen.eas.csi.CSILoader:com.obnefen.rmi.impl.RMIInterceptor");
        server = ServerHarness.boot(domainDir, "d1", "s1", "ThreadPool", "ManagementKernlet", "ORB", "NamingKernlet", "Security");
        // Creates alice with password secret in the realm named default, the same realm named in
        // the RMI state, in the client's login and in alice@default in the second test.
        EASRealmRegistry.getRealm("default").createUser("alice", "secret");

        DefaultOrbKernlet orbKernlet = null;
        NamingService naming = null;
        // Both the ORB kernlet and the naming module must be among the kernlets, because the
        // getService call and the bind below dereference them.
        for (Iterator i = server.kernel().iterator(); i.hasNext();) {
            Object k = i.next();
            if (k instanceof DefaultOrbKernlet)
                orbKernlet = (DefaultOrbKernlet) k;
            if (k instanceof COSINSBasedNamingModule)
                naming = ((COSINSBasedNamingModule) k).getNamingService();
        }
        orb = (OrbService) server.kernel().getService(orbKernlet, orbKernlet, OrbService.class, null, orbKernlet);
        PortableRemoteObjectState state = PortableRemoteObjectExt.createState(orb.getOrb(), "csi", "default", new WhoAmIBlocks());
        DefaultIORSecurityConfig required = new DefaultIORSecurityConfig();
        // AS required makes the stub's IOR demand client authentication, which is why the client's
        // call made without a subject is refused.
        required.setASRequired(true);
        // The stub gets a one-byte object id and is bound under the name CSIClient looks up.
        naming.bind("csi/whoami", state.toStub(new ObjectID() {
            public byte[] toByteArray()
            {
                return new byte[] { 1 };
            }
        }, WhoAmI.class, required));
    }

    @AfterAll
    static void stop() throws Exception
    {
        // Null when boot failed before the server came up, so there is nothing to stop.
        if (server != null)
            server.stop();
    }

    static String classPath()
    {
        // Starts from java.class.path and appends the URLs of each URLClassLoader up the chain, so
        // the child JVM sees classes the test's class loaders can reach.
        StringBuffer cp = new StringBuffer(System.getProperty("java.class.path"));
        for (ClassLoader l = CSIv2Test.class.getClassLoader(); l != null; l = l.getParent())
            if (l instanceof URLClassLoader) {
                URL[] urls = ((URLClassLoader) l).getURLs();
                for (int i = 0; i < urls.length; i++)
                    cp.append(File.pathSeparator).append(urls[i].getPath());
            }
        return cp.toString();
    }

    @Test
    void aClientsEasClientLoginAndCallsCarryItsIdentityWithGSSUP() throws Exception
    {
        List cmd = new ArrayList();
        cmd.add(System.getProperty("java.home") + "/bin/java");
        cmd.add("-cp");
        cmd.add(classPath());
        String[] props = { "org.omg.CORBA.ORBClass", "org.omg.CORBA.ORBSingletonClass",
            "javax.rmi.CORBA.PortableRemoteObjectClass", "javax.rmi.CORBA.UtilClass", "javax.rmi.CORBA.StubClass",
            "obnefen.corba.portingClass", "obnefen.server.port", "obnefen.server.host", "obnefen.install.dir" };
        // Copies ORB, RMI-IIOP and server settings from this JVM; a property unset here is passed
        // as the text null.
        for (int i = 0; i < props.length; i++)
            cmd.add("-D" + props[i] + "=" + System.getProperty(props[i]));
        cmd.add("-Dobnefen.local.host=127.0.0.1");
        // Registers PortableCSILoader in the client ORB through the standard PortableInterceptor
        // initializer property, so outgoing calls get the client-side CSIv2 handling.
        cmd.add("-Dorg.omg.PortableInterceptor.ORBInitializerClass." + PortableCSILoader.class.getName() + "=1");
        cmd.add("-Djava.naming.factory.initial=com.obnefen.eas.naming.DefaultInitialContextFactory");
        // Points the client's naming at the port boot picked.
        cmd.add("-Djava.naming.provider.url=eas:iiop//127.0.0.1:" + port + "#namingManager");
        // Resolved against the working directory; this JAAS file is where EASCLIENT must be
        // defined.
        cmd.add("-Djava.security.auth.login.config=" + new File("install/config/jaas.config").getAbsolutePath());
        cmd.add(CSIClient.class.getName());
        // The client's stderr goes to the test's own output, while its stdout is piped here for
        // the assertion.
        Process client = new ProcessBuilder(cmd).redirectError(ProcessBuilder.Redirect.INHERIT).start();
        client.getOutputStream().close();
        java.io.InputStream in = client.getInputStream();
        // Waits at most 60 seconds; on timeout the client is killed, and whatever it printed is
        // still checked.
        if (!client.waitFor(60, TimeUnit.SECONDS))
            client.destroyForcibly();
        String out = new String(in.readAllBytes());
        // The check uses startsWith because the last line ends with an exception class name that
        // is not fixed.
        assertTrue(out.startsWith("wrong javax.security.auth.login.FailedLoginException\n"
            + "login alice\n"
            + "as alice alice\n"
            + "as nobody refused "), out);
    }

    @Test
    void anAssertedIdentityCountsOnlyFromAClientThatAuthenticatesItself() throws Exception
    {
        CSIRequestInterceptor csi = new CSIRequestInterceptor(orb.getOrb());
        // Every ServerRequestInfo method returns null, so acceptContext gets no real request data.
        ServerRequestInfo ri = (ServerRequestInfo) Proxy.newProxyInstance(getClass().getClassLoader(), new Class[] { ServerRequestInfo.class },
            new InvocationHandler() {
                public Object invoke(Object proxy, Method m, Object[] args)
                {
                    return null;
                }
            });
        // An identity token asserting alice@default as an encapsulated exported name, with empty
        // authorization and client authentication tokens.
        EstablishContext msg = new EstablishContext();
        msg.authorization_token = CSIRequestInterceptor.EMPTY_AUTH_ELEMENT;
        msg.client_authentication_token = CSIRequestInterceptor.EMPTY_BARR;
        msg.identity_token = new IdentityToken();
        msg.identity_token.principal_name(csi.encapsulateByteArray(csi.GSS_ExportedName("alice@default")));
        // Clears the thread's subject so the assertion below can tell whether the refused call set
        // one.
        SecurityContext.setAuthenticatedSubject(null);
        try {
            // With an asserted identity but no authenticated client, acceptContext must throw
            // NO_PERMISSION.
            csi.acceptContext(ri, msg, true, false, true, "default");
            fail("asserted without authentication");
        } catch (NO_PERMISSION e) {
        }
        // The refusal must leave no subject on the thread.
        assertNull(SecurityContext.getAuthenticatedSubject());

        // Adds a GSSUP token carrying alice's user name, password and target realm; the same
        // identity token is now accepted.
        msg.client_authentication_token = csi.encodeGSSUPToken(new InitialContextToken(csi.utf8encode("alice@default"),
            csi.utf8encode("secret"), csi.GSS_ExportedName("default")));
        csi.acceptContext(ri, msg, true, false, true, "default");
        // The principal's name is alice, without the @default realm suffix.
        assertEquals("alice", ((Principal) SecurityContext.getAuthenticatedSubject().getPrincipals().iterator().next()).getName());
    }
}
