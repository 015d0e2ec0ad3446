/*
 * Removes a principal that may be either a user or a group. execute tries getUserPrincipal first
 * and falls back to getGroupPrincipal with the same name, then sends the qualified result to the
 * remote removePrincipal operation. validate only requires a non-empty name.
 */
package com.obnefen.eas.toolcommands.realm;

import com.obnefen.eas.api.tools.RealmRemoveprincipalCommand;

public class RealmRemoveprincipalCommandImpl
        extends AbstractRealmCommandImpl
        implements RealmRemoveprincipalCommand
{
    protected String user;


    public void execute() throws Exception
    {
        String qualifiedUser = this.getUserPrincipal(this.getUser(), this.getDomainName(), this.getServerName());

        // If a user and a group share the name, the user lookup wins, so the group is never looked
        // up while that user exists.
        if (qualifiedUser == null)
        {
            qualifiedUser = this.getGroupPrincipal(this.getUser(), this.getDomainName(), this.getServerName());
        }
        // Both lookups failed, so the error is logged and execute returns without throwing.
        if (qualifiedUser == null)
        {
            commandLog.error("No such user or group: \""
                    + this.getUser()
                    + "\"");
            return;
        }

        this.getManagementEJB().invoke(
                this.getJmxName(this.getDomainName(), this.getServerName()),
                "removePrincipal",
                new Object[]{ qualifiedUser },
                new String[]{ java.lang.String.class.getName() });
    }


    public boolean validate()
    {
        if (this.getUser() == null || this.getUser().length() == 0)
        {
            commandLog.error("User not specified");

            return false;
        }

        return super.validate();
    }


    /**
     * @return Returns the user.
     */
    public String getUser()
    {
        return user;
    }


    /**
     * @param user The user to set.
     */
    public void setUser(String user)
    {
        this.user = user;
    }
}
