package com.obnefen.eas.api.cmp;

import java.sql.PreparedStatement;
import java.sql.SQLException;

import javax.sql.DataSource;

/**
 * Collects batched statements of a transaction and runs them together (see
 * DefaultBatchUpdateManager).
 */
public interface BatchUpdateManager {
	PreparedStatement getBatchStatement(String command, DataSource ds, String userName,
			String password, BatchResultHandler handler) throws SQLException;
	void executeAndClose() throws SQLException;
}
