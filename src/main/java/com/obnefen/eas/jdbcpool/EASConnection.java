/*
 * Hands users a Connection that stands in front of a pooled physical connection and binds one
 * lazily. Every JDBC call goes through getActualConnection. If the transaction manager has not
 * already supplied a PhysicalConnection through setPhysical, it takes one from the EASXAConnection
 * and fixes the mode as non-transactional. From then on the mode decides whether setPhysical,
 * commit, rollback and setAutoCommit(true) are allowed. SQL errors from the older JDBC methods are
 * reported to the EASXAConnection as error events before being rethrown, and close hands a
 * non-transactional physical connection back and reports the close.
 */
package com.obnefen.eas.jdbcpool;

import com.obnefen.eas.api.jdbcpool.ConnectionWrapper;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.Savepoint;
import java.sql.Statement;
import java.util.Map;

import javax.transaction.xa.XAException;
import javax.transaction.xa.Xid;

/**
 * EASConnection is the Connection returned to users. It forwards all calls
 * to the physical (vendor) connection held by an EASXAConnection. If
 * the transaction manager starts a distributed transaction for this
 * connection, calls to setPhysical() and getXid() should be used.
 * <p>
 * The constructor creates an EASConnection in MODE_UNKNOWN, which means
 * we don't know whether it will be used transactionally. The first invocation
 * of a SQL command using the connection will lazily acquire the connection
 * from the pool. At this time the mode can be changed to either
 * MODE_TRANSACTIONAL or MODE_NONTRANSACTIONAL. If it still is MODE_UNKNOWN
 * when closed, it can go directly back to the pool.
 *
 */
final class EASConnection implements Connection, ConnectionWrapper {

  /**
   * Source of physical connections for lazy acquisition, and receiver of the error and close
   * events this wrapper fires.
   */
  EASXAConnection xaConn;
  /**
   * Null until acquired lazily or assigned by setPhysical, and set back to null by close; prepared
   * statements, auto-commit, catalog and isolation calls go through it rather than through the raw
   * Connection.
   */
  PhysicalConnection physical;      

  /**
   * Volatile because most methods read it without holding the lock; only the lazy acquisition in
   * getActualConnection changes it under synchronization.
   */
  private volatile int mode;

  /**
   * MODE_UNKNOWN is left only by first use (to NONTRANSACTIONAL), by setPhysical (to
   * TRANSACTIONAL) or by close (to CLOSED); nothing leaves CLOSED.
   */
  static final int MODE_UNKNOWN          = 0;
  static final int MODE_TRANSACTIONAL    = 1;
  static final int MODE_NONTRANSACTIONAL = 2;
  static final int MODE_CLOSED           = 3;

  EASConnection(EASXAConnection xaConn)  {
    this.xaConn = xaConn;
    this.physical = null;
    this.mode = MODE_UNKNOWN;
  }

  /**
   * Unwraps one level only: if the vendor connection is itself a ConnectionWrapper, its wrapped
   * connection is returned, otherwise the vendor connection itself. Acquires a physical connection
   * if none is held yet.
   */
  public Connection getWrappedConnection() throws SQLException {
    Connection result = getActualConnection();
    if (result instanceof ConnectionWrapper)
      result = ((ConnectionWrapper) result).getWrappedConnection();
    return result;
  }

  /**
   * Returns the vendor Connection behind physical, acquiring it on first use; throws once closed.
   */
  private Connection getActualConnection() throws SQLException {
    if (mode == MODE_CLOSED)
      throw new SQLException("connection is closed");

    // Lazily acquire connection as a non-transactional connection.
    if (mode == MODE_UNKNOWN) {
      // Double-checked: the outer test skips the lock on every call after the first, and the inner
      // test stops a second thread that also saw MODE_UNKNOWN from acquiring another physical
      // connection.
      synchronized(this) {
        if (mode == MODE_UNKNOWN) {
          physical = xaConn.getPhysicalConnection();
          mode = MODE_NONTRANSACTIONAL;
        }
      }
    }

    // In transactional mode physical is whatever setPhysical last passed, so a null there gets the
    // "work outside global transaction" error rather than the generic one.
    if (physical == null) {
      if (mode == MODE_TRANSACTIONAL)
        throw new SQLException("work outside global transaction");
      else
        throw new SQLException("internal error");
    }
    return physical.getConnection();
  }

