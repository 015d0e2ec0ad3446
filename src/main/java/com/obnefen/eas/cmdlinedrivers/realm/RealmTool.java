/*
 * Registers twelve realm sub-commands in three sets: create, remove and list for whole realms; add
 * and remove for users, groups and memberships; and updateuser, listuser and listgroup for single
 * principals. Each name is mapped to the fully qualified class name of its tool.
 */
package com.obnefen.eas.cmdlinedrivers.realm;

import com.obnefen.eas.cmdlinedrivers.AbstractToolGroupCommand;

import java.util.Map;

/**
 * Top-level "realm" command group. "removeuser" and "removegroup" both remove a principal.
 */
public class RealmTool extends AbstractToolGroupCommand
{

    /**
     * Realm-level sub-commands; "list" is for realms, not for their principals.
     */
    protected static final String CREATE_SUB_CMD = "create";
    protected static final String REMOVE_SUB_CMD = "remove";
    protected static final String LIST_SUB_CMD = "list";
    /**
     * Users and groups are added by separate tools, and membership by a third.
     */
    protected static final String ADDUSER_SUB_CMD = "adduser";
    protected static final String ADDGROUP_SUB_CMD = "addgroup";
    protected static final String ADDMEMBER_SUB_CMD = "addmember";
    /**
     * Although both remove a principal, each name still maps to its own class.
     */
    protected static final String REMOVEUSER_SUB_CMD = "removeuser";
    protected static final String REMOVEGROUP_SUB_CMD = "removegroup";
    protected static final String REMOVEMEMBER_SUB_CMD = "removemember";
    protected static final String UPDATEUSER_SUB_CMD = "updateuser";
    /**
     * listuser and listgroup have their own tools, apart from the realm-level list.
     */
    protected static final String LISTUSER_SUB_CMD = "listuser";
    protected static final String LISTGROUP_SUB_CMD = "listgroup";

    /**
     * All twelve keys are distinct, so no put overwrites another; the compiler does not check the
     * class names in the strings.
     */
    protected void addSubCommands(Map subCommandMap)
    {
        subCommandMap.put(CREATE_SUB_CMD, "com.obnefen.eas.cmdlinedrivers.realm.CreateRealmTool");
        subCommandMap.put(REMOVE_SUB_CMD, "com.obnefen.eas.cmdlinedrivers.realm.RemoveRealmTool");
        subCommandMap.put(LIST_SUB_CMD, "com.obnefen.eas.cmdlinedrivers.realm.ListRealmTool");
        subCommandMap.put(ADDUSER_SUB_CMD, "com.obnefen.eas.cmdlinedrivers.realm.AdduserRealmTool");
        subCommandMap.put(ADDGROUP_SUB_CMD, "com.obnefen.eas.cmdlinedrivers.realm.AddgroupRealmTool");
        subCommandMap.put(ADDMEMBER_SUB_CMD, "com.obnefen.eas.cmdlinedrivers.realm.AddmemberRealmTool");
        subCommandMap.put(REMOVEUSER_SUB_CMD, "com.obnefen.eas.cmdlinedrivers.realm.RemoveuserRealmTool");
        subCommandMap.put(REMOVEGROUP_SUB_CMD, "com.obnefen.eas.cmdlinedrivers.realm.RemovegroupRealmTool");
        subCommandMap.put(REMOVEMEMBER_SUB_CMD, "com.obnefen.eas.cmdlinedrivers.realm.RemovememberRealmTool");
        subCommandMap.put(UPDATEUSER_SUB_CMD, "com.obnefen.eas.cmdlinedrivers.realm.UpdateuserRealmTool");
        subCommandMap.put(LISTUSER_SUB_CMD, "com.obnefen.eas.cmdlinedrivers.realm.ListuserRealmTool");
        subCommandMap.put(LISTGROUP_SUB_CMD, "com.obnefen.eas.cmdlinedrivers.realm.ListgroupRealmTool");
    }

}
