/*
 * Checks JACC decisions in child JVMs started by run, which adds an export of
 * sun.security.provider and this test's class path and returns what the child printed to stdout.
 * The first two tests run JACCClient and match its lines. The third installs the JACC kernlet
 * through the command-line driver on a booted server, stops it, and names the policy provider in
 * server.properties. It then runs WebServer twice in child JVMs, first deploying a WAR and then
 * restarting without deploying, and both runs must give the same answers.
 */
package com.obnefen.eas.jacc;

import static org.junit.jupiter.api.Assertions.*;

import com.obnefen.eas.api.service.J2EEManagementService;
import com.obnefen.eas.cmdlinedrivers.Main;
import com.obnefen.eas.util.prefs.ObnefenPreferencesManager;
import com.obnefen.kernlet.Kernlet;
import com.obnefen.testsupport.ServerHarness;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

import javax.management.MBeanServer;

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

    /**
     * Starts from java.class.path and appends the URLs of every URLClassLoader up the loader
     * chain, so classes loaded by a runner's own loader are on the child's class path too;
     * duplicates are kept.
     */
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

    /** What a JVM with the JDK export JACC needs prints when it runs the main class with the options and arguments. */
    static String run(int seconds, String... args) throws Exception
    {
        // Launcher, export, class path, then the caller's options, main class and arguments, in
        // that order.
        List cmd = new ArrayList();
        cmd.add(System.getProperty("java.home") + "/bin/java");
        cmd.add("--add-exports");
        cmd.add("java.base/sun.security.provider=ALL-UNNAMED");
        cmd.add("-cp");
        cmd.add(classPath());
        cmd.addAll(Arrays.asList(args));
        // The child's stderr goes to this JVM's stderr, and its stdin is closed at once so it sees
        // end of input.
        Process client = new ProcessBuilder(cmd).redirectError(ProcessBuilder.Redirect.INHERIT).start();
        client.getOutputStream().close();
        InputStream in = client.getInputStream();
        // Waits up to the given seconds and kills a child still running; whatever it printed up to
        // then is returned.
        if (!client.waitFor(seconds, TimeUnit.SECONDS))
            client.destroyForcibly();
        return new String(in.readAllBytes());
    }

    @Test
    void aRolesPermissionIsGrantedToItsPrincipalsOnly() throws Exception
    {
        // The install directory is "install" under the working directory; the two JACC properties
        // name this project's provider and configuration factory.
        String out = run(60, "-Dobnefen.install.dir=" + new File("install").getAbsolutePath(),
            "-Djavax.security.jacc.policy.provider=" + ObnefenPolicyProvider.class.getName(),
            "-Djavax.security.jacc.PolicyConfigurationFactory.provider=" + ObnefenPolicyConfigurationFactory.class.getName(),
            JACCClient.class.getName(), new File(dir, "admin.war").getPath());
        // The four decisions must end the output: the mapped user is allowed on /admin, the
        // unmapped user is denied, and both are allowed on /index.html.
        assertTrue(out.endsWith("alice GET /admin/users true\n"
            + "alice GET /index.html true\n"
            + "bob GET /admin/users false\n"
            + "bob GET /index.html true\n"), out);
    }

    @Test
    void aTransportGuaranteeWithoutRolesStillAsksForItsConnection() throws Exception
    {
        String out = run(60, "-Dobnefen.install.dir=" + new File("install").getAbsolutePath(),
            "-Djavax.security.jacc.policy.provider=" + ObnefenPolicyProvider.class.getName(),
            "-Djavax.security.jacc.PolicyConfigurationFactory.provider=" + ObnefenPolicyConfigurationFactory.class.getName(),
            JACCClient.class.getName(), new File(dir, "admin.war").getPath());
        assertTrue(out.contains("/secure/x GET false GET:CONFIDENTIAL true\n"), out);
    }

    /**
     * JACC installed as a user installs it (kernlet install, the policy provider in the server's
     * server.properties) decides a deployed WAR's constraints on the restarted server.
     */
    @Test
    void aDeployedWarsConstraintsDecideThroughJACC() throws Exception
    {
        // Set in this JVM before boot; the child JVMs receive it as a -D option.
        System.setProperty("com.obnefen.management.use_http_based_mejb", "false");
        File domainDir = ServerHarness.createDomain(dir, "d1", "s1");
        ServerHarness server = ServerHarness.boot(domainDir, "d1", "s1", "ThreadPool", "ManagementKernlet");
        // The first kernlet listed is used only to ask the kernel for the management service.
        Kernlet kernlet = (Kernlet) server.kernel().iterator().next();
        MBeanServer mbeans = ((J2EEManagementService) server.kernel().getService(kernlet, kernlet,
            J2EEManagementService.class, null, kernlet)).getMBeanServer();
        StringWriter log = new StringWriter();
        // The install must return 0; on failure the assertion message is what the command wrote.
        assertEquals(0, Main.execute(new String[] { "kernlet", "install", "JACC", JACCKernlet.class.getName() }, mbeans,
            new PrintWriter(log, true), new PrintWriter(log, true)), log.toString());
        // Stopped before server.properties is edited, so the provider applies at the next boot,
        // which happens in a child JVM.
        server.stop();
        // Opened in append mode; the leading newline keeps the new property off a last line that
        // has no line ending.
        FileWriter properties = new FileWriter(new File(domainDir, "config/s1/server.properties"), true);
        properties.write("\njavax.security.jacc.policy.provider=" + ObnefenPolicyProvider.class.getName() + "\n");
        properties.close();

        File war = new File(dir, "shop.war");
        JarOutputStream jar = new JarOutputStream(new FileOutputStream(war));
        String[] entries = { "WEB-INF/web.xml", "<?xml version=\"1.0\"?>\n<web-app xmlns=\"http://java.sun.com/xml/ns/j2ee\""
                + " xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xsi:schemaLocation=\"http://java.sun.com/xml/ns/j2ee"
                + " http://java.sun.com/xml/ns/j2ee/web-app_2_4.xsd\" version=\"2.4\"><display-name>shop</display-name>"
                + "<security-constraint><web-resource-collection><web-resource-name>a</web-resource-name>"
                + "<url-pattern>/admin/*</url-pattern></web-resource-collection>"
                + "<auth-constraint><role-name>manager</role-name></auth-constraint></security-constraint>"
                + "<login-config><auth-method>BASIC</auth-method><realm-name>default</realm-name></login-config>"
                + "<security-role><role-name>manager</role-name></security-role></web-app>",
            "WEB-INF/obnefen-app-conf.xml", "<!DOCTYPE obnefen-app-conf PUBLIC \"-//Obnefen Technologies//DTD Obnefen Application"
                + " Descriptor1.0//EN\" \"http://obnefen.com/j2ee/dtds/obnefen-app-conf_1_0.dtd\">\n<obnefen-app-conf><role-mapping><role name=\"manager\"><principals>"
                + "<principal>alice</principal></principals></role></role-mapping><web-app><context-root>shop</context-root>"
                + "<endpoint>DEFAULT_ENDPOINT</endpoint></web-app></obnefen-app-conf>",
            "admin/index.html", "secret", "index.html", "welcome" };
        for (int i = 0; i < entries.length; i += 2) {
            jar.putNextEntry(new JarEntry(entries[i]));
            jar.write(entries[i + 1].getBytes("UTF-8"));
        }
        jar.close();
        // Allows the security manager and passes on this JVM's install directory and server port;
        // the last element, the WAR path, is replaced for the second run.
        String[] webServer = { "-Djava.security.manager=allow", "-Dcom.obnefen.management.use_http_based_mejb=false",
            "-Dobnefen.install.dir=" + System.getProperty("obnefen.install.dir"),
            "-Dobnefen.server.port=" + System.getProperty("obnefen.server.port"),
            WebServer.class.getName(), domainDir.getPath(), war.getPath() };
        // In request order: mapped user gets 200 and the page, unmapped user 403, no credentials
        // 401, and the public page 200.
        String answers = "200 secret\n403\n401\n200 welcome\n";
        String out = run(180, webServer);
        // The first run must print the three command results 0 0 0 right before the answers.
        assertTrue(out.contains("\n0 0 0\n" + answers), out);
        // restarted, the server configures the policy context of the deployed WAR anew
        webServer[webServer.length - 1] = "-";
        out = run(180, webServer);
        assertTrue(out.contains(answers), out);
    }

    /**
     * The server JVM of aDeployedWarsConstraintsDecideThroughJACC: boots the domain, adds alice and
     * bob to its realm and deploys the WAR (unless it is "-"), prints the results of the commands
     * and what each request answers.
     */
    public static class WebServer
    {
        public static void main(String[] args) throws Exception
        {
            ServerHarness server = ServerHarness.boot(new File(args[0]), "d1", "s1");
            Kernlet kernlet = (Kernlet) server.kernel().iterator().next();
            MBeanServer mbeans = ((J2EEManagementService) server.kernel().getService(kernlet, kernlet,
                J2EEManagementService.class, null, kernlet)).getMBeanServer();
            String[][] commands = { { "realm", "adduser", "alice", "a1" }, { "realm", "adduser", "bob", "b1" },
                { "archive", "deploy", "default", args[1] } };
            String results = "";
            // Commands run in order and are skipped entirely when args[1] is "-". Each result code
            // is appended after a space, so the printed line is "0 0 0" on success and empty when
            // skipped.
            for (int i = 0; i < commands.length && !args[1].equals("-"); i++)
                results += " " + Main.execute(commands[i], mbeans, new PrintWriter(System.err, true), new PrintWriter(System.err, true));
            System.out.println(results.trim());
            // The port is read from the domain's preferences; it is null when the node has no
            // httpPort.
            String port = ObnefenPreferencesManager.systemRoot().node(
                "com.obnefen.eas/domains/d1/servers/s1/kernlets/HTTP/endpoints/DEFAULT_ENDPOINT").get("httpPort", null);
            String[][] requests = { { "alice:a1", "/shop/admin/index.html" }, { "bob:b1", "/shop/admin/index.html" },
                { null, "/shop/admin/index.html" }, { null, "/shop/index.html" } };
            for (int i = 0; i < requests.length; i++) {
                HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + port + requests[i][1]).openConnection();
                // Sends "user:password" as a Basic Authorization header in base64 of the platform
                // charset; null means no header is sent.
                if (requests[i][0] != null)
                    c.setRequestProperty("Authorization", "Basic " + Base64.getEncoder().encodeToString(requests[i][0].getBytes()));
                int code = c.getResponseCode();
                // Only a 200 reads the body; for the other codes just the status is printed, since
                // getInputStream throws for an error status.
                System.out.println(code + (code == 200 ? " " + new String(c.getInputStream().readAllBytes()) : ""));
            }
            server.stop();
            System.out.flush();
            // Exits so that no lingering thread keeps the child running until run's timeout kills
            // it.
            System.exit(0);
        }
    }
}
