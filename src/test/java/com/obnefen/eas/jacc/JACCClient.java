/*
 * Runs in a JVM started by JACCPolicyTest, which parses the lines it prints. It writes a WAR
 * holding only a web.xml, builds the web container's model of it, and maps role manager to one
 * principal name. It then boots a server configured with the JACC kernlet, hands the model to that
 * kernlet's AuthorizationService, and asks the installed Policy for web permissions. Finally it
 * stops the server and exits explicitly, so the parent reads finished output.
 */
package com.obnefen.eas.jacc;

import com.obnefen.eas.api.metamodel.WebApplication;
import com.obnefen.eas.api.metamodel.WebConApplication;
import com.obnefen.eas.api.metamodel.impl.DefaultMetaModelFactory;
import com.obnefen.eas.modelbuilder.DeploymentParser;
import com.obnefen.eas.api.service.AuthorizationService;
import com.obnefen.eas.security.DefaultEASPrincipal;
import com.obnefen.eas.util.prefs.FileSystemBasedObnefenPreferences;
import com.obnefen.eas.util.prefs.FileSystemBasedObnefenPreferencesFactory;
import com.obnefen.eas.util.prefs.ObnefenPreferencesManager;
import com.obnefen.eas.web.metamodel.WebMetaModelFactory;
import com.obnefen.testsupport.ServerHarness;
import com.obnefen.util.dir.Volume;

import java.io.File;
import java.io.FileOutputStream;
import java.security.Policy;
import java.security.Principal;
import java.security.ProtectionDomain;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

import javax.security.jacc.WebResourcePermission;
import javax.security.jacc.WebUserDataPermission;

/**
 * The JVM of JACCPolicyTest (started with the JDK export the JACC provider needs): boots a server
 * with the JACC kernlet, deploys a WAR whose /admin/* needs role "manager" (mapped to alice) to
 * its AuthorizationService and prints what the policy decides, one line each.
 */
public class JACCClient
{
    static final String WEB_XML = "<web-app xmlns=\"http://java.sun.com/xml/ns/j2ee\" version=\"2.4\">"
        + "<display-name>admin</display-name>"
        + "<servlet><servlet-name>users</servlet-name><servlet-class>admin.Users</servlet-class></servlet>"
        + "<security-role><role-name>manager</role-name></security-role>"
        + "<security-constraint><web-resource-collection><web-resource-name>admin</web-resource-name>"
        + "<url-pattern>/admin/*</url-pattern><http-method>GET</http-method></web-resource-collection>"
        + "<auth-constraint><role-name>manager</role-name></auth-constraint></security-constraint>"
        + "<security-constraint><web-resource-collection><web-resource-name>secure</web-resource-name>"
        + "<url-pattern>/secure/*</url-pattern></web-resource-collection><user-data-constraint>"
        + "<transport-guarantee>CONFIDENTIAL</transport-guarantee></user-data-constraint></security-constraint></web-app>";

    public static void main(String[] args) throws Exception
    {
        // args[0] is the WAR's path, and its parent directory also serves as the domain directory
        // below.
        File war = new File(args[0]);
        JarOutputStream out = new JarOutputStream(new FileOutputStream(war));
        out.putNextEntry(new JarEntry("WEB-INF/web.xml"));
        out.write(WEB_XML.getBytes("UTF-8"));
        out.close();
        // the web container's model of the application, as a system container deploys it
        DeploymentParser parser = new DeploymentParser();
        // The anonymous subclass's initializer sets delegate to the web model factory, so the
        // parser builds web container types; webApp is later cast to WebConApplication on that
        // basis.
        parser.setModelFactory(new DefaultMetaModelFactory() {
            {
                // what SystemMetaModelFactory takes from the web container
                delegate = new WebMetaModelFactory(this);
            }
        });
        WebApplication webApp = (WebApplication) parser.webJar2Model(Volume.openVolume(war, null).getRootDir(), false, null);
        webApp.setDeployedAppName("admin");
        ((WebConApplication) webApp).init();
        // the role mapping of the server's application configuration
        webApp.getSecurityRole("manager").addPrincipalName("alice");
        webApp.getSecurityRole("manager").setPrincipalClass(DefaultEASPrincipal.class);

        // a server with the JACC kernlet, which installs the provider and offers the AuthorizationService
        File domainDir = war.getParentFile();
        // File-based preferences under the domain directory; the factory property and the root
        // directory are set before systemRoot is called here.
        System.setProperty("obnefen.prefs.factory", FileSystemBasedObnefenPreferencesFactory.class.getName());
        FileSystemBasedObnefenPreferences.setSystemRootDir(new File(domainDir, "preferences/systemPrefs"));
        ObnefenPreferencesManager.systemRoot().node("com.obnefen.eas/domains/d1/servers/s1/kernlets/JACC").put(
            "kernlet.classname", JACCKernlet.class.getName());
        ServerHarness server = ServerHarness.boot(domainDir, "d1", "s1");
        // The first kernlet the kernel lists is cast to JACCKernlet and used as caller and
        // requester for the service lookup.
        Object jacc = server.kernel().iterator().next();
        ((AuthorizationService) server.kernel().getService((JACCKernlet) jacc, jacc, AuthorizationService.class, null,
            (JACCKernlet) jacc)).appDeployed(webApp);
        // The implies calls below run in the policy context named by the application's qualified
        // name.
        JACCAuthorizationService.setPolicyContext(webApp.getQualifiedName());
        // /secure/* asks for a confidential connection and names no role
        ProtectionDomain anyone = new ProtectionDomain(null, null, null, null);
        System.out.println("/secure/x GET " + Policy.getPolicy().implies(anyone, new WebUserDataPermission("/secure/x", "GET"))
            + " GET:CONFIDENTIAL " + Policy.getPolicy().implies(anyone, new WebUserDataPermission("/secure/x", "GET:CONFIDENTIAL")));
        String[] users = { "alice", "bob" };
        String[] urls = { "/admin/users", "/index.html" };
        // Prints four lines, users in the outer loop and URLs in the inner one, in the order the
        // parent's assertion expects.
        for (int u = 0; u < users.length; u++)
            for (int i = 0; i < urls.length; i++) {
                ProtectionDomain domain = new ProtectionDomain(null, null, null,
                    new Principal[] { new DefaultEASPrincipal(users[u], "default") });
                System.out.println(users[u] + " GET " + urls[i] + " "
                    + Policy.getPolicy().implies(domain, new WebResourcePermission(urls[i], "GET")));
            }
        server.stop();
        System.out.flush();
        // Exits explicitly so no remaining thread keeps the JVM alive once the output is flushed.
        System.exit(0);
    }
}
