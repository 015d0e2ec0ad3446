package com.obnefen.eas.cmdlinedrivers.http;

import com.obnefen.eas.api.tools.HTTPRemoveEndpointCommand;
import com.obnefen.eas.api.tools.ManagementCommand;
import com.obnefen.eas.api.tools.impl.DefaultToolCmdFactory;
import com.obnefen.eas.cmdlinedrivers.AbstractToolSubCommand;
import com.obnefen.eas.util.ToolArgument;

/**
 * Removes an HTTP endpoint by name. It accepts the same server and host options as create, but
 * does not override parseOptions.
 */
public class RemoveEndpointHTTPTool extends AbstractToolSubCommand {
    /**
     * Remove endpoint command object.
     */
    protected HTTPRemoveEndpointCommand httpRemoveEndpointCommand = (HTTPRemoveEndpointCommand) DefaultToolCmdFactory.getToolCommand(HTTPRemoveEndpointCommand.class
            .getName());

    /**
     * Return the remove endpoint command object.
     * 
     * @return the remove endpoint command object
     */
    protected ManagementCommand getManagementCommand() {
        return httpRemoveEndpointCommand;
    }

    /**
     * Define the options the command supports.
     */
    protected void defineOptions() {
        addServerOption();
        addHostOption();
    }

    /**
     * Define the arguments list.
     */
    protected void defineArguments() {
        addArgument(new ToolArgument("name"));
    }

    /**
     * Parse the command arguments.
     * 
     * @param aArgs
     *            the command arguments
     */
    protected void parseArguments(String[] aArgs) {
        // The endpoint name is the only positional argument. Further entries are ignored.
        httpRemoveEndpointCommand.setName(aArgs[0]);
    }
}
