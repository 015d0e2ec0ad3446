/*
 * Builds the DDL for the layout's table and runs parameterized JDBC statements for the table view.
 * Each execute method takes a connection from getConnection, binds parameters through prepare and
 * setParameters, reads rows through row and convert, and closes the result set, statement and
 * connection in nested finally blocks, so none of them outlives the call. The data source is
 * looked up once by JNDI and then cached. On the writing side sqlType and serialize mirror convert
 * on the reading side: a value of an unmapped class goes out as serialized bytes and comes back
 * deserialized to the field's type.
 */
package com.obnefen.eas.cmp.tablehandler;

import com.obnefen.eas.api.cmp.BatchResultHandler;
import com.obnefen.eas.api.cmp.BatchUpdateManager;
import com.obnefen.eas.api.cmp.ResultConverter;
import com.obnefen.eas.api.cmp.TableField;
import com.obnefen.eas.api.cmp.TableKey;
import com.obnefen.eas.api.cmp.TableManager;
import com.obnefen.eas.api.cmp.TableView;
import com.obnefen.eas.api.cmp.impl.DefaultTableLayout;
import com.obnefen.util.AggregateException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectOutputStream;
import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.sql.DataSource;

import org.apache.log4j.Category;

/**
 * The table manager of a CMP table: the table layout the model holds, and the JDBC work on its
 * data source that the prepared calls of its DefaultTableView hand on. Statements take their
 * values as parameters; the int[] arguments are indices of the layout's fields (their Java types
 * give the conversions), except where DefaultTableView passes Class[] types. Column types come
 * from the field's SQL type or else from the data source's CMP type map; values of classes the
 * database has no type for are stored serialized.
 */
public class SQLTableHandler extends DefaultTableLayout implements TableManager
{
	private static final Category log = Category.getInstance(SQLTableHandler.class);

	protected boolean verifyEnabled = true;
	/**
	 * Transient, so a deserialized handler starts with null here and getTableView builds a fresh
	 * DefaultTableView on its next call.
	 */
	protected transient TableView tableView;
	/**
	 * Transient like tableView, so getDataSource repeats the JNDI lookup after deserialization.
	 */
	protected transient DataSource dataSource;

	public TableView getTableView()
	{
		if (tableView == null)
			tableView = new DefaultTableView(this);
		return tableView;
	}

	DataSource getDataSource() throws SQLException
	{
		// Only a successful lookup is cached; after a failure the lookup is tried again on the
		// next call.
		if (dataSource == null) {
			try {
				dataSource = (DataSource) new InitialContext().lookup(getDataSourceJndiName());
			} catch (NamingException e) {
				// The NamingException is wrapped so callers deal with SQLException only, and
				// initCause keeps the original exception as the cause.
				SQLException ex = new SQLException("Cannot look up data source " + getDataSourceJndiName() + ": " + e.getMessage());
				ex.initCause(e);
				throw ex;
			}
		}
		return dataSource;
	}

	Connection getConnection() throws SQLException
	{
		// With a principal set, the connection is opened with it and the stored password;
		// otherwise the data source's default credentials apply.
		if (getDataSourcePrincipal() != null)
			return getDataSource().getConnection(getDataSourcePrincipal(), getDataSourcePassword());
		return getDataSource().getConnection();
	}

	/**
	 * The CMP type map of the data source (java class name or function template to SQL).
	 */
	public Map getCMPTypeMap()
	{
		try {
			DataSource ds = getDataSource();
			// DataSource itself has no such method, so it is found by reflection; a data source
			// class without it throws NoSuchMethodException, which is caught below.
			Method m = ds.getClass().getMethod("getCMPTypeMap", new Class[0]);
			return (Map) m.invoke(ds, new Object[0]);
		} catch (Exception ex) {
			// Any failure, whether a failed lookup, a missing method or a throwing call, is logged
			// and yields null, which columnType treats as having no map.
			log.error("Getting CMP type map from data source " + getDataSourceJndiName(), ex);
		}
		return null;
	}

	String columnType(TableField field, Map typeMap)
	{
		if (field.getSQLType() != null)
			return field.getSQLType();
		// Primitive types are boxed first so the key is a wrapper class name: an int field looks
		// up "java.lang.Integer".
		String type = typeMap == null ? null : (String) typeMap.get(wrapper(field.getJavaType()).getName());
		// A class the map does not name falls back to the java.io.Serializable entry, which
		// matches setParameters storing such values as serialized bytes.
		if (type == null && typeMap != null)
			type = (String) typeMap.get("java.io.Serializable");
		return type;
	}

