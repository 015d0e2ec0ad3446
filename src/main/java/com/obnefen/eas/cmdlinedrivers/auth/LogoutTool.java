/*
 * Command-line subcommand that passes logout to an AuthLogoutCommand fetched from the tool command
 * factory. It declares only the host option and adds no parsing of its own.
 */
package com.obnefen.eas.cmdlinedrivers.auth;

import com.obnefen.eas.api.tools.AuthLogoutCommand;
import com.obnefen.eas.api.tools.ManagementCommand;
import com.obnefen.eas.api.tools.impl.DefaultToolCmdFactory;
import com.obnefen.eas.cmdlinedrivers.AbstractToolSubCommand;

public class LogoutTool extends AbstractToolSubCommand {

    /**
     * The command is looked up by its interface name when the object is built, and the cast fails
     * at runtime if the factory returns another type.
     */
    protected AuthLogoutCommand authLogoutCommand = (AuthLogoutCommand) DefaultToolCmdFactory.getToolCommand("com.obnefen.eas.api.tools.AuthLogoutCommand");

    @Override
    protected ManagementCommand getManagementCommand() {
        return authLogoutCommand;
    }

    @Override
    protected void defineOptions() {
        addHostOption();
    }

    
}