  /**
   * Attaches or replaces the physical connection for a global transaction. From MODE_UNKNOWN it
   * switches to transactional; once a connection was acquired non-transactionally, or the wrapper
   * is closed, the switch is refused with XAER_PROTO.
   */
  void setPhysical(PhysicalConnection newPhysical) throws XAException {
    if (mode == MODE_UNKNOWN) {
      physical = newPhysical;
      mode = MODE_TRANSACTIONAL;
    }
    else if (mode == MODE_TRANSACTIONAL) {
      physical = newPhysical;
    }
    else {
      // Shouldn't happen
      XAException ex = new XAException("bad invocation order");
      ex.errorCode = XAException.XAER_PROTO;
      throw ex;
    }
  }

  /**
   * Returns null when no physical connection is attached, e.g. before first use or after close.
   */
  Xid getXid() {
    if (physical == null)
      return null;
    else
      return physical.getXid();
  }

  /**
   * Always throws, so callers never fall through after calling it.
   */
  private void handleSQLException(SQLException ex) throws SQLException {
    // Note, the SQLException might not be caused by
    // a connection error, but it is better to notify the pool too many
    // times than not at all.
    // Special case: a close() call might be doing cleanup work on a
    // closed connection. This is OK and shouldn't produce an event.
    if (mode != MODE_CLOSED)
      xaConn.fireErrorEvent(ex);
    throw ex;
  }

  public Statement createStatement() throws SQLException {
    try {
      return getActualConnection().createStatement();
    }
    catch (SQLException ex) {
      // handleSQLException never returns; the throw after it is there only because the compiler
      // cannot see that. The same pattern repeats in the methods below.
      handleSQLException(ex);
      throw ex;
    }
  }

  public PreparedStatement prepareStatement(String sql) throws SQLException {
    try {
      getActualConnection();
      // getActualConnection is called only for its side effect of acquiring and checking physical;
      // the statement itself is requested from the PhysicalConnection with a PSSpec describing the
      // SQL and its options.
      return physical.prepareStatement(new PSSpec(sql));
    }
    catch (SQLException ex) {
      handleSQLException(ex);
      throw ex;
    }
  }

  public CallableStatement prepareCall(String sql) throws SQLException {
    try {
      return getActualConnection().prepareCall(sql);
    }
    catch (SQLException ex) {
      handleSQLException(ex);
      throw ex;
    }
  }

  public String nativeSQL(String sql) throws SQLException {
    try {
      return getActualConnection().nativeSQL(sql);
    }
    catch (SQLException ex) {
      handleSQLException(ex);
      throw ex;
    }
  }

  public void setAutoCommit(boolean autoCommit) throws SQLException {
    try {
      // The check runs before acquisition, so in MODE_UNKNOWN the call proceeds and fixes the
      // connection as non-transactional; turning auto-commit off is allowed in every open mode.
      if (mode == MODE_TRANSACTIONAL && autoCommit)
        throw new SQLException
          ("cannot set autoCommit=true for a transactional connection");

      getActualConnection();
      physical.setAutoCommit(autoCommit);
    }
    catch (SQLException ex) {
      handleSQLException(ex);
      throw ex;
    }
  }

  public boolean getAutoCommit() throws SQLException {
    try {
      getActualConnection();
      return physical.getAutoCommit();
    }
    catch (SQLException ex) {
      handleSQLException(ex);
      throw ex;
    }
  }

  public void commit() throws SQLException {
    try {
      // Local commit and rollback are refused while the connection is transactional; in
      // MODE_UNKNOWN the call first acquires a connection non-transactionally and then commits on
      // it.
      if (mode == MODE_TRANSACTIONAL)
        throw new SQLException
          ("commit called for a transactional connection");
      getActualConnection().commit();
    }
    catch (SQLException ex) {
      handleSQLException(ex);
      throw ex;
    }
  }

