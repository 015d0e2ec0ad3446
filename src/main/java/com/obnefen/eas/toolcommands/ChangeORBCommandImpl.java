/*
 * Updates the thread pool names of one server's ORB resource MBean through the management EJB,
 * addressed by getDomainName and getServerName.
 */
package com.obnefen.eas.toolcommands;

import com.obnefen.eas.api.tools.ChangeORBCommand;

import javax.management.ObjectName;

public class ChangeORBCommandImpl extends AbstractManagementCommand implements ChangeORBCommand {

    protected String threadPoolName;
    protected String acceptorThreadPoolName;

    public String getAcceptorThreadPoolName() {
        return acceptorThreadPoolName;
    }

    public void setAcceptorThreadPoolName(String acceptorThreadPoolName) {
        this.acceptorThreadPoolName = acceptorThreadPoolName;
    }

    public String getThreadPoolName() {
        return threadPoolName;
    }

    public void setThreadPoolName(String threadPoolName) {
        this.threadPoolName = threadPoolName;
    }

    public void execute()
            throws Exception {

        ObjectName pds = new ObjectName(getDomainName() + ":name=ORB,j2eeType=ORBResource,J2EEServer=" + getServerName());

        // A null name leaves that MBean attribute unchanged, so each of the two setters is invoked
        // independently; with both null, execute builds the object name but makes no remote call.
        if (getThreadPoolName() != null) {
            getManagementEJB().invoke(pds, "setThreadPoolName", new Object[]{ getThreadPoolName() }, new String[]{ String.class.getName() });
        }

        if (getAcceptorThreadPoolName() != null) {
            getManagementEJB().invoke(pds, "setAcceptorThreadPoolName", new Object[]{ getAcceptorThreadPoolName() }, new String[]{ String.class.getName() });
        }
    }

    /**
     * Always true, so no field is required before execute.
     */
    public boolean validate() {
        return true;
    }
}
