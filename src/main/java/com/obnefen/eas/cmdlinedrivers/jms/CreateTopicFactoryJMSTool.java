/*
 * Configures a JMS connection-factory creation command of the topic kind, with the JNDI name as
 * the single positional argument. The constructor sets the kind, parseOptions copies the optional
 * description, name, credentials and client id, and getManagementCommand returns the same
 * populated object. A missing option argument is skipped with a warning and parsing continues.
 */
package com.obnefen.eas.cmdlinedrivers.jms;

import com.obnefen.eas.api.tools.JMSCreateConnectionFactoryCommand;
import com.obnefen.eas.api.tools.ManagementCommand;
import com.obnefen.eas.api.tools.impl.DefaultToolCmdFactory;
import com.obnefen.eas.cmdlinedrivers.AbstractToolSubCommand;
import com.obnefen.eas.util.ToolArgument;
import com.obnefen.eas.util.ToolOption;
import com.obnefen.util.Getopt;

/**
 * JMS Create Topic Factory command line tool
 * 
 */
public class CreateTopicFactoryJMSTool extends AbstractToolSubCommand
{
    /**
     * Field initialisers run before the constructor body, so this command exists by the time its
     * kind is set.
     */
    protected JMSCreateConnectionFactoryCommand jmsCreateConnectionFactoryCommand = (JMSCreateConnectionFactoryCommand) DefaultToolCmdFactory.getToolCommand("com.obnefen.eas.api.tools.JMSCreateConnectionFactoryCommand");

    public CreateTopicFactoryJMSTool()
    {
        // The kind is fixed to "Topic" here. CreateQueueFactoryJMSTool fills the same command type
        // with "Queue" and the same options.
        jmsCreateConnectionFactoryCommand.setKind("Topic");
    }

    protected ManagementCommand getManagementCommand()
    {
        return jmsCreateConnectionFactoryCommand;
    }

    protected void defineOptions()
    {

        addServerOption();
        addHostOption();
        addOption(new ToolOption("description", 1, 'k', "<description>", null));
        // Optional option: when it is absent, setFactoryName is not called, and the note gives the
        // JNDI name as the default.
        addOption(new ToolOption("name", 1, 'n', "<name>", "Default is jndiname"));
        addOption(new ToolOption("factoryusername", 1, 'U', "<factory-username>", null));
        addOption(new ToolOption("factorypassword", 1, 'P', "<factory-password>", null));
        addOption(new ToolOption("clientid", 1, 'c', "<clientid>", null));
    }

    /**
     * Reads codes until getopt returns -1 and handles only k, n, U, P and c; other codes fall
     * through the switch with no effect.
     */
    protected void parseOptions(String[] args)
    {
        String[] opts = getOptions(args);
        getopt = new Getopt("createTfac", opts, getShortOptionString(), getOptions());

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
                        jmsCreateConnectionFactoryCommand.setDescription(description);
                    break;
                }
                case 'n':
                {
                    String name = getopt.getOptarg();
                    if (name == null)
                    {
                        // The factory name stays unset, so the JNDI-name default applies.
                        log.warn("Missing argument for option -name - using jndiname");
                    }
                    else
                        jmsCreateConnectionFactoryCommand.setFactoryName(name);
                    break;
                }
                case 'U':
                {
                    String factoryUsername = getopt.getOptarg();
                    if (factoryUsername == null)
                    {
                        log.warn("Missing argument for option -factoryusername - ignoring option");
                    }
                    else
                        jmsCreateConnectionFactoryCommand.setFactoryUserName(factoryUsername);
                    break;
                }
                case 'P':
                {
                    String factoryPassword = getopt.getOptarg();
                    if (factoryPassword == null)
                    {
                        log.warn("Missing argument for option -factorypassword - ignoring option");
                    }
                    else
                        jmsCreateConnectionFactoryCommand.setFactoryPassword(factoryPassword);
                    break;
                }
                case 'c':
                {
                    String clientID = getopt.getOptarg();
                    if (clientID == null)
                    {
                        log.warn("Missing argument for option -clientID - ignoring option");
                    }
                    else
                        jmsCreateConnectionFactoryCommand.setClientID(clientID);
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
     * Only index 0 is read, so at least one positional value must be present.
     */
    protected void parseArguments(String[] args)
    {
        jmsCreateConnectionFactoryCommand.setJndiName(args[0]);
    }
}
