package com.obnefen.rmi.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.tools.JavaCompiler;
import javax.tools.ToolProvider;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * A Greeter exported in a server JVM, called from client JVMs through its IOR and
 * PortableRemoteObject.narrow, all JVMs running the dk ORB with the RMI-IIOP delegates of this
 * package.
 */
class RemoteCallTest
{
    static Process server;
    static String ior;
    static String namedIor;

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

    static Process start(String classPath, String... args) throws Exception
    {
        List cmd = new ArrayList();
        cmd.add(System.getProperty("java.home") + File.separator + "bin" + File.separator + "java");
        cmd.add("-cp");
        cmd.add(classPath);
        String[] props = {
            "org.omg.CORBA.ORBClass=dk.allavan.corba.core.ORB",
            "org.omg.CORBA.ORBSingletonClass=dk.allavan.corba.core.SingletonORB",
            "javax.rmi.CORBA.UtilClass=com.obnefen.rmi.impl.UtilImpl",
            "javax.rmi.CORBA.StubClass=com.obnefen.rmi.impl.StubImpl",
            "javax.rmi.CORBA.PortableRemoteObjectClass=com.obnefen.rmi.impl.PortableRemoteObjectImpl",
            "obnefen.local.host=127.0.0.1",
            "obnefen.install.dir=" + System.getProperty("java.io.tmpdir") };
        for (int i = 0; i < props.length; i++)
            cmd.add("-D" + props[i]);
        if (args[0].equals("server")) {
            ServerSocket s = new ServerSocket(0);
            cmd.add("-Dobnefen.server.port=" + s.getLocalPort());
            s.close();
        }
        cmd.add(GreeterProcess.class.getName());
        for (int i = 0; i < args.length; i++)
            cmd.add(args[i]);
        return new ProcessBuilder(cmd).redirectError(ProcessBuilder.Redirect.INHERIT).start();
    }

    static List lines(Process p, int n) throws Exception
    {
        BufferedReader out = new BufferedReader(new InputStreamReader(p.getInputStream()));
        List lines = new ArrayList();
        long deadline = System.currentTimeMillis() + 60000;
        while (lines.size() < n && System.currentTimeMillis() < deadline) {
            if (out.ready())
                lines.add(out.readLine());
            else if (!p.isAlive())
                break;
            else
                Thread.sleep(50);
        }
        return lines;
    }

    @BeforeAll
    static void startServer() throws Exception
    {
        server = start(classPath(), "server");
        List iors = lines(server, 2);
        ior = (String) iors.get(0);
        namedIor = (String) iors.get(1);
    }

    @AfterAll
    static void stopServer() throws Exception
    {
        server.getOutputStream().close();
        if (!server.waitFor(10, TimeUnit.SECONDS))
            server.destroy();
    }

    /**
     * Runs a client JVM and returns its stub class name, the result of upper, what refuse threw,
     * what length of "abc" returned and of "" threw, and what refuse("gone") and refuse("tx") threw,
     * in that order.
     */
    static List call(String classPath, String ior) throws Exception
    {
        Process client = start(classPath, "client", ior);
        try {
            return lines(client, 5);
        } finally {
            client.destroy();
            client.waitFor(10, TimeUnit.SECONDS);
        }
    }

    /**
     * Without a stub class on the client, narrow makes one; the graph's shared node stays
     * shared both ways, the server's RemoteException subclass comes back in a ServerException,
     * and NoSuchObjectException and TransactionRequiredException come back as themselves.
     */
    @Test
    void exportedObjectCalledFromAnotherJvm() throws Exception
    {
        List out = call(classPath(), ior);
        assertEquals(Greeter.class.getName() + ".RMIStub", out.get(0));
        assertEquals("AB true true", out.get(1));
        assertEquals("java.rmi.ServerException " + Refused.class.getName() + ": no", out.get(2));
        assertEquals("3 empty", out.get(3));
        assertEquals("java.rmi.NoSuchObjectException javax.transaction.TransactionRequiredException ", out.get(4));
    }

    /**
     * A named state's reference: the call runs as an invocation block of the state's factory.
     */
    @Test
    void namedStateRunsCallsAsInvocationBlocks() throws Exception
    {
        List out = call(classPath(), namedIor);
        assertEquals("AB true true", out.get(1));
        assertEquals("java.rmi.ServerException " + Refused.class.getName() + ": no", out.get(2));
        assertEquals("3 empty", out.get(3));
        assertEquals("java.rmi.NoSuchObjectException javax.transaction.TransactionRequiredException ", out.get(4));
    }

    @Test
    void builtStubCompilesAndCalls() throws Exception
    {
        File dir = Files.createTempDirectory("stubs").toFile();
        try {
            Collection files = StubBuilder.generateStubs(dir, Collections.singleton(Greeter.class));
            List args = new ArrayList();
            args.add("-proc:none");
            args.add("-classpath");
            args.add(classPath());
            for (Iterator it = files.iterator(); it.hasNext();)
                args.add(new File(dir, (String) it.next()).getPath());
            JavaCompiler javac = ToolProvider.getSystemJavaCompiler();
            assertEquals(0, javac.run(null, null, null, (String[]) args.toArray(new String[0])));

            List out = call(dir.getPath() + File.pathSeparator + classPath(), ior);
            assertEquals("com.obnefen.rmi.impl._Greeter_Stub", out.get(0));
            assertEquals("AB true true", out.get(1));
            assertEquals("java.rmi.ServerException " + Refused.class.getName() + ": no", out.get(2));
            assertEquals("3 empty", out.get(3));
        } finally {
            deleteAll(dir);
        }
    }

    static void deleteAll(File f)
    {
        File[] children = f.listFiles();
        for (int i = 0; children != null && i < children.length; i++)
            deleteAll(children[i]);
        f.delete();
    }
}
