package com.obnefen.eas.toolcommands.jdbc;

import com.obnefen.eas.api.tools.JDBCRemovePooledDataSourceCommand;

/** Removes a pooled data source the way JDBCRemoveDataSourceCommandImpl removes a data source. */
public class JDBCRemovePooledDataSourceCommandImpl extends JDBCRemoveDataSourceCommandImpl
		implements JDBCRemovePooledDataSourceCommand {

	protected String getJ2eeType() {
		return "JDBCPooledDataSource";
	}
}
