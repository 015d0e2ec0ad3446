/*
 * Lists every user principal of the realm with its groups. execute fetches the principal names
 * through getUserPrincipals, then calls listPrincipal once per name and stores a GroupList for
 * each in principalList, which returnPrincipalList hands back after execute has run.
 */
package com.obnefen.eas.toolcommands.realm;

import com.obnefen.eas.api.tools.GroupList;
import com.obnefen.eas.api.tools.RealmListCommand;

public class RealmListCommandImpl
        extends AbstractRealmCommandImpl
        implements RealmListCommand
{
    protected GroupList[] principalList;


    public void execute() throws Exception
    {
        String[] principals = (String[]) this.getManagementEJB().invoke(
                this.getJmxName(this.getDomainName(), this.getServerName()),
                "getUserPrincipals",
                new Object[]{},
                new String[]{});

        // The array is rebuilt on each run, sized to the principal count, and holds one entry per
        // principal in the order returned.
        this.principalList = new GroupList[principals.length];
        for (int i = 0; i < principals.length; i++)
        {
            String[] groups = this.listPrincipal(principals[i], this.getDomainName(), this.getServerName());

            this.principalList[i] = new GroupList();
            this.principalList[i].setPrincipalName(principals[i]);
            this.principalList[i].setGroups(groups);
        }
    }


    public GroupList[] returnPrincipalList()
    {
        return this.principalList;
    }
}
