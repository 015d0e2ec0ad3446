/*
 * Reconfigures one server's embedded hypersonic database through the management EJB, which must be
 * set before execute. The object name comes from getDomainName and getServerName, so unset names
 * fall back to system properties. Port and address are sent only when set, while enabled is always
 * sent.
 */
package com.obnefen.eas.toolcommands;

import com.obnefen.eas.api.tools.ChangeEmbeddedDBCommand;

import javax.management.ObjectName;

public class ChangeEmbeddedDBCommandImpl extends AbstractManagementCommand implements ChangeEmbeddedDBCommand {

    protected int port;
    protected String address;
    protected boolean enabled;

    public int getPort() {
        return port;
    }

    public void setPort(int port) {
        this.port = port;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public void execute()
            throws Exception {
        ObjectName pds = new ObjectName(getDomainName() + ":name=hypersonic,j2eeType=EmbeddedDB,J2EEServer=" + getServerName());

        // Zero, the int default, means no port was set, so the MBean's port is left alone.
        if (getPort() != 0) {
            getManagementEJB().invoke(pds, "setPort", new Object[]{ new Integer(getPort()) }, new String[]{ Integer.TYPE.getName() });
        }

        if (getAddress() != null) {
            getManagementEJB().invoke(pds, "setAddress", new Object[]{ getAddress() }, new String[]{ String.class.getName() });
        }

        // Sent unconditionally, so a command that never called setEnabled(true) disables the
        // database.
        getManagementEJB().invoke(pds, "setEnabled", new Object[]{ new Boolean(isEnabled()) }, new String[]{ Boolean.TYPE.getName() });
    }

    public boolean validate() {
        return true;
    }
}
