package com.obnefen.eas.toolcommands.realm;

import com.obnefen.eas.toolcommands.AbstractManagementCommand;

import javax.management.ObjectName;

/**
 * Base of the realm commands: they work on the SecurityRealm MBean of the realm set with
 * setRealm (-realm; "default" when none is given) on the server's Security resource.
 */
public abstract class AbstractRealmCommandImpl extends AbstractManagementCommand
{
    protected String realm = "default";


    public String getRealm()
    {
        return realm;
    }


    public void setRealm(String realm)
    {
        this.realm = realm;
    }


    protected ObjectName getJmxName(String domainName, String serverName) throws Exception
    {
        return new ObjectName(domainName
                + ":j2eeType=SecurityRealm,SecurityResource=Security,name=" + this.getRealm()
                + ",J2EEServer=" + serverName);
    }


    /**
     * The name of the realm's user, or null if there is no such user.
     */
    protected String getUserPrincipal(String user, String domainName, String serverName) throws Exception
    {
        return (String) this.getManagementEJB().invoke(
                this.getJmxName(domainName, serverName),
                "getUserPrincipal",
                new Object[]{ user },
                new String[]{ String.class.getName() });
    }


    /**
     * The name of the realm's group, or null if there is no such group.
     */
    protected String getGroupPrincipal(String group, String domainName, String serverName) throws Exception
    {
        return (String) this.getManagementEJB().invoke(
                this.getJmxName(domainName, serverName),
                "getGroupPrincipal",
                new Object[]{ group },
                new String[]{ String.class.getName() });
    }


    protected String[] getMembers(String group, String domainName, String serverName) throws Exception
    {
        return (String[]) this.getManagementEJB().invoke(
                this.getJmxName(domainName, serverName),
                "getMembers",
                new Object[]{ group },
                new String[]{ String.class.getName() });
    }


    /**
     * The groups the user is member of.
     */
    protected String[] listPrincipal(String user, String domainName, String serverName) throws Exception
    {
        return (String[]) this.getManagementEJB().invoke(
                this.getJmxName(domainName, serverName),
                "getGroups",
                new Object[]{ user },
                new String[]{ String.class.getName() });
    }


    public boolean validate()
    {
        if (this.getRealm() == null || this.getRealm().length() == 0)
        {
            commandLog.error("Realm not specified");

            return false;
        }

        return true;
    }
}
