/*
 * Wraps a vendor PreparedStatement whose close is reported to its PhysicalConnection rather than
 * passed to the vendor statement. close hands the statement and its PSSpec to the
 * PhysicalConnection and then marks the wrapper closed, after which preInvoke rejects further use.
 * The methods here cover the JDBC 4 calls, each guarded by preInvoke and forwarded to the wrapped
 * statement held in ps.
 */
package com.obnefen.eas.jdbcpool;

import java.io.InputStream;
import java.io.Reader;
import java.sql.NClob;
import java.sql.PreparedStatement;
import java.sql.RowId;
import java.sql.SQLXML;
import java.sql.SQLException;

/**
 * A prepared statement wrapper. Note that close calls are not passed
 * on to the wrapped statement; they are reported to the physical
 * connection instead.
 *
 */
public class EASPreparedStatement
  extends AbstractPreparedStatementWrapper {

  /**
   * Owner of the vendor statement; close notifications go here together with sql.
   */
  PhysicalConnection physicalConnection;
  /**
   * Describes the SQL and options the statement was prepared with, as built by EASConnection.
   */
  PSSpec sql;
  boolean closed;

  public EASPreparedStatement(PhysicalConnection physicalConnection,
      PreparedStatement ps, PSSpec sql) {
    super(ps);

    this.sql = sql;
    this.physicalConnection = physicalConnection;
    this.closed = false;
  }

  public void close() throws SQLException {
    try {
      // The vendor statement itself is not closed here; what happens to it is left to the
      // PhysicalConnection.
      this.physicalConnection.wrappedPreparedStatementClosed(this.sql, this);
    }
    finally {
      // In finally, so the wrapper is marked closed even when the notification throws.
      this.closed = true;
    }
  }

  protected void handleException(SQLException e)
    throws SQLException {
    // Errors from the wrapped statement are rethrown unchanged; no error event is raised here.
    throw e;
  }

  protected void preInvoke()
    throws SQLException {
    // Every guarded call runs this first, so use after close fails here before reaching the vendor
    // statement.
    if (this.closed)
      throw new SQLException("PreparedStatement already closed");
  }

  // JDBC 4 and later: checked by preInvoke and forwarded to the wrapped statement. Errors are
  // rethrown unchanged, as handleException does.

  public boolean isClosed() throws SQLException {
    // Reports only this wrapper's flag, not the vendor statement's state, which may still be open.
    return this.closed;
  }

  public void setPoolable(boolean poolable) throws SQLException {
    preInvoke();
    ps.setPoolable(poolable);
  }

  public boolean isPoolable() throws SQLException {
    preInvoke();
    return ps.isPoolable();
  }

  public void closeOnCompletion() throws SQLException {
    preInvoke();
    ps.closeOnCompletion();
  }

  public boolean isCloseOnCompletion() throws SQLException {
    preInvoke();
    return ps.isCloseOnCompletion();
  }

  public Object unwrap(Class iface) throws SQLException {
    if (iface.isInstance(this))
      return this;
    // Unwrapping to this wrapper works even after close; reaching the vendor statement does not.
    preInvoke();
    return ps.unwrap(iface);
  }

  public boolean isWrapperFor(Class iface) throws SQLException {
    // No closed check, so it keeps answering after close.
    return iface.isInstance(this) || ps.isWrapperFor(iface);
  }

  public void setRowId(int i, RowId x) throws SQLException {
    preInvoke();
    ps.setRowId(i, x);
  }

  public void setNString(int i, String value) throws SQLException {
    preInvoke();
    ps.setNString(i, value);
  }

  public void setNCharacterStream(int i, Reader value, long length) throws SQLException {
    preInvoke();
    ps.setNCharacterStream(i, value, length);
  }

  public void setNCharacterStream(int i, Reader value) throws SQLException {
    preInvoke();
    ps.setNCharacterStream(i, value);
  }

  public void setNClob(int i, NClob value) throws SQLException {
    preInvoke();
    ps.setNClob(i, value);
  }

  public void setNClob(int i, Reader reader, long length) throws SQLException {
    preInvoke();
    ps.setNClob(i, reader, length);
  }

  public void setNClob(int i, Reader reader) throws SQLException {
    preInvoke();
    ps.setNClob(i, reader);
  }

  public void setClob(int i, Reader reader, long length) throws SQLException {
    preInvoke();
    ps.setClob(i, reader, length);
  }

  public void setClob(int i, Reader reader) throws SQLException {
    preInvoke();
    ps.setClob(i, reader);
  }

  public void setBlob(int i, InputStream in, long length) throws SQLException {
    preInvoke();
    ps.setBlob(i, in, length);
  }

  public void setBlob(int i, InputStream in) throws SQLException {
    preInvoke();
    ps.setBlob(i, in);
  }

  public void setSQLXML(int i, SQLXML xml) throws SQLException {
    preInvoke();
    ps.setSQLXML(i, xml);
  }

  public void setAsciiStream(int i, InputStream x, long length) throws SQLException {
    preInvoke();
    ps.setAsciiStream(i, x, length);
  }

  public void setAsciiStream(int i, InputStream x) throws SQLException {
    preInvoke();
    ps.setAsciiStream(i, x);
  }

  public void setBinaryStream(int i, InputStream x, long length) throws SQLException {
    preInvoke();
    ps.setBinaryStream(i, x, length);
  }

  public void setBinaryStream(int i, InputStream x) throws SQLException {
    preInvoke();
    ps.setBinaryStream(i, x);
  }

  public void setCharacterStream(int i, Reader reader, long length) throws SQLException {
    preInvoke();
    ps.setCharacterStream(i, reader, length);
  }

  public void setCharacterStream(int i, Reader reader) throws SQLException {
    preInvoke();
    ps.setCharacterStream(i, reader);
  }
}
