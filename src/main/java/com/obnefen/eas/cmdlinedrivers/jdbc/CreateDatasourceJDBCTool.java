/*
 * Fills a JDBC data-source creation command from command-line options and five positional
 * arguments. The command object is fetched from the factory once, when the tool is constructed.
 * getManagementCommand returns that same object, so every setter called during parsing lands on
 * the instance the caller later runs. The short letters registered in defineOptions are the cases
 * parseOptions switches on. defineArguments fixes the order in which parseArguments reads
 * positions by index. Driver properties gathered from repeated options are attached in one step
 * after option parsing ends.
 */
package com.obnefen.eas.cmdlinedrivers.jdbc;

import com.obnefen.eas.api.tools.JDBCCreateDataSourceCommand;
import com.obnefen.eas.api.tools.ManagementCommand;
import com.obnefen.eas.api.tools.impl.DefaultToolCmdFactory;
import com.obnefen.eas.cmdlinedrivers.AbstractToolSubCommand;
import com.obnefen.eas.util.ToolArgument;
import com.obnefen.eas.util.ToolOption;
import com.obnefen.util.Getopt;

import java.util.Properties;

/**
 * A command line tool for creating a JDBC data source
 * 
 * 
 */
public class CreateDatasourceJDBCTool extends AbstractToolSubCommand
{
    /**
     * The factory is looked up by the fully qualified interface name and the result is cast to
     * that interface. A lookup that returns a different type fails here with ClassCastException
     * while the tool is being constructed.
     */
    protected JDBCCreateDataSourceCommand jdbcCreateDataSourceCommand = (JDBCCreateDataSourceCommand) DefaultToolCmdFactory.getToolCommand("com.obnefen.eas.api.tools.JDBCCreateDataSourceCommand");

    /**
     * Returns the same instance that the parse methods populate, so its fields hold the user's
     * values only after parsing has run.
     */
    protected ManagementCommand getManagementCommand()
    {
        return jdbcCreateDataSourceCommand;
    }

    /**
     * Each option pairs a long name with the short letter parseOptions switches on. A letter added
     * here without a matching case is still accepted by the parser but has no effect. The server
     * and host options come from the base class and have no case in this tool's switch.
     */
    protected void defineOptions()
    {

        addServerOption();
        addHostOption();
        addOption(new ToolOption("description", 1, 'k', "<description>", null));

        addOption(new ToolOption("dbusername", 1, 'U', "<database-username>", null));
        addOption(new ToolOption("dbpassword", 1, 'P', "<database-password>", null));
        addOption(new ToolOption("property", 1, 'o', "<key=value>", null));
        addOption(new ToolOption("preparedstatementcachesize", 1, 'c', "<max size of preparedstatement cache>", null));
        addOption(new ToolOption("maxconnections", 1, 'n', "<max pool size>", null));
        addOption(new ToolOption("idletimeout", 1, 't', "<connection idle timeout>", null));
        addOption(new ToolOption("timetolive", 1, 'v', "<connection keep alive time>", null));

    }

