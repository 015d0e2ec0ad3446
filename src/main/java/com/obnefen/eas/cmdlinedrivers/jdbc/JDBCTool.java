/*
 * Registers the two data source sub-commands of the jdbc group, plain and pooled, each mapped by
 * name to the fully qualified class name of its tool.
 */
package com.obnefen.eas.cmdlinedrivers.jdbc;

import com.obnefen.eas.cmdlinedrivers.AbstractToolGroupCommand;

import java.util.Map;

/**
 * Top-level "jdbc" command group.
 */
public class JDBCTool extends AbstractToolGroupCommand
{

    protected static final String CREATEDATASOURCE_SUB_CMD = "createdatasource";
    protected static final String CREATEPOOLEDDATASOURCE_SUB_CMD = "createpooleddatasource";

    protected void addSubCommands(Map subCommandMap)
    {
        subCommandMap.put(CREATEDATASOURCE_SUB_CMD, "com.obnefen.eas.cmdlinedrivers.jdbc.CreateDatasourceJDBCTool");
        subCommandMap.put(CREATEPOOLEDDATASOURCE_SUB_CMD, "com.obnefen.eas.cmdlinedrivers.jdbc.CreatePooledDatasourceJDBCTool");
    }

}
