/*
 * Wraps a JDBC PreparedStatement so that every JDBC call except close first runs the subclass hook
 * preInvoke, then forwards to the delegate held in ps. Any SQLException from the delegate goes to
 * the subclass's handleException. When that handler returns without throwing, void methods return
 * quietly and value-returning methods fall back to false, 0 or null. Subclasses decide what the
 * hook checks and whether errors are rethrown, translated or swallowed. The two unwrapping methods
 * skip the hook and walk nested wrappers down to the innermost statement.
 */
package com.obnefen.eas.jdbcpool;

import com.obnefen.eas.api.jdbcpool.PreparedStatementWrapper;
import com.obnefen.eas.api.jdbcpool.StatementWrapper;

import java.io.InputStream;
import java.io.Reader;
import java.math.BigDecimal;
import java.net.URL;
import java.sql.Array;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.Date;
import java.sql.ParameterMetaData;
import java.sql.PreparedStatement;
import java.sql.Ref;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.Statement;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.Calendar;

public abstract class AbstractPreparedStatementWrapper implements
		PreparedStatement, PreparedStatementWrapper
{
	/**
	 * Delegate that receives every forwarded call; each method reads it at call time, so a
	 * subclass that reassigns it redirects all later calls.
	 */
	protected PreparedStatement ps;

	public AbstractPreparedStatementWrapper(PreparedStatement ps)
	{
		this.ps = ps;
	}

	/**
	 * Recursive unwrap: if the delegate is itself a PreparedStatementWrapper it is asked in turn.
	 * For example, a chain outer -> inner -> driver statement returns the driver statement, not
	 * inner.
	 */
	public PreparedStatement getWrappedPreparedStatement() throws SQLException
	{
		if (ps instanceof PreparedStatementWrapper)
			return ((PreparedStatementWrapper) ps).getWrappedPreparedStatement();
		else
			return ps;
	}

	/**
	 * Tests for StatementWrapper rather than PreparedStatementWrapper, so a delegate that
	 * implements only the prepared-statement interface is returned as it is, without being
	 * unwrapped further.
	 */
	public Statement getWrappedStatement() throws SQLException
	{
		if (ps instanceof StatementWrapper)
			return ((StatementWrapper) ps).getWrappedStatement();
		else
			return ps;
	}

	/**
	 * Runs before each delegate call except close and the unwrap methods. It is called outside the
	 * try block, so an exception it throws reaches the caller directly, skips handleException, and
	 * the delegate is never called.
	 */
	protected abstract void preInvoke() throws SQLException;

	/**
	 * Gets every SQLException thrown by the delegate. Rethrowing keeps normal JDBC behaviour;
	 * returning normally makes the wrapper report the fallback value of the method instead.
	 */
	protected abstract void handleException(SQLException e) throws SQLException;

	public void addBatch() throws SQLException
	{
		preInvoke();
		// Only the delegate call sits inside the try, so the wrapper's own preInvoke failures are
		// never handed to handleException; the same pattern repeats in every method below.
		try
		{
			ps.addBatch();
		}
		catch (SQLException e)
		{
			handleException(e);
		}
	}
	public void clearParameters() throws SQLException
	{
		preInvoke();
		try
		{
			ps.clearParameters();
		}
		catch (SQLException e)
		{
			handleException(e);
		}
	}
	public boolean execute() throws SQLException
	{
		preInvoke();
		try
		{
			return ps.execute();
		}
		catch (SQLException e)
		{
			handleException(e);
		}
		// Reached only when handleException swallowed the error, so a false here cannot be told
		// apart from a successful execute that produced an update count.
		return false;
	}
	public ResultSet executeQuery() throws SQLException
	{
		preInvoke();
		try
		{
			return ps.executeQuery();
		}
		catch (SQLException e)
		{
			handleException(e);
		}
		// Null instead of a ResultSet when the handler swallowed the error; callers that iterate
		// the result without a check would fail here.
		return null;
	}
	public int executeUpdate() throws SQLException
	{
		preInvoke();
		try
		{
			return ps.executeUpdate();
		}
		catch (SQLException e)
		{
			handleException(e);
		}
		// A swallowed failure reads the same as an update that touched zero rows.
		return 0;
	}

	public ResultSetMetaData getMetaData() throws SQLException
	{
		preInvoke();
		try
		{
			return ps.getMetaData();
		}
		catch (SQLException e)
		{
			handleException(e);
		}
		return null;
	}

	/**
	 * Setter group: parameterIndex is passed through unchecked (JDBC indexes start at 1); an
	 * out-of-range index is reported by the delegate and routed through handleException like any
	 * other error.
	 */
	public void setArray(int parameterIndex, Array x) throws SQLException
	{
		preInvoke();
		try
		{
			ps.setArray(parameterIndex, x);
		}
		catch (SQLException e)
		{
			handleException(e);
		}
	}
	/**
	 * The stream and length go straight to the delegate; this wrapper neither reads nor closes the
	 * stream.
	 */
	public void setAsciiStream(int parameterIndex, InputStream x, int length)
			throws SQLException
	{
		preInvoke();
		try
		{
			ps.setAsciiStream(parameterIndex, x, length);
		}
		catch (SQLException e)
		{
			handleException(e);
		}
	}
	public void setBigDecimal(int parameterIndex, BigDecimal x)
			throws SQLException
	{
		preInvoke();
		try
		{
			ps.setBigDecimal(parameterIndex, x);
		}
		catch (SQLException e)
		{
			handleException(e);
		}
	}
	public void setBinaryStream(int parameterIndex, InputStream x, int length)
			throws SQLException
	{
		preInvoke();
		try
		{
			ps.setBinaryStream(parameterIndex, x, length);
		}
		catch (SQLException e)
		{
			handleException(e);
		}
	}
	public void setBlob(int parameterIndex, Blob x) throws SQLException
	{
		preInvoke();
		try
		{
			ps.setBlob(parameterIndex, x);
		}
		catch (SQLException e)
		{
			handleException(e);
		}
	}
	public void setBoolean(int parameterIndex, boolean x) throws SQLException
	{
		preInvoke();
		try
		{
			ps.setBoolean(parameterIndex, x);
		}
		catch (SQLException e)
		{
			handleException(e);
		}
	}
	public void setByte(int parameterIndex, byte x) throws SQLException
	{
		preInvoke();
		try
		{
			ps.setByte(parameterIndex, x);
		}
		catch (SQLException e)
		{
			handleException(e);
		}
	}
	public void setBytes(int parameterIndex, byte[] x) throws SQLException
	{
		preInvoke();
		try
		{
			ps.setBytes(parameterIndex, x);
		}
		catch (SQLException e)
		{
			handleException(e);
		}
	}
	public void setCharacterStream(int parameterIndex, Reader reader, int length)
			throws SQLException
	{
		preInvoke();
		try
		{
			ps.setCharacterStream(parameterIndex, reader, length);
		}
		catch (SQLException e)
		{
			handleException(e);
		}
	}
	public void setClob(int parameterIndex, Clob x) throws SQLException
	{
		preInvoke();
		try
		{
			ps.setClob(parameterIndex, x);
		}
		catch (SQLException e)
		{
			handleException(e);
		}
	}
	public void setDate(int parameterIndex, Date x) throws SQLException
	{
		preInvoke();
		try
		{
			ps.setDate(parameterIndex, x);
		}
		catch (SQLException e)
		{
			handleException(e);
		}
	}
	public void setDate(int parameterIndex, Date x, Calendar cal)
			throws SQLException
	{
		preInvoke();
		try
		{
			ps.setDate(parameterIndex, x, cal);
		}
		catch (SQLException e)
		{
			handleException(e);
		}
	}
	public void setDouble(int parameterIndex, double x) throws SQLException
	{
		preInvoke();
		try
		{
			ps.setDouble(parameterIndex, x);
		}
		catch (SQLException e)
		{
			handleException(e);
		}
	}
	public void setFloat(int parameterIndex, float x) throws SQLException
	{
		preInvoke();
		try
		{
			ps.setFloat(parameterIndex, x);
		}
		catch (SQLException e)
		{
			handleException(e);
		}
	}
	public void setInt(int parameterIndex, int x) throws SQLException
	{
		preInvoke();
		try
		{
			ps.setInt(parameterIndex, x);
		}
		catch (SQLException e)
		{
			handleException(e);
		}
	}
	public void setLong(int parameterIndex, long x) throws SQLException
	{
		preInvoke();
		try
		{
			ps.setLong(parameterIndex, x);
		}
		catch (SQLException e)
		{
			handleException(e);
		}
	}
	/**
	 * sqlType is one of the java.sql.Types codes and is forwarded unchanged.
	 */
	public void setNull(int parameterIndex, int sqlType) throws SQLException
	{
		preInvoke();
		try
		{
			ps.setNull(parameterIndex, sqlType);
		}
		catch (SQLException e)
		{
			handleException(e);
		}
	}
	public void setNull(int paramIndex, int sqlType, String typeName)
			throws SQLException
	{
		preInvoke();
		try
		{
			ps.setNull(paramIndex, sqlType, typeName);
		}
		catch (SQLException e)
		{
			handleException(e);
		}
	}
	public void setObject(int parameterIndex, Object x) throws SQLException
	{
		preInvoke();
		try
		{
			ps.setObject(parameterIndex, x);
		}
		catch (SQLException e)
		{
			handleException(e);
		}
	}
	public void setObject(int parameterIndex, Object x, int targetSqlType)
			throws SQLException
	{
		preInvoke();
		try
		{
			ps.setObject(parameterIndex, x, targetSqlType);
		}
		catch (SQLException e)
		{
			handleException(e);
		}
	}
	public void setObject(int parameterIndex, Object x, int targetSqlType,
			int scale) throws SQLException
	{
		preInvoke();
		try
		{
			ps.setObject(parameterIndex, x, targetSqlType, scale);
		}
		catch (SQLException e)
		{
			handleException(e);
		}
	}
	public void setRef(int parameterIndex, Ref x) throws SQLException
	{
		preInvoke();
		try
		{
			ps.setRef(parameterIndex, x);
		}
		catch (SQLException e)
		{
			handleException(e);
		}
	}
	public void setShort(int parameterIndex, short x) throws SQLException
	{
		preInvoke();
		try
		{
			ps.setShort(parameterIndex, x);
		}
		catch (SQLException e)
		{
			handleException(e);
		}
	}
	public void setString(int parameterIndex, String x) throws SQLException
	{
		preInvoke();
		try
		{
			ps.setString(parameterIndex, x);
		}
		catch (SQLException e)
		{
			handleException(e);
		}
	}
	public void setTime(int parameterIndex, Time x) throws SQLException
	{
		preInvoke();
		try
		{
			ps.setTime(parameterIndex, x);
		}
		catch (SQLException e)
		{
			handleException(e);
		}
	}
	public void setTime(int parameterIndex, Time x, Calendar cal)
			throws SQLException
	{
		preInvoke();
		try
		{
			ps.setTime(parameterIndex, x, cal);
		}
		catch (SQLException e)
		{
			handleException(e);
		}
	}
	public void setTimestamp(int parameterIndex, Timestamp x) throws SQLException
	{
		preInvoke();
		try
		{
			ps.setTimestamp(parameterIndex, x);
		}
		catch (SQLException e)
		{
			handleException(e);
		}
	}
	public void setTimestamp(int parameterIndex, Timestamp x, Calendar cal)
			throws SQLException
	{
		preInvoke();
		try
		{
			ps.setTimestamp(parameterIndex, x, cal);
		}
		catch (SQLException e)
		{
			handleException(e);
		}
	}
	/**
	 * Forwarded even though JDBC deprecates this setter; support depends entirely on the delegate.
	 */
	public void setUnicodeStream(int parameterIndex, InputStream x, int length)
			throws SQLException
	{
		preInvoke();
		try
		{
			ps.setUnicodeStream(parameterIndex, x, length);
		}
		catch (SQLException e)
		{
			handleException(e);
		}
	}

	// --------------------------------------------------------------------------------
	// Forward calls to statement
	// --------------------------------------------------------------------------------

	public void close() throws SQLException
	{
		// Bypasses both preInvoke and handleException, so closing still reaches the delegate
		// whatever the hook would check, and a close failure reaches the caller unchanged.
		ps.close();
	}
	public int[] executeBatch() throws SQLException
	{
		preInvoke();
		try
		{
			return ps.executeBatch();
		}
		catch (SQLException e)
		{
			handleException(e);
		}
		// Null when the error was swallowed, which differs from the empty array of a batch with no
		// commands.
		return null;
	}
	public int getMaxFieldSize() throws SQLException
	{
		preInvoke();
		try
		{
			return ps.getMaxFieldSize();
		}
		catch (SQLException e)
		{
			handleException(e);
		}
		return 0;
	}
	public void setMaxFieldSize(int max) throws SQLException
	{
		preInvoke();
		try
		{
			ps.setMaxFieldSize(max);
		}
		catch (SQLException e)
		{
			handleException(e);
		}
	}
	public int getMaxRows() throws SQLException
	{
		preInvoke();
		try
		{
			return ps.getMaxRows();
		}
		catch (SQLException e)
		{
			handleException(e);
		}
		return 0;
	}
	public void setMaxRows(int max) throws SQLException
	{
		preInvoke();
		try
		{
			ps.setMaxRows(max);
		}
		catch (SQLException e)
		{
			handleException(e);
		}
	}
	public void setEscapeProcessing(boolean enable) throws SQLException
	{
		preInvoke();
		try
		{
			ps.setEscapeProcessing(enable);
		}
		catch (SQLException e)
		{
			handleException(e);
		}
	}
	public int getQueryTimeout() throws SQLException
	{
		preInvoke();
		try
		{
			return ps.getQueryTimeout();
		}
		catch (SQLException e)
		{
			handleException(e);
		}
		return 0;
	}
	public void setQueryTimeout(int seconds) throws SQLException
	{
		preInvoke();
		try
		{
			ps.setQueryTimeout(seconds);
		}
		catch (SQLException e)
		{
			handleException(e);
		}
	}
	/**
	 * Goes through preInvoke like other calls, so if the hook throws, the cancel request never
	 * reaches the delegate.
	 */
	public void cancel() throws SQLException
	{
		preInvoke();
		try
		{
			ps.cancel();
		}
		catch (SQLException e)
		{
			handleException(e);
		}
	}
	public SQLWarning getWarnings() throws SQLException
	{
		preInvoke();
		try
		{
			return ps.getWarnings();
		}
		catch (SQLException e)
		{
			handleException(e);
		}
		return null;
	}
	public void clearWarnings() throws SQLException
	{
		preInvoke();
		try
		{
			ps.clearWarnings();
		}
		catch (SQLException e)
		{
			handleException(e);
		}
	}
	public void setCursorName(String name) throws SQLException
	{
		preInvoke();
		try
		{
			ps.setCursorName(name);
		}
		catch (SQLException e)
		{
			handleException(e);
		}
	}
	public ResultSet getResultSet() throws SQLException
	{
		preInvoke();
		try
		{
			return ps.getResultSet();
		}
		catch (SQLException e)
		{
			handleException(e);
		}
		return null;
	}
	public int getUpdateCount() throws SQLException
	{
		preInvoke();
		try
		{
			return ps.getUpdateCount();
		}
		catch (SQLException e)
		{
			handleException(e);
		}
		// Fallback of 0 when the handler swallows the error; JDBC itself reports -1 when there is
		// no update count, so 0 looks like a real count of zero rows.
		return 0;
	}
	public boolean getMoreResults() throws SQLException
	{
		preInvoke();
		try
		{
			return ps.getMoreResults();
		}
		catch (SQLException e)
		{
			handleException(e);
		}
		return false;
	}
	public void setFetchDirection(int direction) throws SQLException
	{
		preInvoke();
		try
		{
			ps.setFetchDirection(direction);
		}
		catch (SQLException e)
		{
			handleException(e);
		}
	}
	public int getFetchDirection() throws SQLException
	{
		preInvoke();
		try
		{
			return ps.getFetchDirection();
		}
		catch (SQLException e)
		{
			handleException(e);
		}
		// 0 matches none of the ResultSet fetch-direction constants, so callers can spot the
		// swallowed-error fallback here.
		return 0;
	}
	public void setFetchSize(int rows) throws SQLException
	{
		preInvoke();
		try
		{
			ps.setFetchSize(rows);
		}
		catch (SQLException e)
		{
			handleException(e);
		}
	}
	public int getFetchSize() throws SQLException
	{
		preInvoke();
		try
		{
			return ps.getFetchSize();
		}
		catch (SQLException e)
		{
			handleException(e);
		}
		return 0;
	}
	public int getResultSetConcurrency() throws SQLException
	{
		preInvoke();
		try
		{
			return ps.getResultSetConcurrency();
		}
		catch (SQLException e)
		{
			handleException(e);
		}
		// As with fetch direction, 0 is not one of the ResultSet concurrency or type constants.
		return 0;
	}
	public int getResultSetType() throws SQLException
	{
		preInvoke();
		try
		{
			return ps.getResultSetType();
		}
		catch (SQLException e)
		{
			handleException(e);
		}
		return 0;
	}
	public Connection getConnection() throws SQLException
	{
		preInvoke();
		try
		{
			return ps.getConnection();
		}
		catch (SQLException e)
		{
			handleException(e);
		}
		// Returns whatever connection the delegate reports; nothing here wraps it again.
		return null;
	}
	public void clearBatch() throws SQLException
	{
		preInvoke();
		try
		{
			ps.clearBatch();
		}
		catch (SQLException e)
		{
			handleException(e);
		}
	}
	/**
	 * The plain-SQL Statement methods from here on are forwarded as they are; JDBC has a
	 * PreparedStatement reject them, and the resulting SQLException flows through handleException.
	 */
	public void addBatch(String sql) throws SQLException
	{
		preInvoke();
		try
		{
			ps.addBatch(sql);
		}
		catch (SQLException e)
		{
			handleException(e);
		}
	}
	public boolean execute(String sql) throws SQLException
	{
		preInvoke();
		try
		{
			return ps.execute(sql);
		}
		catch (SQLException e)
		{
			handleException(e);
		}
		return false;
	}
	public ResultSet executeQuery(String sql) throws SQLException
	{
		preInvoke();
		try
		{
			return ps.executeQuery(sql);
		}
		catch (SQLException e)
		{
			handleException(e);
		}
		return null;
	}
	public int executeUpdate(String sql) throws SQLException
	{
		preInvoke();
		try
		{
			return ps.executeUpdate(sql);
		}
		catch (SQLException e)
		{
			handleException(e);
		}
		return 0;
	}

	public int getResultSetHoldability() throws SQLException
	{
		preInvoke();
		try
		{
			return ps.getResultSetHoldability();
		}
		catch (SQLException e)
		{
			handleException(e);
		}
		// 0 is not a ResultSet holdability constant, so this fallback cannot be confused with a
		// real setting.
		return 0;
	}
	public boolean execute(String sql, String[] columnNames) throws SQLException
	{
		preInvoke();
		try
		{
			return ps.execute(sql, columnNames);
		}
		catch (SQLException e)
		{
			handleException(e);
		}
		return false;
	}
	public boolean execute(String sql, int[] columnIndexes) throws SQLException
	{
		preInvoke();
		try
		{
			return ps.execute(sql, columnIndexes);
		}
		catch (SQLException e)
		{
			handleException(e);
		}
		return false;
	}
	public boolean execute(String sql, int autoGeneratedKeys)
			throws SQLException
	{
		preInvoke();
		try
		{
			return ps.execute(sql, autoGeneratedKeys);
		}
		catch (SQLException e)
		{
			handleException(e);
		}
		return false;
	}
	public int executeUpdate(String sql, String[] columnNames)
			throws SQLException
	{
		preInvoke();
		try
		{
			return ps.executeUpdate(sql, columnNames);
		}
		catch (SQLException e)
		{
			handleException(e);
		}
		return 0;
	}
	public int executeUpdate(String sql, int[] columnIndexes)
			throws SQLException
	{
		preInvoke();
		try
		{
			return ps.executeUpdate(sql, columnIndexes);
		}
		catch (SQLException e)
		{
			handleException(e);
		}
		return 0;
	}
	public int executeUpdate(String sql, int autoGeneratedKeys)
			throws SQLException
	{
		preInvoke();
		try
		{
			return ps.executeUpdate(sql, autoGeneratedKeys);
		}
		catch (SQLException e)
		{
			handleException(e);
		}
		return 0;
	}
	/**
	 * Null fallback when swallowed; otherwise the delegate's key result set, which is only filled
	 * when a generated-keys execute variant was used.
	 */
	public ResultSet getGeneratedKeys() throws SQLException
	{
		preInvoke();
		try
		{
			return ps.getGeneratedKeys();
		}
		catch (SQLException e)
		{
			handleException(e);
		}
		return null;
	}
	/**
	 * current is one of the Statement close-current or keep-current constants, passed through
	 * unchanged.
	 */
	public boolean getMoreResults(int current) throws SQLException
	{
		preInvoke();
		try
		{
			return ps.getMoreResults(current);
		}
		catch (SQLException e)
		{
			handleException(e);
		}
		return false;
	}

	/**
	 * The URL is forwarded untouched; no resolution or validation happens in the wrapper.
	 */
	public void setURL(int parameterIndex, URL x) throws SQLException
	{
		preInvoke();
		try
		{
			ps.setURL(parameterIndex, x);
		}
		catch (SQLException e)
		{
			handleException(e);
		}

	}

	public ParameterMetaData getParameterMetaData() throws SQLException
	{
		preInvoke();
		try
		{
			return ps.getParameterMetaData();
		}
		catch (SQLException e)
		{
			handleException(e);
		}
		// Null when swallowed; a subclass that rethrows never reaches this line.
		return null;
	}

}