	public void createTable() throws SQLException, AggregateException
	{
		Map typeMap = getCMPTypeMap();
		TableField[] fields = getFields();
		// Builds for example CREATE TABLE <name> (<col1> <type1>, <col2> <type2>, PRIMARY KEY
		// (<col1>)) from the mangled field names and columnType.
		StringBuffer cmd = new StringBuffer("CREATE TABLE ").append(getName()).append(" (");
		for (int i = 0; i < fields.length; i++) {
			if (i > 0)
				cmd.append(", ");
			cmd.append(fields[i].getMangledName()).append(' ').append(columnType(fields[i], typeMap));
		}
		TableKey pk = getPrimaryKey();
		// The PRIMARY KEY clause is left out when there is no key or the key has no fields.
		if (pk != null && pk.getFieldIndices().length > 0) {
			cmd.append(", PRIMARY KEY (");
			int[] keyFields = pk.getFieldIndices();
			for (int i = 0; i < keyFields.length; i++) {
				if (i > 0)
					cmd.append(", ");
				// Key entries are indices into fields, so a key over indices {1, 0} lists the
				// second column before the first.
				cmd.append(fields[keyFields[i]].getMangledName());
			}
			cmd.append(')');
		}
		cmd.append(')');
		execute(cmd.toString());
	}

	public void dropTable() throws SQLException, AggregateException
	{
		execute("DROP TABLE " + getName());
	}

	void execute(String cmd) throws SQLException
	{
		// The command is logged before it runs, so a failing command still shows up in the debug
		// log.
		if (log.isDebugEnabled())
			log.debug(cmd);
		Connection con = getConnection();
		try {
			Statement stmt = con.createStatement();
			stmt.executeUpdate(cmd);
			stmt.close();
		} finally {
			// The connection is closed even when createStatement or executeUpdate throws.
			con.close();
		}
	}

	public void setVerifyEnabled(boolean enabled)
	{
		verifyEnabled = enabled;
	}

	public boolean isVerifyEnabled()
	{
		return verifyEnabled;
	}

	Class[] fieldTypes(int[] fieldIndices)
	{
		// A null index array gives null types, which setParameters and row treat as unknown at
		// every position.
		if (fieldIndices == null)
			return null;
		TableField[] fields = getFields();
		Class[] types = new Class[fieldIndices.length];
		for (int i = 0; i < types.length; i++)
			types[i] = fields[fieldIndices[i]].getJavaType();
		return types;
	}

	PreparedStatement prepare(Connection con, String sql, Class[] types, Object[] params) throws SQLException
	{
		if (log.isDebugEnabled())
			log.debug(sql);
		PreparedStatement stmt = con.prepareStatement(sql);
		// Parameters are bound before the statement is returned; the caller owns the statement and
		// must close it.
		setParameters(stmt, types, params);
		return stmt;
	}

	void setParameters(PreparedStatement stmt, Class[] types, Object[] params) throws SQLException
	{
		// JDBC numbers parameters from 1, hence i + 1, and a null params array binds nothing.
		for (int i = 0; params != null && i < params.length; i++) {
			Object value = params[i];
			// A null value still needs an SQL type; when types is missing or shorter than params,
			// sqlType gets null and Types.NULL is used. A Character is bound as a one-character
			// string. A plain java.util.Date becomes a Timestamp, while its java.sql subclasses go
			// through setObject like strings, numbers, booleans and byte arrays. Any other value
			// is serialized to bytes.
			if (value == null)
				stmt.setNull(i + 1, sqlType(types != null && i < types.length ? types[i] : null));
			else if (value instanceof Character)
				stmt.setString(i + 1, value.toString());
			else if (value instanceof java.util.Date && !(value instanceof Timestamp || value instanceof java.sql.Date || value instanceof java.sql.Time))
				stmt.setTimestamp(i + 1, new Timestamp(((java.util.Date) value).getTime()));
			else if (value instanceof String || value instanceof Number || value instanceof Boolean || value instanceof byte[]
					|| value instanceof java.util.Date)
				stmt.setObject(i + 1, value);
			else
				stmt.setBytes(i + 1, serialize(value));
		}
	}

