/*
 * Creates a realm user with a password. validate demands a non-empty user name and then a
 * non-empty password, logging the first one missing, before deferring to the inherited checks.
 * execute passes both strings unchanged to the remote createUser operation on the MBean named by
 * getJmxName.
 */
package com.obnefen.eas.toolcommands.realm;

import com.obnefen.eas.api.tools.RealmAdduserCommand;

public class RealmAdduserCommandImpl
        extends AbstractRealmCommandImpl
        implements RealmAdduserCommand
{
    protected String realmUser;
    protected String realmPassword;


    public void execute() throws Exception
    {
        // No principal lookup is done, unlike the commands that change existing users, so the
        // plain user name is sent as given.
        this.getManagementEJB().invoke(
                this.getJmxName(this.getDomainName(), this.getServerName()),
                "createUser",
                new Object[]{ this.getRealmUser(), this.getRealmPassword() },
                new String[]{
                    java.lang.String.class.getName(),
                    java.lang.String.class.getName() });
    }


    public boolean validate()
    {
        if (this.getRealmUser() == null || this.getRealmUser().length() == 0)
        {
            commandLog.error("Realm user not specified");

            return false;
        }
        // An empty password is refused here, so a user cannot be created with a blank password
        // through this command.
        if (this.getRealmPassword() == null || this.getRealmPassword().length() == 0)
        {
            commandLog.error("Realm password not specified");

            return false;
        }

        return super.validate();
    }


    /**
     * @return Returns the realmPassword.
     */
    public String getRealmPassword()
    {
        return realmPassword;
    }


    /**
     * @return Returns the realmUser.
     */
    public String getRealmUser()
    {
        return realmUser;
    }


    /**
     * @param realmPassword The realmPassword to set.
     */
    public void setRealmPassword(String realmPassword)
    {
        this.realmPassword = realmPassword;
    }


    /**
     * @param realmUser The realmUser to set.
     */
    public void setRealmUser(String realmUser)
    {
        this.realmUser = realmUser;
    }
}
