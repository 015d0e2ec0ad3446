package com.obnefen.rmi.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

/**
 * A Greeter exported in a server JVM, called from a client JVM through its IOR and
 * PortableRemoteObject.narrow, both JVMs running the dk ORB with the RMI-IIOP delegates of this
 * package.
 */
class RemoteCallTest
{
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

    static Process start(String... args) throws Exception
    {
        List cmd = new ArrayList();
        cmd.add(System.getProperty("java.home") + File.separator + "bin" + File.separator + "java");
        cmd.add("-cp");
        cmd.add(classPath());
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

    @Test
    void exportedObjectCalledFromAnotherJvm() throws Exception
    {
        Process server = start("server");
        try {
            String ior = (String) lines(server, 1).get(0);
            Process client = start("client", ior);
            try {
                List out = lines(client, 2);
                assertEquals("AB true true", out.get(0));
                assertEquals("java.rmi.ServerException " + Refused.class.getName() + ": no", out.get(1));
            } finally {
                client.destroy();
                client.waitFor(10, TimeUnit.SECONDS);
            }
        } finally {
            server.getOutputStream().close();
            if (!server.waitFor(10, TimeUnit.SECONDS))
                server.destroy();
        }
    }
}
