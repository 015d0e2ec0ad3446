/*
 * Configures a JMS destination creation command of the topic kind, taking an optional description
 * and name and the JNDI name as its single positional argument. The constructor sets the kind, the
 * parse methods fill the fields, and getManagementCommand returns that same object.
 */
package com.obnefen.eas.cmdlinedrivers.jms;

import com.obnefen.eas.api.tools.JMSCreateDestinationCommand;
import com.obnefen.eas.api.tools.ManagementCommand;
import com.obnefen.eas.api.tools.impl.DefaultToolCmdFactory;
import com.obnefen.eas.cmdlinedrivers.AbstractToolSubCommand;
import com.obnefen.eas.util.ToolArgument;
import com.obnefen.eas.util.ToolOption;
import com.obnefen.util.Getopt;

/**
 * JMS Create Topic Command Line Tool
 * 
 * 
 */
public class CreateTopicJMSTool extends AbstractToolSubCommand
{
    protected JMSCreateDestinationCommand jmsCreateDestinationCommand = (JMSCreateDestinationCommand) DefaultToolCmdFactory.getToolCommand("com.obnefen.eas.api.tools.JMSCreateDestinationCommand");

    public CreateTopicJMSTool()
    {
        // The kind is set once here, after the field initialiser has fetched the command, and no
        // option changes it.
        jmsCreateDestinationCommand.setKind("Topic");
    }

    protected ManagementCommand getManagementCommand()
    {
        return jmsCreateDestinationCommand;
    }

    protected void defineOptions()
    {

        addServerOption();
        addHostOption();
        addOption(new ToolOption("description", 1, 'k', "<description>", null));
        addOption(new ToolOption("name", 1, 'n', "<name>", "Default is jndiname"));
    }

    /**
     * Only k and n are handled; any other code getopt returns, including the base-class server and
     * host letters, passes through this switch unchanged.
     */
    protected void parseOptions(String[] args)
    {
        String[] opts = getOptions(args);
        getopt = new Getopt("createtopic", opts, getShortOptionString(), getOptions());

        int c = 0;
        c = getopt.getopt();
        while (c != -1)
        {
            switch (c)
            {
                case 'k':
                {
                    String description = getopt.getOptarg();
                    if (description == null)
                    {
                        log.warn("Missing argument for option -description - ignoring option");
                    }
                    else
                        jmsCreateDestinationCommand.setDescription(description);
                    break;
                }
                case 'n':
                {
                    String name = getopt.getOptarg();
                    if (name == null)
                    {
                        // The destination name stays unset, so the JNDI-name default noted for
                        // -name applies.
                        log.warn("Missing argument for option -name - using jndiname");
                    }
                    else
                        jmsCreateDestinationCommand.setDestinationName(name);
                    break;
                }
            }
            c = getopt.getopt();
        }
    }

    protected void defineArguments()
    {
        addArgument(new ToolArgument("jndi-name"));
    }

    /**
     * Reads only index 0, so one positional value must be present.
     */
    protected void parseArguments(String[] args)
    {
        jmsCreateDestinationCommand.setJndiName(args[0]);
    }
}
