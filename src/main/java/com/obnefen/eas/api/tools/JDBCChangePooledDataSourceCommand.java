package com.obnefen.eas.api.tools;

/** <pre>
 * State: JDBCCreatePooledDataSourceCommand
 *
 *   create
 */
public interface JDBCChangePooledDataSourceCommand extends JDBCCreatePooledDataSourceCommand
{
}
