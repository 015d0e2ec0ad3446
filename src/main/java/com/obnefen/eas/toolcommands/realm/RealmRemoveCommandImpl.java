/*
 * Removes the realm named by realmName. validate requires the name before the inherited checks.
 * execute hands the name to setRealm and then calls the remote remove operation, with no
 * arguments, on the MBean named by getJmxName.
 */
package com.obnefen.eas.toolcommands.realm;

import com.obnefen.eas.api.tools.RealmRemoveCommand;

public class RealmRemoveCommandImpl
        extends AbstractRealmCommandImpl
        implements RealmRemoveCommand
{
    protected String realmName;


    public void execute() throws Exception
    {
        // setRealm runs before getJmxName is evaluated. The realm name is passed nowhere else in
        // this method, because remove takes no arguments.
        this.setRealm(this.getRealmName());

        this.getManagementEJB().invoke(
                this.getJmxName(this.getDomainName(), this.getServerName()),
                "remove",
                new Object[]{},
                new String[]{});
    }


    public boolean validate()
    {
        if (this.getRealmName() == null || this.getRealmName().length() == 0)
        {
            commandLog.error("Realm name not specified");

            return false;
        }

        return super.validate();
    }


    /**
     * @return Returns the realmName.
     */
    public String getRealmName()
    {
        return realmName;
    }


    /**
     * @param realmName The realmName to set.
     */
    public void setRealmName(String realmName)
    {
        this.realmName = realmName;
    }
}
