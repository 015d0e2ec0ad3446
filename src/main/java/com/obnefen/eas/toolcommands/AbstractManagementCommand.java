package com.obnefen.eas.toolcommands;

import com.obnefen.eas.api.tools.ManagementCommand;
import com.obnefen.eas.api.tools.ManagementCommandLog;

import java.util.ArrayList;
import java.util.List;

import javax.management.ObjectName;
import javax.management.j2ee.Management;

/**
 * Base for commands that act on a domain or server through the Management EJB. It holds the target
 * domain and server, the credentials, the host and the command log that subclasses read in
 * execute().
 */
public abstract class AbstractManagementCommand implements ManagementCommand {

    protected String domainName;
    protected String serverName;
    protected String username;
    protected String password;
    protected String host;

    protected Management mejb;

    protected ManagementCommandLog commandLog;

    /**
     * Sets the domain name of the domain in which something should take place
     *
     * @param domainName the name of the domain
     */
    public void setDomainName(String domainName) {
        this.domainName = domainName;
    }

    /**
     * A value set explicitly wins. Otherwise the system property is used, so this returns null if
     * neither is set.
     */
    public String getDomainName() {
        if (domainName != null) {
            return domainName;
        }

        return System.getProperty("obnefen.domain.name");
    }

    /**
     * Sets the name of the server by which something should take place
     *
     * @param serverName the name of the server
     */
    public void setServerName(String serverName) {
        this.serverName = serverName;
    }

    /**
     * Same fallback as getDomainName, using the obnefen.server.name property.
     */
    public String getServerName() {
        if (serverName != null) {
            return serverName;
        } 
        
        return System.getProperty("obnefen.server.name");
    }

    public void setManagementEJB(Management mejb) {
        this.mejb = mejb;
    }

    /**
     * Method that returns a reference to the ManagementEJB
     *
     * @return the reference to the ManagementEJB
     */
    public Management getManagementEJB() {
        return mejb;
    }

    /**
     * Sets the management command log
     *
     * @param log the management command log
     */
    public void setManagementCommandLog(ManagementCommandLog log) {
        this.commandLog = log;
    }

    /**
     * Returns the management command log
     *
     * @return the management command log
     */
    public ManagementCommandLog getManagementCommandLog() {
        return this.commandLog;
    }

    /**
     * Defaults to true. A subclass that needs no Management EJB can override this to return false.
     */
    public boolean requiresManagementEJB() {
        return true;
    }

    public abstract void execute() throws Exception;

    public abstract boolean validate();

    /**
     * Asks the J2EEDomain MBean named "<domain>:j2eeType=J2EEDomain,name=<domain>" for its
     * clusters and reduces each object name to its name key. A returned entry without a name key
     * becomes null in the result.
     */
    protected String[] getClusterNames(String domainname)
            throws Exception {
        String[] clusterNames = (String[]) null;

        clusterNames = (String[]) getManagementEJB().invoke(new ObjectName(
                domainname
                + ":j2eeType=J2EEDomain,name=" + domainname), "getClusters",
                new Object[0], new String[0]);

        // A null reply is treated as having no clusters, so callers always get an array to
        // iterate.
        if (clusterNames == null) {
            clusterNames = new String[0];
        }

        List decodedNames = new ArrayList();
        for (int i = 0; i < clusterNames.length; i++) {
            decodedNames.add(decodeJSR77Name(clusterNames[i]));
        }

        return (String[]) decodedNames.toArray(new String[0]);
    }

    protected String[] getServerNames(String domainname)
            throws Exception {
        String[] serverNames = (String[]) null;

        serverNames =
                (String[]) getManagementEJB().invoke(new ObjectName(domainname
                + ":j2eeType=J2EEDomain,name=" + domainname), "getServers",
                new Object[0], new String[0]);

        if (serverNames == null) {
            serverNames = new String[0];
        }

        List decodedNames = new ArrayList();
        for (int i = 0; i < serverNames.length; i++) {
            decodedNames.add(decodeJSR77Name(serverNames[i]));
        }

        return (String[]) decodedNames.toArray(new String[0]);
    }

    /**
     * Here the J2EEServer MBean is addressed by servername within the given domain, not by the
     * domain name.
     */
    protected String[] getSystemContainerNames(String domainname, String servername)
            throws Exception {
        String[] systemContainerNames = (String[]) null;

        systemContainerNames =
                (String[]) getManagementEJB().invoke(new ObjectName(domainname
                + ":j2eeType=J2EEServer,name=" + servername),
                "getSystemContainers", new Object[0], new String[0]);

        if (systemContainerNames == null) {
            systemContainerNames = new String[0];
        }

        List decodedNames = new ArrayList();
        for (int i = 0; i < systemContainerNames.length; i++) {
            decodedNames.add(decodeJSR77Name(systemContainerNames[i]));
        }

        return (String[]) decodedNames.toArray(new String[0]);
    }

    /**
     * The match is exact and case-sensitive against the decoded container names. systemname must
     * be non-null whenever the server has any containers.
     */
    public boolean isSystemOnServer(String domainname, String servername,
            String systemname)
            throws Exception {
        String[] systems = getSystemContainerNames(domainname, servername);

        if (systems != null) {
            for (int i = 0; i < systems.length; i++) {
                if (systemname.equals(systems[i])) {
                    return true;
                }
            }
            return false;
        }

        return false;
    }

    /**
     * Returns the value of the name key in a JSR-77 object name, or null if there is none
     */
    protected String decodeJSR77Name(String objectName) {
        String[] parts = objectName.substring(objectName.indexOf(':') + 1).split(",");
        String namePart = null;

        for (int i = 0; i < parts.length; i++) {
            if (parts[i].startsWith("name=")) {
                namePart = parts[i];
            }
        }

        if (namePart != null) {
            parts = namePart.split("=");

            return parts[1];
        }

        return null;
    }

    /**
     * A null value is ignored and the previous host is kept. A non-null value is also published
     * process-wide as the obnefen.server.host system property.
     */
    public void setServerHost(String hostAndPort) {
        if (hostAndPort == null) {
            return;
        }

        System.setProperty("obnefen.server.host", hostAndPort);
        this.host = hostAndPort;
    }

    public String getServerHost() {
        return this.host;
    }

    public String getPassword() {
        return password;
    }

    public String getUsername() {
        return username;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public void setUsername(String username) {
        this.username = username;
    }
}