	private static int sqlType(Class type)
	{
		// Primitives are boxed first so that int and Integer map alike; a null type gives
		// Types.NULL.
		type = wrapper(type);
		if (type == null) return Types.NULL;
		if (type == Integer.class) return Types.INTEGER;
		if (type == Long.class) return Types.BIGINT;
		if (type == Short.class) return Types.SMALLINT;
		if (type == Byte.class) return Types.TINYINT;
		if (type == Double.class) return Types.DOUBLE;
		if (type == Float.class) return Types.REAL;
		if (type == Boolean.class) return Types.BIT;
		if (type == BigDecimal.class || type == BigInteger.class) return Types.DECIMAL;
		if (type == String.class || type == Character.class) return Types.VARCHAR;
		if (type == java.sql.Date.class) return Types.DATE;
		if (type == java.sql.Time.class) return Types.TIME;
		// Every other Date subclass, Timestamp included, maps to TIMESTAMP, which matches
		// setParameters binding plain Dates as Timestamps.
		if (java.util.Date.class.isAssignableFrom(type)) return Types.TIMESTAMP;
		// Unlisted classes map to VARBINARY, the same kind of column as the serialized bytes that
		// setParameters sends for them.
		return Types.VARBINARY;
	}

	static byte[] serialize(Object value) throws SQLException
	{
		try {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			// A failure such as NotSerializableException surfaces as an SQLException that carries
			// the cause. value is not null here, because setParameters binds nulls with setNull.
			ObjectOutputStream out = new ObjectOutputStream(bytes);
			out.writeObject(value);
			out.close();
			return bytes.toByteArray();
		} catch (Exception e) {
			SQLException ex = new SQLException("Cannot serialize " + value.getClass().getName());
			ex.initCause(e);
			throw ex;
		}
	}

	static Class wrapper(Class type)
	{
		// Reference types and null pass through unchanged.
		if (type == null || !type.isPrimitive())
			return type;
		if (type == Integer.TYPE) return Integer.class;
		if (type == Long.TYPE) return Long.class;
		if (type == Short.TYPE) return Short.class;
		if (type == Byte.TYPE) return Byte.class;
		if (type == Double.TYPE) return Double.class;
		if (type == Float.TYPE) return Float.class;
		if (type == Boolean.TYPE) return Boolean.class;
		// Any primitive not tested above, char among them, maps to Character.
		return Character.class;
	}

	/**
	 * A column value as the given Java type.
	 */
	static Object convert(Object value, Class type) throws SQLException
	{
		type = wrapper(type);
		// Returns early for a null value, an unknown type, or a value already of the type. Dates
		// are excluded from that check so that they are rebuilt as the requested Date class below.
		if (value == null || type == null || type.isInstance(value) && !(value instanceof java.util.Date))
			return value;
		// The Number accessors narrow or widen the value: a BigDecimal 12.7 read for an Integer
		// field gives 12, and read for a Boolean field gives true, because 12 != 0.
		if (value instanceof Number) {
			Number n = (Number) value;
			if (type == Integer.class) return new Integer(n.intValue());
			if (type == Long.class) return new Long(n.longValue());
			if (type == Short.class) return new Short(n.shortValue());
			if (type == Byte.class) return new Byte(n.byteValue());
			if (type == Double.class) return new Double(n.doubleValue());
			if (type == Float.class) return new Float(n.floatValue());
			if (type == BigDecimal.class) return new BigDecimal(n.toString());
			// The value goes through BigDecimal, so a fraction is truncated: 12.7 gives 12.
			if (type == BigInteger.class) return new BigDecimal(n.toString()).toBigInteger();
			if (type == Boolean.class) return Boolean.valueOf(n.intValue() != 0);
		}
		// A Character field takes the first character of the string: "abc" gives 'a', and an empty
		// string gives null.
		if (type == Character.class && value instanceof String)
			return ((String) value).length() == 0 ? null : new Character(((String) value).charAt(0));
		// Dates are rebuilt from their millisecond time, so a Timestamp read for a java.sql.Date
		// field becomes a java.sql.Date with the same time.
		if (value instanceof java.util.Date) {
			long time = ((java.util.Date) value).getTime();
			if (type == java.util.Date.class) return new java.util.Date(time);
			if (type == java.sql.Date.class) return new java.sql.Date(time);
			if (type == Timestamp.class) return value instanceof Timestamp ? value : new Timestamp(time);
			if (type == java.sql.Time.class) return new java.sql.Time(time);
		}
		// Bytes read for any type other than byte[] are taken as a serialized object and read with
		// the thread's context class loader; a failure becomes an SQLException.
		if (value instanceof byte[] && type != byte[].class) {
			try {
				return new TMObjectInputStream(new ByteArrayInputStream((byte[]) value),
						Thread.currentThread().getContextClassLoader()).readObject();
			} catch (Exception e) {
				SQLException ex = new SQLException("Cannot deserialize a " + type.getName());
				ex.initCause(e);
				throw ex;
			}
		}
		// A pairing not handled above is returned unchanged, so the result need not be of the
		// requested type.
		return value;
	}

