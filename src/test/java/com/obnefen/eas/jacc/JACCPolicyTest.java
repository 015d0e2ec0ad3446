package com.obnefen.eas.jacc;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The JACC provider decides a web resource permission for the principals a role maps to. It runs
 * in a JVM of its own with the JDK export the provider needs (PolicyFile), as the server's JVM
 * must be started.
 */
class JACCPolicyTest
{
    @TempDir
    File dir;

    static String classPath()
    {
        StringBuffer cp = new StringBuffer(System.getProperty("java.class.path"));
        for (ClassLoader l = JACCPolicyTest.class.getClassLoader(); l != null; l = l.getParent())
            if (l instanceof URLClassLoader) {
                URL[] urls = ((URLClassLoader) l).getURLs();
                for (int i = 0; i < urls.length; i++)
                    cp.append(File.pathSeparator).append(urls[i].getPath());
            }
        return cp.toString();
    }

    @Test
    void aRolesPermissionIsGrantedToItsPrincipalsOnly() throws Exception
    {
        List cmd = new ArrayList();
        cmd.add(System.getProperty("java.home") + "/bin/java");
        cmd.add("--add-exports");
        cmd.add("java.base/sun.security.provider=ALL-UNNAMED");
        cmd.add("-cp");
        cmd.add(classPath());
        cmd.add("-Dobnefen.install.dir=" + new File("install").getAbsolutePath());
        cmd.add("-Djavax.security.jacc.policy.provider=" + ObnefenPolicyProvider.class.getName());
        cmd.add("-Djavax.security.jacc.PolicyConfigurationFactory.provider="
            + ObnefenPolicyConfigurationFactory.class.getName());
        cmd.add(JACCClient.class.getName());
        cmd.add(new File(dir, "admin.war").getPath());
        Process client = new ProcessBuilder(cmd).redirectError(ProcessBuilder.Redirect.INHERIT).start();
        client.getOutputStream().close();
        InputStream in = client.getInputStream();
        if (!client.waitFor(60, TimeUnit.SECONDS))
            client.destroyForcibly();
        String out = new String(in.readAllBytes());
        assertTrue(out.endsWith("alice GET /admin/users true\n"
            + "alice GET /index.html true\n"
            + "bob GET /admin/users false\n"
            + "bob GET /index.html true\n"), out);
    }
}
