/*
 * Starts EchoServer in a second JVM once for the whole class, reads the IOR it prints, and builds
 * a client ORB here with the same properties, interceptor initializer included. Tests call the
 * remote Echo through that IOR, through a corbaloc URL rebuilt from the IOR's object key, and
 * through a raw request. One test instead runs its own server ORB in this JVM so it can hold and
 * release requests. stop closes the child's input so it exits.
 */
package dk.allavan.corba;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.obnefen.testsupport.ServerHarness;

import dk.allavan.corba.core.InputStream;
import dk.allavan.corba.core.ObjectDelegate;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.omg.CORBA.Any;
import org.omg.CORBA.BooleanHolder;
import org.omg.CORBA.DoubleHolder;
import org.omg.CORBA.NO_PERMISSION;
import org.omg.CORBA.ORB;
import org.omg.CORBA.StringHolder;
import org.omg.CORBA.TCKind;
import org.omg.CORBA.TypeCodeHolder;
import org.omg.CORBA.portable.ObjectImpl;
import org.omg.IIOP.ProfileBody_1_0;
import org.omg.IIOP.ProfileBody_1_0Helper;
import org.omg.PortableServer.POA;
import org.omg.PortableServer.POAHelper;

/**
 * An Echo servant on the RootPOA of an ORB in a separate JVM, called from this JVM's ORB through
 * its IOR and through a corbaloc: URL, with interceptors on both sides.
 */
class RemoteCallTest
{
    static Process server;
    static String ior;
    static int port;
    static ORB orb;

    /**
     * Starts from java.class.path and adds the URLs of every URLClassLoader from this class's
     * loader up through its parents. That way the child JVM also finds classes a test runner
     * loaded outside the system class path. Entries may repeat.
     */
    static String classPath()
    {
        StringBuffer cp = new StringBuffer(System.getProperty("java.class.path"));
        for (ClassLoader l = RemoteCallTest.class.getClassLoader(); l != null; l = l.getParent())
            if (l instanceof URLClassLoader) {
                URL[] urls = ((URLClassLoader) l).getURLs();
                for (int i = 0; i < urls.length; i++)
                    cp.append(File.pathSeparator).append(urls[i].getPath());
            }
        return cp.toString();
    }

    static Properties orbProperties()
    {
        Properties p = new Properties();
        p.setProperty("org.omg.CORBA.ORBClass", "dk.allavan.corba.core.ORB");
        p.setProperty("org.omg.CORBA.ORBSingletonClass", "dk.allavan.corba.core.SingletonORB");
        p.setProperty("obnefen.rmi.PortableRemoteObjectExtClass", "dk.allavan.corba.TestRmiDelegate");
        p.setProperty("obnefen.local.host", "127.0.0.1");
        p.setProperty("obnefen.install.dir", System.getProperty("java.io.tmpdir"));
        // The part of the key after ORBInitializerClass. names the initializer class, and the
        // value does not matter. This registers the interceptors on every ORB built from these
        // properties.
        p.setProperty("org.omg.PortableInterceptor.ORBInitializerClass.dk.allavan.corba.EchoInitializer", "");
        return p;
    }

    @BeforeAll
    static void start() throws Exception
    {
        // Port 0 lets the system pick a free port; the socket is closed at once so the server JVM
        // can bind it.
        ServerSocket s = new ServerSocket(0);
        port = s.getLocalPort();
        s.close();
        List cmd = new ArrayList();
        cmd.add(System.getProperty("java.home") + "/bin/java");
        cmd.add("-cp");
        cmd.add(classPath());
        Properties p = orbProperties();
        p.setProperty("obnefen.server.port", "" + port);
        for (java.util.Iterator it = p.keySet().iterator(); it.hasNext();) {
            String key = (String) it.next();
            cmd.add("-D" + key + "=" + p.getProperty(key));
        }
        cmd.add(EchoServer.class.getName());
        server = new ProcessBuilder(cmd).redirectError(ProcessBuilder.Redirect.INHERIT).start();
        BufferedReader out = new BufferedReader(new InputStreamReader(server.getInputStream()));
        // Polls every 50 ms for the first output line, the IOR. It stops once a line is ready, the
        // child dies, or 30 seconds pass; in the last two cases ior is left empty.
        long deadline = System.currentTimeMillis() + 30000;
        while (!out.ready() && server.isAlive() && System.currentTimeMillis() < deadline)
            Thread.sleep(50);
        ior = out.ready() ? out.readLine() : "";
        // Copied into the system properties too, because heldCallsRunOnActivate builds its server
        // ORB from System.getProperties().
        System.getProperties().putAll(orbProperties());
        orb = ORB.init(new String[0], orbProperties());
    }

    @AfterAll
    static void stop() throws Exception
    {
        // Closing the child's standard input ends EchoServer's read loop so it exits by itself; it
        // is destroyed only if that takes over 10 seconds.
        server.getOutputStream().close();
        if (!server.waitFor(10, TimeUnit.SECONDS))
            server.destroy();
    }

