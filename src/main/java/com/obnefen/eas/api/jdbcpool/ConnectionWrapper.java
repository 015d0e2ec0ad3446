package com.obnefen.eas.api.jdbcpool;

import java.sql.Connection;
import java.sql.SQLException;

/**
 * A pooled connection that hands out the driver's connection it wraps.
 */
public interface ConnectionWrapper
{
  public Connection getWrappedConnection() throws SQLException;
}
