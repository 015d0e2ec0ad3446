package com.obnefen.eas.api.cmp;

import java.sql.SQLException;

/**
 * A prepared SQL statement of a TableView. Parameters are given in placeholder order; a KeyValue
 * gives its field values.
 */
public interface PreparedCall {
	CallResult call(Object[] parameters, ResultConverter converter) throws SQLException;
	CallResult call(Object[] parameters) throws SQLException;
	CallResult call(KeyValue key) throws SQLException;
	void batchUpdate(BatchUpdateManager manager, Object[] parameters, BatchResultHandler handler)
			throws SQLException;
}
