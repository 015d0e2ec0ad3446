/*
 * Changes the password of an existing realm user. validate requires a non-empty user name and then
 * a non-empty password before the inherited checks. execute looks the user up with
 * getUserPrincipal and, only when a principal is found, sends it with the new password to the
 * remote setPassword operation.
 */
package com.obnefen.eas.toolcommands.realm;

import com.obnefen.eas.api.tools.RealmUpdateuserCommand;

public class RealmUpdateuserCommandImpl
        extends AbstractRealmCommandImpl
        implements RealmUpdateuserCommand
{
    protected String realmUser;
    protected String realmPassword;


    public void execute() throws Exception
    {
        String qualifiedUser = this.getUserPrincipal(this.getRealmUser(), this.getDomainName(), this.getServerName());

        // An unknown user is logged as an error and execute returns normally, without throwing, so
        // no password is changed.
        if (qualifiedUser == null)
        {
            commandLog.error("No such user: \""
                    + this.getRealmUser()
                    + "\"");
            return;
        }
        // This call uses the qualified principal returned by the lookup, unlike the add-user
        // command, which sends the plain name to createUser.
        this.getManagementEJB().invoke(
                this.getJmxName(this.getDomainName(), this.getServerName()),
                "setPassword",
                new Object[]{ qualifiedUser, this.getRealmPassword() },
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
        // An empty new password is rejected, the same rule the add-user command applies.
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
