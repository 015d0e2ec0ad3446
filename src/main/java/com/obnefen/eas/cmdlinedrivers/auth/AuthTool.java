/*
 * Maps the "login" and "logout" sub-command names to the class names of their tools, keyed by the
 * name, for the group command base class.
 */
package com.obnefen.eas.cmdlinedrivers.auth;

import com.obnefen.eas.cmdlinedrivers.AbstractToolGroupCommand;

import java.util.Map;

/**
 * Top-level "auth" command group: login to and logout from a server.
 */
public class AuthTool extends AbstractToolGroupCommand
{

    protected static final String LOGIN_SUB_CMD = "login";
    protected static final String LOGOUT_SUB_CMD = "logout";

    /**
     * Classes are named as strings, so the compiler does not check these names.
     */
    protected void addSubCommands(Map subCommandMap)
    {
        subCommandMap.put(LOGIN_SUB_CMD, "com.obnefen.eas.cmdlinedrivers.auth.LoginTool");
        subCommandMap.put(LOGOUT_SUB_CMD, "com.obnefen.eas.cmdlinedrivers.auth.LogoutTool");
    }

}
