package com.obnefen.eas.api.jdbcpool;

import java.sql.PreparedStatement;
import java.sql.SQLException;

/**
 * A pooled prepared statement that hands out the driver's prepared statement it wraps.
 */
public interface PreparedStatementWrapper extends StatementWrapper
{
  public PreparedStatement getWrappedPreparedStatement() throws SQLException;
}
