/*
 * Command-line subcommand that passes login to an AuthLoginCommand fetched from the tool command
 * factory. It declares only the host option and adds no parsing of its own.
 */
package com.obnefen.eas.cmdlinedrivers.auth;

import com.obnefen.eas.api.tools.AuthLoginCommand;
import com.obnefen.eas.api.tools.ManagementCommand;
import com.obnefen.eas.api.tools.impl.DefaultToolCmdFactory;
import com.obnefen.eas.cmdlinedrivers.AbstractToolSubCommand;

public class LoginTool extends AbstractToolSubCommand {

    /**
     * The command is looked up by its interface name when the object is built, and the cast fails
     * at runtime if the factory returns another type.
     */
    protected AuthLoginCommand authLoginCommand = (AuthLoginCommand) DefaultToolCmdFactory.getToolCommand("com.obnefen.eas.api.tools.AuthLoginCommand");

    @Override
    protected ManagementCommand getManagementCommand() {
        return authLoginCommand;
    }

    @Override
    protected void defineOptions() {
        addHostOption();
    }

    
}
