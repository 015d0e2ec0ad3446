/*
 * Lists the members of one group. validate requires a non-empty group name. execute asks
 * getMembers for the group's members and wraps them in a GroupList whose principal name is the
 * group, kept for returnGroupList.
 */
package com.obnefen.eas.toolcommands.realm;

import com.obnefen.eas.api.tools.GroupList;
import com.obnefen.eas.api.tools.RealmListgroupCommand;

public class RealmListgroupCommandImpl
        extends AbstractRealmCommandImpl
        implements RealmListgroupCommand
{
    protected String group;
    protected GroupList groupList;


    public void execute() throws Exception
    {
        String[] qualifiedMembers =
            this.getMembers(this.getGroup(),
                    this.getDomainName(),
                    this.getServerName());

        // GroupList is used with its roles reversed here: the principal is the group and the
        // groups field holds its members.
        this.groupList = new GroupList();
        this.groupList.setPrincipalName(this.getGroup());
        this.groupList.setGroups(qualifiedMembers);

    }


    public boolean validate()
    {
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
     * @param group The group to set.
     */
    public void setGroup(String group)
    {
        this.group = group;
    }


    public GroupList returnGroupList()
    {
        return this.groupList;
    }
}
