/*
 * Restarts a system container. execute first checks whether the configured server name matches one
 * of the domain's cluster names. If it does, the system is restarted on every server of the domain
 * that isSystemOnServer reports as hosting it; otherwise it is restarted on the named server
 * alone. restart calls the restart operation of the J2EESystemContainer resource with no
 * arguments.
 */
package com.obnefen.eas.toolcommands.system;

import com.obnefen.eas.api.tools.SystemRestartCommand;
import com.obnefen.eas.toolcommands.AbstractManagementCommand;

import javax.management.InstanceNotFoundException;
import javax.management.ObjectName;

public class SystemRestartCommandImpl extends AbstractManagementCommand
        implements SystemRestartCommand {

    protected String systemName;

    public void execute() throws Exception {

        boolean inCluster = false;
        
        // The server name is compared with each cluster name by exact, case-sensitive equals.
        String[] clusterList = getClusterNames(getDomainName());
        for (int i=0;i<clusterList.length;i++) {
            if (getServerName().equals(clusterList[i])) {
                inCluster = true;
                break;
            }
        }
        
        try {
            if (inCluster) {
                // Each server name of the domain is checked with isSystemOnServer, and a null list
                // restarts nothing.
                String[] servers = getServerNames(getDomainName());
                if (servers != null) {
                    for (int i=0;i<servers.length;i++) {
                        if (isSystemOnServer(getDomainName(), servers[i], getSystemName())) {
                            restart(getDomainName(), servers[i], getSystemName());
                        }
                    }
                }
            } else {
                restart(getDomainName(), getServerName(), getSystemName());
            }
        } catch (Exception ex) {
            // Failures while restarting are logged as errors and passed on to the caller.
            commandLog.error("Restarting system \"" + getSystemName() + "\" failed: " + ex.getMessage());
            throw ex;
        }
    }
    
    /**
     * A missing container is logged and swallowed here, so in the cluster loop one missing
     * container does not stop restarts on the remaining servers. Other failures end execute and
     * are rethrown after logging.
     */
    protected void restart(String domainname, String servername, String systemname) throws Exception {
        ObjectName objName;
        try {

            objName = new ObjectName(domainname
                    + ":j2eeType=J2EESystemContainer,J2EEServer=" 
                    + servername
                    + ",name=" + systemname);
            
            getManagementEJB().invoke(
                    objName,
                    "restart",
                    new Object[0],
                    new String[0]);

        } catch (InstanceNotFoundException e) {
            
            commandLog.error("System name \"" + getSystemName()
                    + "\" does not exist");
        }
    }

    /**
     * Checks domain, server and system name in order and logs only the first one that is missing.
     */
    public boolean validate() {
        if (getDomainName() == null || getDomainName().length() == 0) {
            commandLog.error("Domain name not specified");
            return false;
        } else if (getServerName() == null || getServerName().length() == 0) {
            commandLog.error("Server name not specified");
            return false;
        } else if (getSystemName() == null || getSystemName().length() == 0) {
            commandLog.error("System name not specified");
            return false;
        }
        return true;
    }

    public String getSystemName() {
        return systemName;
    }

    public void setSystemName(String systemName) {
        this.systemName = systemName;
    }

}