  public void rollback() throws SQLException {
    try {
      if (mode == MODE_TRANSACTIONAL)
        throw new SQLException
          ("rollback called for a transactional connection");
      getActualConnection().rollback();
    }
    catch (SQLException ex) {
      handleSQLException(ex);
      throw ex;
    }
  }

  /**
   * Not routed through handleSQLException, so a second close raises no error event.
   */
  public void close() throws SQLException {
    if (mode == MODE_CLOSED) {
      throw new SQLException("connection already closed");
    }
    // Even if we don't have a physical connection, inform the
    // event listeners.
    if (physical != null && mode == MODE_NONTRANSACTIONAL) {
      xaConn.freePhysicalConnection(physical);
    }
    // Listeners are told before the mode changes, so during that call this wrapper still reports
    // itself open.
    xaConn.userConnectionClosed(this);
    mode = MODE_CLOSED;
    // Clearing physical makes getXid return null from now on.
    physical = null;
  }

  /**
   * Reads only the mode, so it never acquires a physical connection.
   */
  public boolean isClosed() throws SQLException {
    if (mode == MODE_CLOSED)
      return true;
    else
      return false;
  }

  public DatabaseMetaData getMetaData() throws SQLException {
    try {
      return getActualConnection().getMetaData();
    }
    catch (SQLException ex) {
      handleSQLException(ex);
      throw ex;
    }
  }

  public void setReadOnly(boolean readOnly) throws SQLException {
    try {
      getActualConnection().setReadOnly(readOnly);
    }
    catch (SQLException ex) {
      handleSQLException(ex);
      throw ex;
    }
  }

  public boolean isReadOnly() throws SQLException {
    try {
      return getActualConnection().isReadOnly();
    }
    catch (SQLException ex) {
      handleSQLException(ex);
      throw ex;
    }
  }

  public void setCatalog(String catalog) throws SQLException {
    try {
      getActualConnection();
      physical.setCatalog(catalog);
    }
    catch (SQLException ex) {
      handleSQLException(ex);
      throw ex;
    }
  }

  public String getCatalog() throws SQLException {
    try {
      getActualConnection();
      return physical.getCatalog();
    }
    catch (SQLException ex) {
      handleSQLException(ex);
      throw ex;
    }
  }

  public void setTransactionIsolation(int level) throws SQLException {
    try {
      getActualConnection();
      physical.setTransactionIsolation(level);
    }
    catch (SQLException ex) {
      handleSQLException(ex);
      throw ex;
    }
  }

  public int getTransactionIsolation() throws SQLException {
    try {
      getActualConnection();
      return physical.getTransactionIsolation();
    }
    catch (SQLException ex) {
      handleSQLException(ex);
      throw ex;
    }
  }

  public SQLWarning getWarnings() throws SQLException {
    try {
      return getActualConnection().getWarnings();
    }
    catch (SQLException ex) {
      handleSQLException(ex);
      throw ex;
    }
  }

  public void clearWarnings() throws SQLException {
    try {
      getActualConnection().clearWarnings();
    }
    catch (SQLException ex) {
      handleSQLException(ex);
      throw ex;
    }
  }

  public Statement createStatement(int resultSetType, int resultSetConcurrency)
    throws SQLException {
      try {
        return getActualConnection().createStatement
          (resultSetType, resultSetConcurrency);
      }
      catch (SQLException ex) {
        handleSQLException(ex);
        throw ex;
      }
    }

  public PreparedStatement prepareStatement(String sql, int autoGeneratedKeys)
    throws SQLException {
      try {
        getActualConnection();
        return physical.prepareStatement(new PSSpec(sql, autoGeneratedKeys));
      }
      catch (SQLException ex) {
        handleSQLException(ex);
        throw ex;
      }
    }

