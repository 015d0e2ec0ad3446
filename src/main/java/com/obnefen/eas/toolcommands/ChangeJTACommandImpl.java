/*
 * Pushes transaction manager settings to one server's JTA resource MBean via the management EJB.
 * execute always makes two invocations on the object named from getDomainName and getServerName:
 * setTMName first, then setDefaultTransactionTimeout.
 */
package com.obnefen.eas.toolcommands;

import com.obnefen.eas.api.tools.ChangeJTACommand;

import javax.management.ObjectName;

public class ChangeJTACommandImpl extends AbstractManagementCommand implements ChangeJTACommand {

    protected String tmName;
    protected boolean globalBind;
    protected int defaultTransactionTimeout;

    public boolean isGlobalBind() {
        return globalBind;
    }

    public void setGlobalBind(boolean globalBind) {
        this.globalBind = globalBind;
    }

    public String getTmName() {
        return tmName;
    }

    public void setTmName(String tmName) {
        this.tmName = tmName;
    }

    public void execute()
            throws Exception {
        // With domain d1 and server s1 this names d1:name=JTA,j2eeType=JTAResource,J2EEServer=s1.
        ObjectName pds = new ObjectName(getDomainName() + ":name=JTA,j2eeType=JTAResource,J2EEServer=" + getServerName());

        if (isGlobalBind()) {
            getManagementEJB().invoke(pds, "setTMName", new Object[]{ getTmName() }, new String[]{ String.class.getName() });
        } else {
            // When globalBind is false, tmName is ignored and the four-character string "null" is
            // sent, not a Java null reference.
            getManagementEJB().invoke(pds, "setTMName", new Object[]{ "null" }, new String[]{ String.class.getName() });
        }

        // The timeout is always sent; if setDefaultTransactionTimeout was never called it is 0.
        getManagementEJB().invoke(pds, "setDefaultTransactionTimeout",
                new Object[]{ new Integer(getDefaultTransactionTimeout()) }, new String[]{ Integer.TYPE.getName() });
    }

    public boolean validate() {
        return true;
    }

    public void setDefaultTransactionTimeout(int seconds) {
        this.defaultTransactionTimeout = seconds;
    }

    public int getDefaultTransactionTimeout() {
        return this.defaultTransactionTimeout;
    }
}
