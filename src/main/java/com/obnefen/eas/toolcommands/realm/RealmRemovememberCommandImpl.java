/*
 * Removes a user from a group in a realm. validate requires a user and then a group before the
 * inherited checks. execute resolves the user name to a qualified principal with getUserPrincipal
 * and sends the group and that principal to the remote removeMember operation.
 */
package com.obnefen.eas.toolcommands.realm;

import com.obnefen.eas.api.tools.RealmRemovememberCommand;

public class RealmRemovememberCommandImpl
        extends AbstractRealmCommandImpl
        implements RealmRemovememberCommand
{
    protected String group;
    protected String user;


    public void execute() throws Exception
    {
        String qualifiedUser = this.getUserPrincipal(this.getUser(), this.getDomainName(), this.getServerName());

        // A null result means no such user. The error is logged and execute returns normally, so
        // the caller sees no exception and nothing is removed.
        if (qualifiedUser == null)
        {
            commandLog.error("No such user: \""
                    + this.getUser()
                    + "\"");
            return;
        }
        // Only the user is qualified; the group goes as typed. The argument order, group then
        // user, must match the signature entries.
        this.getManagementEJB().invoke(
                this.getJmxName(this.getDomainName(), this.getServerName()),
                "removeMember",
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