    /**
     * Option codes are read one at a time until getopt returns -1, and each recognised letter
     * copies its argument onto the command. A null argument only logs a warning, so parsing
     * carries on with the remaining options. A code with no case falls through the switch
     * silently.
     */
    protected void parseOptions(String[] args)
    {
        String[] opts = getOptions(args);
        getopt = new Getopt("createdatasource", opts, getShortOptionString(), getOptions());

        int c = 0;
        c = getopt.getopt();
        // Collects every -property value across the loop, so repeated options accumulate and a
        // later value for the same key replaces the earlier one.
        Properties driverProperties = new Properties();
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
                        jdbcCreateDataSourceCommand.setDescription(description);
                    break;
                }
                case 'U':
                {
                    String dbUsername = getopt.getOptarg();
                    if (dbUsername == null)
                    {
                        log.warn("Missing argument for option -dbusername - ignoring option");
                    }
                    else
                        jdbcCreateDataSourceCommand.setDatabaseUsername(dbUsername);
                    break;
                }
                case 'P':
                {
                    String dbPassword = getopt.getOptarg();
                    if (dbPassword == null)
                    {
                        log.warn("Missing argument for option -dbpassword - ignoring option");
                    }
                    else
                        jdbcCreateDataSourceCommand.setDatabasePassword(dbPassword);
                    break;
                }
                case 'o':
                {
                    String prop = getopt.getOptarg();
                    if (prop == null)
                    {
                        log.warn("Missing argument for option -property - ignoring option");
                    }
                    else
                    {
                        // The split happens at every '='. "user=admin" gives two parts and is
                        // stored. "a=b=c" gives three parts and is ignored. "a=" gives one part,
                        // because trailing empty strings are dropped, so it is ignored as well.
                        String[] keyValue = prop.split("=");
                        if (keyValue.length != 2)
                        {
                            log.warn("Unable to parse argument for option -property - ignoring option");
                        }
                        else
                            driverProperties.setProperty(keyValue[0], keyValue[1]);
                    }
                    break;
                }
                // This value and the pool size, idle timeout and time-to-live values below are
                // handed to the command as raw strings; none is parsed or range-checked in this
                // method.
                case 'c':
                {
                    String preparedCache = getopt.getOptarg();
                    if (preparedCache == null)
                    {
                        log.warn("Missing argument for option -preparedstatementcachesize - ignoring option");
                    }
                    else
                        jdbcCreateDataSourceCommand.setPreparedStatementCacheSize(preparedCache);
                    break;
                }
                case 'n':
                {
                    String maxconnections = getopt.getOptarg();
                    if (maxconnections == null)
                    {
                        log.warn("Missing argument for option -maxconnections - ignoring option");
                    }
                    else
                        jdbcCreateDataSourceCommand.setMaxConnections(maxconnections);
                    break;
                }
                case 't':
                {
                    String idle = getopt.getOptarg();
                    if (idle == null)
                    {
                        log.warn("Missing argument for option -idletimeout - ignoring option");
                    }
                    else
                        jdbcCreateDataSourceCommand.setIdleTime(idle);
                    break;
                }
                case 'v':
                {
                    String live = getopt.getOptarg();
                    if (live == null)
                    {
                        log.warn("Missing argument for option -timetolive - ignoring option");
                    }
                    else
                        jdbcCreateDataSourceCommand.setTimeToLive(live);
                    break;
                }

            }
            c = getopt.getopt();
        }
        // Runs after the loop whatever options were given, so the command always receives a
        // Properties object, which is empty when no -property was supplied.
        jdbcCreateDataSourceCommand.setDriverProperties(driverProperties);
    }

    /**
     * The order of these names is the index order that parseArguments reads.
     */
    protected void defineArguments()
    {
        addArgument(new ToolArgument("name"));
        addArgument(new ToolArgument("jndi-name"));
        addArgument(new ToolArgument("driverclass"));
        addArgument(new ToolArgument("CMPtypemapping"));
        addArgument(new ToolArgument("connectionUrl"));
    }

    /**
     * Reads positions 0 through 4 directly, so args must hold at least five values in the order
     * defineArguments declares: name, JNDI name, driver class, CMP type mapping, then connection
     * URL. Fewer values raise ArrayIndexOutOfBoundsException.
     */
    protected void parseArguments(String[] args)
    {
        jdbcCreateDataSourceCommand.setResourceName(args[0]);
        jdbcCreateDataSourceCommand.setJndiName(args[1]);
        jdbcCreateDataSourceCommand.setDriverClassname(args[2]);
        jdbcCreateDataSourceCommand.setCmpTypeMapping(args[3]);
        jdbcCreateDataSourceCommand.setConnectUrl(args[4]);
    }
}
