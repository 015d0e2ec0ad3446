/*
 * Configures a JMS destination creation command of the queue kind. It takes options for
 * description, name, retransmission limits and an error destination, and the JNDI name as its only
 * positional argument. The command comes from the factory, is tagged as a queue in the
 * constructor, is filled by parseOptions and parseArguments, and is returned by
 * getManagementCommand. The two retransmission options accept only non-negative integers and log
 * an error for anything else. The parser is given an option table one entry longer than the tool
 * registers.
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
 * JMS Create Queue command line tool
 * 
 * 
 */
public class CreateQueueJMSTool extends AbstractToolSubCommand
{
    protected JMSCreateDestinationCommand jmsCreateDestinationCommand = (JMSCreateDestinationCommand) DefaultToolCmdFactory.getToolCommand("com.obnefen.eas.api.tools.JMSCreateDestinationCommand");

    public CreateQueueJMSTool()
    {
        // Runs after the field initialiser has fetched the command, so the kind is set before any
        // option or argument is applied.
        jmsCreateDestinationCommand.setKind("Queue");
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
        // The notes say an absent -maxretransmit means unlimited and an absent -retransmitdelay
        // means none; in both cases the setter is simply never called.
        addOption(new ToolOption("maxretransmit", 1, 'M', "<maxretransmit>", "Default is unlimited"));
        addOption(new ToolOption("retransmitdelay", 1, 'r', "<retransmitdelay>", "Default is none"));
        addOption(new ToolOption("errordestination", 1, 'E', "<errordest>", null));

    }

    protected void parseOptions(String[] args)
    {
        String[] opts = getOptions(args);
        // The registered options are copied into an array one slot longer. The last slot gets an
        // entry spelled "rrordestination" that also uses short letter 'E', so the parser receives
        // it alongside "errordestination". This entry is never added through addOption.
        ToolOption[] options = getOptions();
        ToolOption[] hackedOptions = new ToolOption[options.length + 1];
        System.arraycopy(options, 0, hackedOptions, 0, options.length);
        hackedOptions[hackedOptions.length - 1] = new ToolOption("rrordestination", 1, 'E', "<errordest>", null);
        getopt = new Getopt("createqueue", opts, getShortOptionString(), hackedOptions);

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
                        log.warn("Missing argument for option -name - using jndiname");
                    }
                    else
                        jmsCreateDestinationCommand.setDestinationName(name);
                    break;
                }
                // On success the case breaks from inside the try, so the error line below runs
                // only on failure. "3" sets 3, while "-1" fails the val >= 0 test. "x" or a
                // missing argument is caught and reported, since parseInt(null) throws
                // NumberFormatException.
                case 'M':
                {
                    String max = getopt.getOptarg();
                    try
                    {
                        int val = Integer.parseInt(max);
                        if (val >= 0)
                        {
                            jmsCreateDestinationCommand.setMaxRetransmit(val);
                            break;
                        }
                    }
                    catch (Exception e)
                    {
                    }
                    log.error("Illegal argument for option -maxretransmits");
                    break;
                }
                // Same pattern as -maxretransmit: a non-negative integer such as "500" is set, and
                // anything else logs an error and leaves the delay unset.
                case 'r':
                {
                    String delay = getopt.getOptarg();
                    try
                    {
                        int val = Integer.parseInt(delay);
                        if (val >= 0)
                        {
                            jmsCreateDestinationCommand.setRetransmitDelay(val);
                            break;
                        }
                    }
                    catch (Exception e)
                    {
                    }
                    ;
                    log.error("Illegal argument for option -retransmitdelay");
                    break;
                }
                case 'E':
                {
                    // The argument is passed on exactly as getopt returned it, with no null check
                    // or validation in this method.
                    String errorDest = getopt.getOptarg();
                    jmsCreateDestinationCommand.setErrorDestination(errorDest);
                    break;
                }
            }
            c = getopt.getopt();
        }
    }

    /**
     * fill out info that is specific to this tool
     */
    protected void defineArguments()
    {
        addArgument(new ToolArgument("jndi-name"));
    }

    /**
     * Reads only index 0 as the JNDI name, so one positional value must be present.
     */
    protected void parseArguments(String[] args)
    {
        jmsCreateDestinationCommand.setJndiName(args[0]);
    }

}
