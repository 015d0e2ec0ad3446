/*
 * Registers the create and remove sub-commands of the mail group, each mapped by name to the fully
 * qualified class name of its configuration tool.
 */
package com.obnefen.eas.cmdlinedrivers.mail;

import com.obnefen.eas.cmdlinedrivers.AbstractToolGroupCommand;

import java.util.Map;

/**
 * Top-level "mail" command group.
 */
public class MailTool extends AbstractToolGroupCommand
{

    protected static final String CREATE_SUB_CMD = "create";
    protected static final String REMOVE_SUB_CMD = "remove";

    protected void addSubCommands(Map subCommandMap)
    {
        subCommandMap.put(CREATE_SUB_CMD, "com.obnefen.eas.cmdlinedrivers.mail.CreateMailConfigurationTool");
        subCommandMap.put(REMOVE_SUB_CMD, "com.obnefen.eas.cmdlinedrivers.mail.RemoveMailConfigurationTool");
    }

}