  public PreparedStatement prepareStatement(String sql,
      int resultSetType, int resultSetConcurrency) throws SQLException {
    try {
      getActualConnection();
      return physical.prepareStatement(new PSSpec
        (sql, resultSetType, resultSetConcurrency));
    }
    catch (SQLException ex) {
      handleSQLException(ex);
      throw ex;
    }
  }

  public PreparedStatement prepareStatement(String sql, int resultSetType,
      int resultSetConcurrency, int resultSetHoldability) throws SQLException {
    try {
      getActualConnection();
      return physical.prepareStatement(new PSSpec
        (sql, resultSetType, resultSetConcurrency, resultSetHoldability));
    }
    catch (SQLException ex) {
      handleSQLException(ex);
      throw ex;
    }
  }

  public PreparedStatement prepareStatement(String sql, int[] columnIndexes)
    throws SQLException {
      try {
        getActualConnection();
        return physical.prepareStatement(new PSSpec(sql, columnIndexes));
      }
      catch (SQLException ex) {
        handleSQLException(ex);
        throw ex;
      }
    }

  public CallableStatement prepareCall(String sql, int resultSetType,
      int resultSetConcurrency) throws SQLException {
    try {
      return getActualConnection().prepareCall
        (sql, resultSetType, resultSetConcurrency);
    }
    catch (SQLException ex) {
      handleSQLException(ex);
      throw ex;
    }
  }

  public CallableStatement prepareCall(String sql, int resultSetType,
      int resultSetConcurrency, int resultSetHoldability) throws SQLException {
    try {
      return getActualConnection().prepareCall
        (sql, resultSetType, resultSetConcurrency, resultSetHoldability);
    }
    catch (SQLException ex) {
      handleSQLException(ex);
      throw ex;
    }
  }

  public void releaseSavepoint(Savepoint savepoint)
    throws SQLException {
      try {
        getActualConnection().releaseSavepoint(savepoint);
      }
      catch (SQLException ex) {
        handleSQLException(ex);
        throw ex;
      }
    }

  public Map getTypeMap() throws SQLException {
    try {
      return getActualConnection().getTypeMap();
    }
    catch (SQLException ex) {
      handleSQLException(ex);
      throw ex;
    }
  }

  public void setTypeMap(Map map) throws SQLException {
    try {
      getActualConnection().setTypeMap(map);
    }
    catch (SQLException ex) {
      handleSQLException(ex);
      throw ex;
    }
  }

  public int getHoldability() throws SQLException {
    try {
      return getActualConnection().getHoldability();
    }
    catch (SQLException ex) {
      handleSQLException(ex);
      throw ex;
    }
  }

  public void setHoldability(int holdability) throws SQLException {
    try {
      getActualConnection().setHoldability(holdability);
    }
    catch (SQLException ex) {
      handleSQLException(ex);
      throw ex;
    }
  }

  public Statement createStatement(int resultSetType, int resultSetConcurrency,
      int resultSetHoldability) throws SQLException {
    try {
      return getActualConnection().createStatement(resultSetType,
          resultSetConcurrency, resultSetHoldability);
    }
    catch (SQLException ex) {
      handleSQLException(ex);
      throw ex;
    }
  }

  public PreparedStatement prepareStatement(String sql, String[] columnNames)
    throws SQLException {
      try {
        getActualConnection();
        return physical.prepareStatement(new PSSpec(sql, columnNames));
      }
      catch (SQLException ex) {
        handleSQLException(ex);
        throw ex;
      }
    }

  /**
   * Same rule as rollback(): refused in transactional mode, even for a savepoint.
   */
  public void rollback(Savepoint savepoint)
    throws SQLException {
      try {
        if (mode == MODE_TRANSACTIONAL)
          throw new SQLException
            ("rollback called for a transactional connection");
        getActualConnection().rollback(savepoint);
      }
      catch (SQLException ex) {
        handleSQLException(ex);
        throw ex;
      }
    }

