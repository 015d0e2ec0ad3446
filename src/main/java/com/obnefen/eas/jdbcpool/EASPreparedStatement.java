package com.obnefen.eas.jdbcpool;

import java.sql.PreparedStatement;
import java.sql.SQLException;

/**
 * A prepared statement wrapper. Note that close calls are not passed
 * on to the wrapped statement; they are reported to the physical
 * connection instead.
 *
 */
public class EASPreparedStatement
  extends AbstractPreparedStatementWrapper {

  PhysicalConnection physicalConnection;
  PSSpec sql;
  boolean closed;

  public EASPreparedStatement(PhysicalConnection physicalConnection,
      PreparedStatement ps, PSSpec sql) {
    super(ps);

    this.sql = sql;
    this.physicalConnection = physicalConnection;
    this.closed = false;
  }

  /**
   * closed is set even if reporting to the physical connection throws, so later calls are rejected
   * by preInvoke.
   */
  public void close() throws SQLException {
    try {
      this.physicalConnection.wrappedPreparedStatementClosed(this.sql, this);
    }
    finally {
      this.closed = true;
    }
  }

  /**
   * Rethrows unchanged; no error event is fired.
   */
  protected void handleException(SQLException e)
    throws SQLException {
    throw e;
  }

  protected void preInvoke()
    throws SQLException {
    if (this.closed)
      throw new SQLException("PreparedStatement already closed");
  }

}