	static Object[] row(ResultSet rs, Class[] types) throws SQLException
	{
		// Every column of the result is read; when types is shorter than the column count, the
		// remaining columns are left unconverted.
		int n = rs.getMetaData().getColumnCount();
		Object[] row = new Object[n];
		for (int i = 0; i < n; i++)
			row[i] = convert(rs.getObject(i + 1), types != null && i < types.length ? types[i] : null);
		return row;
	}

	/**
	 * The rows are read before the connection goes back to the pool. inputFieldSQLTypes holds the
	 * indices of the result fields (QueryPreparedCall passes them there); resultTypes, when given,
	 * are the types of the result columns.
	 */
	public Iterator executeQuery(String sql, Class[] inputFieldTypes, int[] inputFieldSQLTypes, Object[] inputParams,
			ResultConverter converter, Class[] resultTypes) throws SQLException
	{
		// Explicit result types win; otherwise the types come from the result field indices.
		Class[] types = resultTypes != null ? resultTypes : fieldTypes(inputFieldSQLTypes);
		List result = new ArrayList();
		Connection con = getConnection();
		try {
			PreparedStatement stmt = prepare(con, sql, inputFieldTypes, inputParams);
			try {
				ResultSet rs = stmt.executeQuery();
				try {
					while (rs.next()) {
						Object[] row = row(rs, types);
						// With a converter each row is replaced by its converted result; without
						// one the Object[] row itself is stored.
						result.add(converter != null ? converter.convertResult(row) : row);
					}
				} finally {
					rs.close();
				}
			} finally {
				stmt.close();
			}
		} finally {
			con.close();
		}
		return result.iterator();
	}

	public Object[] executeUniqueQuery(String sql, int[] inputSQLFieldTypes, int[] outputSQLFieldTypes, Object[] inputParams)
			throws SQLException
	{
		Connection con = getConnection();
		try {
			PreparedStatement stmt = prepare(con, sql, fieldTypes(inputSQLFieldTypes), inputParams);
			try {
				ResultSet rs = stmt.executeQuery();
				try {
					// Only the first row is read: an empty result gives null, and any further rows
					// are ignored.
					return rs.next() ? row(rs, fieldTypes(outputSQLFieldTypes)) : null;
				} finally {
					rs.close();
				}
			} finally {
				stmt.close();
			}
		} finally {
			con.close();
		}
	}

	public int executeUpdate(String sql, int[] inputSQLFieldTypes, Object[] inputParams) throws SQLException
	{
		Connection con = getConnection();
		try {
			PreparedStatement stmt = prepare(con, sql, fieldTypes(inputSQLFieldTypes), inputParams);
			try {
				return stmt.executeUpdate();
			} finally {
				stmt.close();
			}
		} finally {
			con.close();
		}
	}

	/**
	 * The first column of the first row a query gives (an Integer for numbers), or the update count
	 * of any other statement.
	 */
	public Object executeRawQuery(String sql, int[] inputSQLFieldTypes, Object[] inputParams) throws SQLException
	{
		Connection con = getConnection();
		try {
			PreparedStatement stmt = prepare(con, sql, fieldTypes(inputSQLFieldTypes), inputParams);
			Object result = null;
			try {
				if (stmt.execute()) {
					ResultSet rs = stmt.getResultSet();
					try {
						if (rs.next())
							result = rs.getObject(1);
					} finally {
						rs.close();
					}
				} else
					result = new Integer(stmt.getUpdateCount());
			} finally {
				stmt.close();
			}
			// Other number types are narrowed with intValue: a Long 5 becomes Integer 5, and a
			// BigDecimal 3.9 becomes 3.
			if (result instanceof Number && !(result instanceof Integer))
				result = new Integer(((Number) result).intValue());
			return result;
		} finally {
			con.close();
		}
	}

	/**
	 * Without a batch update manager the statement runs at once.
	 */
	public void executeBatchedUpdate(BatchUpdateManager updateManager, String sql, int[] inputSQLFieldTypes,
			Object[] inputParams, BatchResultHandler resultHandler) throws SQLException
	{
		if (updateManager == null) {
			int count = executeUpdate(sql, inputSQLFieldTypes, inputParams);
			// The handler, if there is one, receives the update count at once.
			if (resultHandler != null)
				resultHandler.handleResult(count);
			return;
		}
		// The manager supplies the statement for this SQL and data source; the result handler is
		// passed along with it.
		PreparedStatement stmt = updateManager.getBatchStatement(sql, getDataSource(), getDataSourcePrincipal(),
				getDataSourcePassword(), resultHandler);
		setParameters(stmt, fieldTypes(inputSQLFieldTypes), inputParams);
		// The parameters are only added to the batch here; this method neither executes nor closes
		// the statement.
		stmt.addBatch();
	}
}
