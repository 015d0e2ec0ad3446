/*
 * Shows the groups of one user. execute resolves the plain user name to a qualified principal
 * through getUserPrincipal, asks listPrincipal for that principal's groups and stores both in a
 * GroupList returned by returnGroupList.
 */
package com.obnefen.eas.toolcommands.realm;

import com.obnefen.eas.api.tools.GroupList;
import com.obnefen.eas.api.tools.RealmListuserCommand;

public class RealmListuserCommandImpl
        extends AbstractRealmCommandImpl
        implements RealmListuserCommand
{
    protected String user;
    protected GroupList groupList;


    public void execute() throws Exception
    {
        String qualifiedUser = this.getUserPrincipal(this.getUser(), this.getDomainName(), this.getServerName());

        // For an unknown user the error is logged and execute returns without throwing. groupList
        // is left as it was, which is null if no earlier run succeeded.
        if (qualifiedUser == null)
        {
            commandLog.error("No such user: \""
                    + this.getUser()
                    + "\"");
            return;
        }

        String[] qualifiedGroups =
            this.listPrincipal(qualifiedUser, this.getDomainName(), this.getServerName());

        this.groupList = new GroupList();
        // The qualified principal, not the name the caller typed, is stored as the principal name.
        this.groupList.setPrincipalName(qualifiedUser);
        this.groupList.setGroups(qualifiedGroups);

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


    public GroupList returnGroupList()
    {
        return this.groupList;
    }
}