  public Savepoint setSavepoint()
    throws SQLException {
      try {
        return getActualConnection().setSavepoint();
      }
      catch (SQLException ex) {
        handleSQLException(ex);
        throw ex;
      }
    }

  public Savepoint setSavepoint(String name)
    throws SQLException {
      try {
        return getActualConnection().setSavepoint(name);
      }
      catch (SQLException ex) {
        handleSQLException(ex);
        throw ex;
      }
    }
  // JDBC 4 and later: handed on to the physical connection like the methods above.

  public java.sql.Clob createClob() throws SQLException {
    // These calls do not go through handleSQLException, so their errors reach the caller without
    // an error event; they still acquire lazily through getActualConnection.
    return getActualConnection().createClob();
  }

  public java.sql.Blob createBlob() throws SQLException {
    return getActualConnection().createBlob();
  }

  public java.sql.NClob createNClob() throws SQLException {
    return getActualConnection().createNClob();
  }

  public java.sql.SQLXML createSQLXML() throws SQLException {
    return getActualConnection().createSQLXML();
  }

  public boolean isValid(int timeout) throws SQLException {
    // The mode test short-circuits, so a closed connection reports false instead of throwing; in
    // MODE_UNKNOWN this call acquires a physical connection.
    return mode != MODE_CLOSED && getActualConnection().isValid(timeout);
  }

  /**
   * The interface lets setClientInfo throw only SQLClientInfoException, so other SQLExceptions,
   * such as the closed-connection error, are wrapped with no failed-property map and the original
   * as cause.
   */
  public void setClientInfo(String name, String value) throws java.sql.SQLClientInfoException {
    try {
      getActualConnection().setClientInfo(name, value);
    }
    catch (java.sql.SQLClientInfoException ex) {
      // Rethrown as is so the catch below does not wrap it a second time.
      throw ex;
    }
    catch (SQLException ex) {
      throw new java.sql.SQLClientInfoException(ex.getMessage(), null, ex);
    }
  }

  public void setClientInfo(java.util.Properties properties) throws java.sql.SQLClientInfoException {
    try {
      getActualConnection().setClientInfo(properties);
    }
    catch (java.sql.SQLClientInfoException ex) {
      throw ex;
    }
    catch (SQLException ex) {
      throw new java.sql.SQLClientInfoException(ex.getMessage(), null, ex);
    }
  }

  public String getClientInfo(String name) throws SQLException {
    return getActualConnection().getClientInfo(name);
  }

  public java.util.Properties getClientInfo() throws SQLException {
    return getActualConnection().getClientInfo();
  }

  public java.sql.Array createArrayOf(String typeName, Object[] elements) throws SQLException {
    return getActualConnection().createArrayOf(typeName, elements);
  }

  public java.sql.Struct createStruct(String typeName, Object[] attributes) throws SQLException {
    return getActualConnection().createStruct(typeName, attributes);
  }

  public void setSchema(String schema) throws SQLException {
    getActualConnection().setSchema(schema);
  }

  public String getSchema() throws SQLException {
    return getActualConnection().getSchema();
  }

  public void abort(java.util.concurrent.Executor executor) throws SQLException {
    // Forwarded straight to the vendor connection; the mode is left as it is.
    getActualConnection().abort(executor);
  }

  public void setNetworkTimeout(java.util.concurrent.Executor executor, int milliseconds) throws SQLException {
    getActualConnection().setNetworkTimeout(executor, milliseconds);
  }

  public int getNetworkTimeout() throws SQLException {
    return getActualConnection().getNetworkTimeout();
  }

  public Object unwrap(Class iface) throws SQLException {
    // Answers from this wrapper first, then asks the connection returned by getWrappedConnection,
    // which may acquire a physical connection as a side effect.
    if (iface.isInstance(this))
      return this;
    return getWrappedConnection().unwrap(iface);
  }

  public boolean isWrapperFor(Class iface) throws SQLException {
    // Also acquires lazily when this class does not match, and throws once closed.
    return iface.isInstance(this) || getWrappedConnection().isWrapperFor(iface);
  }
}
