package com.obnefen.eas.api.jdbcpool;

import java.sql.SQLException;
import java.sql.Statement;

/**
 * A pooled statement that hands out the driver's statement it wraps.
 */
public interface StatementWrapper
{
  public Statement getWrappedStatement() throws SQLException;
}