    /**
     * Checks each parameter of one call. The result is s plus the string length plus the any's
     * Pair id plus the sum of seq: -2 + 4 + 1000 + 30 = 1032. d doubles from 1.25 to 2.5. flag is
     * true since 5000000000, a value beyond int range, is above 0. w gains "!", and p[0] returns
     * with id 42, name PAIR and values 3, 2, 1.
     */
    static void assertCall(Echo echo)
    {
        DoubleHolder d = new DoubleHolder(1.25);
        BooleanHolder flag = new BooleanHolder();
        StringHolder w = new StringHolder("\u00e6\u00f8\u20ac");
        Pair[] p = { new Pair(41, "pair", new double[] { 1, 2, 3 }) };
        Any a = orb.create_any();
        org.omg.CORBA.portable.OutputStream v = a.create_output_stream();
        Pair.write(v, new Pair(1000, "in any", new double[0]));
        a.read_value(v.create_input_stream(), Pair.type(orb));
        TypeCodeHolder tc = new TypeCodeHolder();
        int result = echo.call((short) -2, 5000000000L, d, flag, "four", w, new int[] { 10, 20 }, p, a, tc);
        assertEquals(-2 + 4 + 1000 + 30, result);
        assertEquals(2.5, d.value);
        assertTrue(flag.value);
        assertEquals("\u00e6\u00f8\u20ac!", w.value);
        assertEquals(42, p[0].id);
        assertEquals("PAIR", p[0].name);
        assertArrayEquals(new double[] { 3, 2, 1 }, p[0].values);
        assertTrue(tc.value.equal(Pair.type(orb)));
    }

    @Test
    void callThroughIorWithUserException() throws Exception
    {
        Echo echo = Echo.narrow(orb.string_to_object(ior));
        assertCall(echo);
        Failed f = assertThrows(Failed.class, () -> echo.fail(7));
        assertEquals("no 7", f.reason);
        assertEquals(7, f.code);
    }

    /**
     * The URL names IIOP 1.0, so the call goes as GIOP 1.0.
     */
    @Test
    void callThroughCorbaloc()
    {
        ObjectDelegate d = (ObjectDelegate) ((ObjectImpl) orb.string_to_object(ior))._get_delegate();
        ProfileBody_1_0 body = ProfileBody_1_0Helper.read(new InputStream(d.__ior().profiles[0], (dk.allavan.corba.core.ORB) orb));
        StringBuffer key = new StringBuffer();
        // Writes each key byte as % and two hex digits; OR-ing with 0x100 keeps a leading zero.
        // For example, byte 0x0a gives "10a", and substring(1) leaves "0a".
        for (int i = 0; i < body.object_key.length; i++)
            key.append('%').append(Integer.toHexString(0x100 | (body.object_key[i] & 0xff)).substring(1));
        assertCall(Echo.narrow(orb.string_to_object("corbaloc:iiop:127.0.0.1:" + port + "/" + key)));
    }

    /**
     * Calls that come while the server's POA manager holds requests, on an open connection and on
     * a new one, are carried out once the manager is active again.
     */
    @Test
    void heldCallsRunOnActivate() throws Exception
    {
        // Builds a second server ORB in this JVM on its own free port, from the system properties
        // that start filled, so its POA manager can be held from here.
        System.setProperty("obnefen.server.port", "" + ServerHarness.freePort());
        ORB server = ORB.init(new String[0], System.getProperties());
        POA root = POAHelper.narrow(server.resolve_initial_references("RootPOA"));
        root.the_POAManager().activate();
        Echo echo = Echo.narrow(orb.string_to_object(
                server.object_to_string(root.id_to_reference(root.activate_object(new EchoServant())))));
        // Each thread has its own connection.
        ExecutorService caller = Executors.newSingleThreadExecutor(r -> {
            Thread t = new Thread(r);
            t.setDaemon(true);
            return t;
        });
        try {
            caller.submit(() -> assertCall(echo)).get(10, TimeUnit.SECONDS);
            root.the_POAManager().hold_requests(false);
            Future onOpenConnection = caller.submit(() -> assertCall(echo));
            // runAsync runs on another thread, so this call needs a connection that did not exist
            // before the hold.
            Future onNewConnection = CompletableFuture.runAsync(() -> assertCall(echo));
            // After 300 ms neither call may have finished, which shows the held manager queued
            // them rather than running or rejecting them.
            Thread.sleep(300);
            assertFalse(onOpenConnection.isDone() || onNewConnection.isDone());
            root.the_POAManager().activate();
            onOpenConnection.get(10, TimeUnit.SECONDS);
            onNewConnection.get(10, TimeUnit.SECONDS);
        } finally {
            caller.shutdownNow();
            root.the_POAManager().deactivate(false, false);
        }
    }

    @Test
    void interceptorsSeeCallAndServiceContext() throws Exception
    {
        // seen is static, and the assertion compares the whole list as text, so anything left from
        // earlier calls would break it.
        EchoInitializer.seen.clear();
        Echo echo = Echo.narrow(orb.string_to_object(ior));
        assertCall(echo);
        assertThrows(Failed.class, () -> echo.fail(1));
        assertEquals("[server saw call: from client call, exception " + Failed.ID + "]", EchoInitializer.seen.toString());
    }

    /**
     * A call a server interceptor refuses comes back as its NO_PERMISSION, although the exception
     * in the reply's UnknownExceptionInfo context cannot be read back as an RMI value.
     */
    @Test
    void refusedCallIsNoPermission()
    {
        ObjectImpl echo = (ObjectImpl) orb.string_to_object(ior);
        // The servant answers an operation it does not know, such as refuse, with BAD_OPERATION,
        // so NO_PERMISSION here comes from the server interceptor's refusal.
        assertThrows(NO_PERMISSION.class, () -> echo._invoke(echo._request("refuse", true)));
    }
}
