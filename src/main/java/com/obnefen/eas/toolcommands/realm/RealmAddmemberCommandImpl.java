/*
 * Adds a user to a group in a realm. validate requires a user and then a group before the
 * inherited checks. execute resolves the plain user name to a qualified principal through
 * getUserPrincipal and passes the group and that principal to the remote addMember operation.
 */
package com.obnefen.eas.toolcommands.realm;

import com.obnefen.eas.api.tools.RealmAddmemberCommand;

public class RealmAddmemberCommandImpl
        extends AbstractRealmCommandImpl
        implements RealmAddmemberCommand
{
    protected String group;
    protected String user;


    public void execute() throws Exception
    {
        String qualifiedUser = this.getUserPrincipal(this.getUser(), this.getDomainName(), this.getServerName());

        // A null principal means the lookup found no such user. The error is logged and the method
        // returns normally, without throwing, so no member is added.
        if (qualifiedUser == null)
        {
            commandLog.error("No such user: \""
                    + this.getUser()
                    + "\"");
            return;
        }
        // The group is passed as given, with no lookup, while the user goes in qualified. The two
        // signature entries must match the two arguments in order.
        this.getManagementEJB().invoke(
                this.getJmxName(this.getDomainName(), this.getServerName()),
                "addMember",
                new Object[]{ this.getGroup(), qualifiedUser },
                new String[]{
                    java.lang.String.class.getName(),
                    java.lang.String.class.getName() });
    }


    public boolean validate()
    {
        if (this.getUser() == null || this.getUser().length() == 0)
        {
            commandLog.error("User not specified");

            return false;
        }
        if (this.getGroup() == null || this.getGroup().length() == 0)
        {
            commandLog.error("Group not specified");

            return false;
        }

        return super.validate();
    }


    /**
     * @return Returns the group.
     */
    public String getGroup()
    {
        return group;
    }


    /**
     * @return Returns the user.
     */
    public String getUser()
    {
        return user;
    }


    /**
     * @param group The group to set.
     */
    public void setGroup(String group)
    {
        this.group = group;
    }


    /**
     * @param user The user to set.
     */
    public void setUser(String user)
    {
        this.user = user;
    }
}
