/*
 * Boots the JVM's shared NamingServer once and keeps its NamingService. Two tests start
 * NamingClient in a separate JVM with the test class path and the ORB properties, compare its
 * whole stdout with the expected lines, and then check the server side through NamingService. The
 * third builds an application client metamodel, installs its java:comp context in
 * javaURLContextFactory for the test only, and looks entries up through a plain InitialContext.
 */
package com.obnefen.eas.naming;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.obnefen.eas.api.container.NamingService;
import com.obnefen.eas.api.metamodel.ApplicationClient;
import com.obnefen.eas.api.metamodel.EnvironmentEntry;
import com.obnefen.eas.api.metamodel.MailResourceConf;
import com.obnefen.eas.api.metamodel.ResourceReference;
import com.obnefen.eas.api.metamodel.impl.DefaultMetaModelFactory;
import com.obnefen.eas.naming.protocol.java.javaURLContextFactory;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.TimeUnit;

import javax.mail.Session;
import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NameNotFoundException;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The naming kernlet on a server booted with the ORB kernlet (whose initializers include the
 * name service's Loader): the JNDI tree from a client JVM, the same tree through CosNaming, and
 * a component's java:comp/env.
 */
class NamingKernletTest
{
    static NamingServer server;
    static NamingService namingService;

    @BeforeAll
    static void boot() throws Exception
    {
        server = NamingServer.get();
        namingService = server.namingService;
    }

    /**
     * Starts from java.class.path and appends the URLs of each URLClassLoader up the loader chain,
     * so the child JVM also sees classes reached only through those loaders.
     */
    static String classPath()
    {
        StringBuffer cp = new StringBuffer(System.getProperty("java.class.path"));
        for (ClassLoader l = NamingKernletTest.class.getClassLoader(); l != null; l = l.getParent())
            if (l instanceof URLClassLoader) {
                URL[] urls = ((URLClassLoader) l).getURLs();
                for (int i = 0; i < urls.length; i++)
                    cp.append(File.pathSeparator).append(urls[i].getPath());
            }
        return cp.toString();
    }

    /** Runs NamingClient in a JVM of its own (at most 60 s) and returns what it printed. */
    static String client(String mode) throws Exception
    {
        List cmd = new ArrayList();
        cmd.add(System.getProperty("java.home") + "/bin/java");
        cmd.add("-cp");
        cmd.add(classPath());
        // orbProperties builds a new Properties each call, so the key added next changes only the
        // child's settings.
        Properties p = NamingServer.orbProperties();
        p.setProperty("obnefen.server.port", "0");
        for (Iterator it = p.keySet().iterator(); it.hasNext();) {
            String key = (String) it.next();
            cmd.add("-D" + key + "=" + p.getProperty(key));
        }
        cmd.add(NamingClient.class.getName());
        cmd.add(mode);
        cmd.add("" + server.port);
        // The child's stderr goes to this process's stderr; its stdout stays piped for the result.
        Process client = new ProcessBuilder(cmd).redirectError(ProcessBuilder.Redirect.INHERIT).start();
        // Closing stdin means the child never waits on input.
        client.getOutputStream().close();
        InputStream in = client.getInputStream();
        // On timeout the child is killed, and only what it printed before that is read and
        // compared.
        if (!client.waitFor(60, TimeUnit.SECONDS))
            client.destroyForcibly();
        return new String(in.readAllBytes());
    }

    @Test
    void aClientJvmWorksOnTheServersTreeThroughDefaultInitialContextFactory() throws Exception
    {
        String out = client("jndi");
        // These lines match NamingClient.jndi in order; greeting was renamed to welcome, so its
        // lookup ends in NameNotFoundException.
        assertEquals("lookup hello\n"
                + "list [count, sub, welcome]\n"
                + "sub true\n"
                + "after unbind [sub, welcome]\n"
                + "missing NameNotFoundException\n", out);
        // The writes made in the client JVM are visible in the server's own NamingService.
        assertEquals("hello", namingService.lookup("apps/welcome"));
    }

    @Test
    void cosNamingAndTheCNCtxProviderSeeTheSameTree() throws Exception
    {
        // The expected listing shows "inner" as a binding of cos, so this bind yields the
        // intermediate context.
        namingService.bind("cos/inner/x", "y");
        namingService.bind("cos/root", "root");
        String out = client("cos");
        assertEquals("corbaname [inner, root]\n"
                + "cnctx [inner, root]\n"
                + "rebound [inner, manager, root]\n", out);
        // The client's rebind of the namingManager object reaches the server as a CORBA object.
        assertTrue(namingService.lookup("cos/manager") instanceof org.omg.CORBA.Object);
    }

    @Test
    void aComponentsJavaCompEnvHoldsItsEntries() throws Exception
    {
        DefaultMetaModelFactory factory = new DefaultMetaModelFactory();
        ApplicationClient comp = factory.createApplicationClient();
        comp.setName("client");
        EnvironmentEntry greeting = factory.createEnvironmentEntry();
        greeting.setName("greeting");
        greeting.setType("java.lang.String");
        greeting.setValue("hello");
        comp.addModelElement(greeting);
        EnvironmentEntry retries = factory.createEnvironmentEntry();
        // A name with a slash ends up as the nested path java:comp/env/config/retries.
        retries.setName("config/retries");
        // The type string turns the value "3" into an Integer, as the lookup below asserts.
        retries.setType("java.lang.Integer");
        retries.setValue("3");
        comp.addModelElement(retries);
        ResourceReference mail = factory.createResourceReference();
        mail.setName("mail/Session");
        mail.setType("javax.mail.Session");
        // The mail host and sender set here show up as mail.host and mail.from on the Session
        // looked up below.
        MailResourceConf conf = factory.createMailResourceConf();
        conf.setName("notify");
        conf.setMailFrom("app@example.org");
        conf.setMailHost("127.0.0.1");
        mail.addModelElement(conf);
        comp.addModelElement(mail);

        // The java:comp context is static state; the previous one is kept and put back in finally,
        // so later code in this JVM is unaffected.
        Context previous = javaURLContextFactory.getJavaCompContext();
        javaURLContextFactory.setJavaCompContext(namingService.createJavaCompEnv(comp));
        try {
            Context ctx = new InitialContext();
            assertEquals("hello", ctx.lookup("java:comp/env/greeting"));
            assertEquals(new Integer(3), ctx.lookup("java:comp/env/config/retries"));
            Session session = (Session) ctx.lookup("java:comp/env/mail/Session");
            assertEquals("127.0.0.1", session.getProperty("mail.host"));
            assertEquals("app@example.org", session.getProperty("mail.from"));
            // ORB and HandleDelegate are found under java:comp itself, outside env.
            assertTrue(ctx.lookup("java:comp/ORB") instanceof org.omg.CORBA.ORB);
            assertTrue(ctx.lookup("java:comp/HandleDelegate") instanceof javax.ejb.spi.HandleDelegate);
            // Only the entries added to comp are bound; any other name under env is not found.
            assertThrows(NameNotFoundException.class, () -> ctx.lookup("java:comp/env/missing"));
        } finally {
            javaURLContextFactory.setJavaCompContext(previous);
        }
    }
}
