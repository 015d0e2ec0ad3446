/*
 * Adds a group to a realm. validate rejects a null or empty group name before the inherited
 * checks, and execute passes the name unchanged to the remote createGroup operation on the MBean
 * named by getJmxName from the domain and server names.
 */
package com.obnefen.eas.toolcommands.realm;

import com.obnefen.eas.api.tools.RealmAddgroupCommand;

public class RealmAddgroupCommandImpl
        extends AbstractRealmCommandImpl
        implements RealmAddgroupCommand
{
    protected String group;


    public void execute() throws Exception
    {
        this.getManagementEJB().invoke(
                this.getJmxName(this.getDomainName(), this.getServerName()),
                "createGroup",
                new Object[]{ this.getGroup() },
                new String[]{ java.lang.String.class.getName() });
    }


    public boolean validate()
    {
        if (this.getGroup() == null || this.getGroup().length() == 0)
        {
            // The error is logged and false is returned without calling super.validate, so the
            // inherited checks run only once a group is present.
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
     * @param group The group to set.
     */
    public void setGroup(String group)
    {
        this.group = group;
    }
}
