/*
 * Fills a pooled JDBC data-source creation command, which refers to an existing data source
 * through the JNDI name given as the third positional argument. The command comes from the factory
 * at construction. parseOptions and parseArguments set its fields, and getManagementCommand
 * returns that same object. Description and test SQL are copied as given. The test interval and
 * maximum pool size are converted to int here, and a value that does not parse is dropped with a
 * warning.
 */
package com.obnefen.eas.cmdlinedrivers.jdbc;

import com.obnefen.eas.api.tools.JDBCCreatePooledDataSourceCommand;
import com.obnefen.eas.api.tools.ManagementCommand;
import com.obnefen.eas.api.tools.impl.DefaultToolCmdFactory;
import com.obnefen.eas.cmdlinedrivers.AbstractToolSubCommand;
import com.obnefen.eas.util.ToolArgument;
import com.obnefen.eas.util.ToolOption;
import com.obnefen.util.Getopt;

/**
 * JDBC Create Pooled data source command line tool
 * 
 * 
 */
public class CreatePooledDatasourceJDBCTool extends AbstractToolSubCommand
{
    /**
     * The factory result is cast to the pooled command interface; a mismatched type fails with
     * ClassCastException when the tool is constructed.
     */
    protected JDBCCreatePooledDataSourceCommand jdbcCreatePooledDataSourceCommand = (JDBCCreatePooledDataSourceCommand) DefaultToolCmdFactory.getToolCommand("com.obnefen.eas.api.tools.JDBCCreatePooledDataSourceCommand");

    protected ManagementCommand getManagementCommand()
    {
        return jdbcCreatePooledDataSourceCommand;
    }

    protected void defineOptions()
    {

        addServerOption();
        addHostOption();
        addOption(new ToolOption("description", 1, 'k', "<description>", null));
        addOption(new ToolOption("testsql", 1, 'Q', "<test-sql-statement>", null));
        addOption(new ToolOption("testinterval", 1, 'I', "<test-sql-interval>", null));
        addOption(new ToolOption("maxpoolsize", 1, 'x', "<max-pool-size>", null));

    }

    /**
     * Loops until getopt returns -1, and a letter with no case in the switch is passed over
     * without a message.
     */
    protected void parseOptions(String[] args)
    {
        String[] opts = getOptions(args);
        getopt = new Getopt("createpooleddatasource", opts, getShortOptionString(), getOptions());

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
                        jdbcCreatePooledDataSourceCommand.setDescription(description);
                    break;
                }
                case 'Q':
                {
                    String testSql = getopt.getOptarg();
                    if (testSql == null)
                    {
                        log.warn("Missing argument for option -testsql - ignoring option");
                    }
                    else
                        jdbcCreatePooledDataSourceCommand.setConnectionTestStatement(testSql);
                    break;
                }
                case 'I':
                {
                    String testinterval = getopt.getOptarg();
                    if (testinterval == null)
                    {
                        log.warn("Missing argument for option -testinterval - ignoring option");
                    }
                    else
                    {
                        // Integer.parseInt accepts an optional sign followed by decimal digits.
                        // "30" sets 30, and "-5" sets -5 because no range is checked here. "30s"
                        // or "" raises NumberFormatException, which leaves the interval unset.
                        try
                        {
                            jdbcCreatePooledDataSourceCommand.setConnectionTestInterval(Integer.parseInt(testinterval));
                        }
                        catch (NumberFormatException e)
                        {
                            log.warn("Argument for option -testinterval must be an integer - ignoring option");
                        }
                        ;
                    }
                    break;
                }
                case 'x':
                {
                    String maxpoolsize = getopt.getOptarg();
                    if (maxpoolsize == null)
                    {
                        log.warn("Missing argument for option -maxpoolsize - ignoring option");
                    }
                    else
                    {
                        // Same conversion as the test interval: "20" sets a maximum pool size of
                        // 20 through the int setter. Any non-integer text leaves the size unset
                        // and logs a warning.
                        try
                        {
                            jdbcCreatePooledDataSourceCommand.setMaxPoolSizeInt(Integer.parseInt(maxpoolsize));
                        }
                        catch (NumberFormatException e)
                        {
                            log.warn("Argument for option -maxpoolsize must be an integer - ignoring option");
                        }
                        ;
                    }
                    break;
                }
            }
            c = getopt.getopt();
        }
    }

    /**
     * The order here is the index order parseArguments relies on.
     */
    protected void defineArguments()
    {
        addArgument(new ToolArgument("name"));
        addArgument(new ToolArgument("jndiname"));
        addArgument(new ToolArgument("datasource-jndiname"));
    }

    /**
     * Reads indexes 0 to 2 directly, so args must hold the name, the JNDI name and the referenced
     * data-source JNDI name in that order.
     */
    protected void parseArguments(String[] args)
    {
        jdbcCreatePooledDataSourceCommand.setResourceName(args[0]);
        jdbcCreatePooledDataSourceCommand.setJndiName(args[1]);
        jdbcCreatePooledDataSourceCommand.setDataSourceJndiName(args[2]);
    }

}
