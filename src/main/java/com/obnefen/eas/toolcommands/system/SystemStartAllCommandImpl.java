/*
 * Starts all system containers of a server, or of every server in the domain when the configured
 * server name matches a cluster name. Each start is a startAllSystemContainers call, with no
 * arguments, on one J2EEServer resource.
 */
package com.obnefen.eas.toolcommands.system;

import com.obnefen.eas.api.tools.SystemStartAllCommand;
import com.obnefen.eas.toolcommands.AbstractManagementCommand;

import javax.management.ObjectName;

public class SystemStartAllCommandImpl extends AbstractManagementCommand
        implements SystemStartAllCommand {

    public void execute() throws Exception {

        boolean inCluster = false;
        
        // Exact equals on each cluster name decides which of the two paths is taken.
        String[] clusterList = getClusterNames(getDomainName());
        for (int i=0;i<clusterList.length;i++) {
            if (getServerName().equals(clusterList[i])) {
                inCluster = true;
                break;
            }
        }
        
        if (inCluster) {
            // No per-server check is made: every server returned is started in turn, and a null
            // list starts nothing. An exception from one server stops the loop and reaches the
            // caller.
            String[] servers = getServerNames(getDomainName());
            if (servers != null) {
                for (int i=0;i<servers.length;i++) {
	                    startAll(getDomainName(), servers[i]);
                }
            }
        } else {
            startAll(getDomainName(), getServerName());
        }
    }
    
    protected void startAll(String domainname, String servername) throws Exception {
        getManagementEJB().invoke(
                new ObjectName(domainname
                        + ":j2eeType=J2EEServer,name=" + servername),
                "startAllSystemContainers",
                new Object[0],
                new String[0]);
    }

    public boolean validate() {
        if (getDomainName() == null || getDomainName().length() == 0) {
            commandLog.error("Domain name not specified");
            return false;
        } else if (getServerName() == null || getServerName().length() == 0) {
            commandLog.error("Server name not specified");
            return false;
        }
        return true;
    }

}
