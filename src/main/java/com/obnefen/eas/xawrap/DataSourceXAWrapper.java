/*
 * Adapts a plain DataSource to the XADataSource interface. Each getXAConnection call builds a
 * fresh UserPassPool bound to one user and password and hands it to an XAConnectionWrap, which
 * draws physical connections from that pool. The pool opens connections on the wrapped source with
 * auto-commit off and reuses released ones. Bean properties such as databaseName go through
 * DataSourceProperty, which calls the source's own getter and setter by reflection when both exist
 * and otherwise keeps the value in the wrapper. The constructor builds these property objects
 * before any accessor can be used.
 */
package com.obnefen.eas.xawrap;

import java.io.PrintWriter;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;

import javax.sql.DataSource;
import javax.sql.XAConnection;
import javax.sql.XADataSource;

/**
 * wraps an arbitrary DataSource object, making it a valid XADataSource object.
 * Statements created from the wrapped connections are not wrapped; so
 * prepared statement and callable statement objects are physical objects, not
 * XA capable objects.
 * 
 */
public class DataSourceXAWrapper implements XADataSource {
	/**
	 * The wrapped source; physical connections, the log writer, login timeout and parent logger
	 * all come from it.
	 */
	private DataSource source;

	/**
	 * wraps a DataSource to be XA capable. Initializes a DataSourceXAWrapper
	 * for later getXAConnection() calls.
	 */
	public DataSourceXAWrapper(DataSource realSource) {
		source = realSource;
		// Must run here, since every property accessor and the no-argument getXAConnection
		// dereference the property fields.
		initProperties(source);
	}

	/**
	 * Stack of idle physical connections for one user and password; each instance belongs to the
	 * single XAConnectionWrap it was created for, so connections are not shared between XA
	 * connections.
	 */
	class UserPassPool implements PhysicalPool {
		String user;

		String password;

		UserPassPool(String user, String pass) {
			this.user = user;
			password = pass;
		}

		ArrayList pool = new ArrayList();

		/**
		 * Reuses the most recently released connection (last in, first out) and opens a new one
		 * only when none is idle; a new one gets auto-commit off so its work stays open until the
		 * XA commit or rollback, while a reused one is handed out as it was released.
		 */
		public synchronized Connection get() throws SQLException {
			Connection result;
			if (pool.size() == 0) {
				result = source.getConnection(user, password);
				result.setAutoCommit(false);
			} else {
				result = (Connection) pool.remove(pool.size() - 1);
			}

			return result;
		}

		/**
		 * Appends to the idle stack, so the next get on this pool returns this connection first.
		 */
		public synchronized void release(Connection conn) {
			pool.add(conn);
		}
	}

	public XAConnection getXAConnection() throws SQLException {
		// The user comes from roleName and the password from the password property; either call
		// throws SQLException "property not set" when the value is neither delegated to the source
		// nor set locally.
		PhysicalPool pool = new UserPassPool(getRoleName(), getPassword());
		return new XAConnectionWrap(pool);
	}

	public XAConnection getXAConnection(String user, String password)
			throws SQLException {
		PhysicalPool pool = new UserPassPool(user, password);
		return new XAConnectionWrap(pool);
	}

	public PrintWriter getLogWriter() throws SQLException {
		return source.getLogWriter();
	}

	public void setLogWriter(PrintWriter out) throws SQLException {
		source.setLogWriter(out);

	}

	public void setLoginTimeout(int seconds) throws SQLException {
		source.setLoginTimeout(seconds);
	}

	public int getLoginTimeout() throws SQLException {
		return source.getLoginTimeout();
	}

	public java.util.logging.Logger getParentLogger() throws java.sql.SQLFeatureNotSupportedException {
		return source.getParentLogger();
	}

	/**
	 * wraps a DataSource object property so it is an XADataSource property.
	 * Access is delegated to the DataSource object's getter and setter; if the
	 * DataSource has no such getter and setter, the value is kept locally.
	 */
	private static class DataSourceProperty {
		private DataSource source;
		private Method setterMethod, getterMethod;
		private String localValue;
		/**
		 * Shared reflection arguments: empty arrays for invoking and finding the no-argument
		 * getter, and, filled by the static block, a one-element parameter list that a setter must
		 * match exactly.
		 */
		static Object[] noObjectArg = {};
		static Class[] noClassArg = {};
		static Class stringClass;
		static Class[] stringClassArg;

		static {
			// stringClass is still null at this point, so String is always loaded by name here.
			Class tmp = stringClass;
			if (tmp == null) {
				try {
					tmp = Class.forName("java.lang.String");
				} catch (ClassNotFoundException ex) {
					throw new NoClassDefFoundError(ex.getMessage());
				}
				stringClass = tmp;
			}
			Class[] tmp2 = { tmp };
			stringClassArg = tmp2;
		}

		/**
		 * With delegation active, returns whatever the source's getter returns; an SQLException
		 * thrown inside the getter is rethrown as is, any other thrown exception is wrapped in a
		 * new SQLException, and a reflective failure falls back to the local value, which must
		 * have been set or "property not set" is thrown.
		 */
		String get() throws SQLException {
			if (getterMethod != null) {
				try {
					return (String) getterMethod.invoke(source,
							noObjectArg);
				} catch (InvocationTargetException ex) {
					Throwable realEx = ex.getTargetException();
					if (realEx instanceof SQLException)
						throw (SQLException) realEx;
					throw new SQLException(realEx.getMessage());
				} catch (Exception ex) {
					// allow fall to local value
				}
			}
			if (localValue == null)
				throw new SQLException("property not set");
			return localValue;
		}

		/**
		 * Uses the same exception mapping as get; only a reflective failure, or having no setter,
		 * stores the value locally.
		 */
		void set(String value) throws SQLException {
			if (setterMethod != null) {
				try {
					setterMethod.invoke(source,
							new String[] { value });
					return;
				} catch (InvocationTargetException ex) {
					Throwable realEx = ex.getTargetException();
					if (realEx instanceof SQLException)
						throw (SQLException) realEx;
					throw new SQLException(realEx.getMessage());
				} catch (Exception ex) {
					// fall through to store local value
				}
			}
			localValue = value;
		}

		/**
		 * Derives accessor names by upper-casing the first letter: "databaseName" gives
		 * getDatabaseName() and setDatabaseName(String). A setter taking any type other than
		 * String is not matched, so that property is kept locally.
		 */
		DataSourceProperty(DataSource source, String property) {
			Class clz = source.getClass();
			String Property = new StringBuffer().append(
					property.substring(0, 1).toUpperCase()).append(
					property.substring(1)).toString();
			getterMethod = findMethod(clz, new StringBuffer().append("get").append(Property).toString(), noClassArg);
			setterMethod = findMethod(clz, new StringBuffer().append("set").append(Property).toString(), stringClassArg);
			// Lets non-public accessors found through getDeclaredMethod be invoked.
			if (getterMethod != null)
				getterMethod.setAccessible(true);
			if (setterMethod != null)
				setterMethod.setAccessible(true);
			this.source = source;
			// only delegate when both getter and setter exist
			if (getterMethod == null)
				setterMethod = null;
			if (setterMethod == null)
				getterMethod = null;
		}

		/**
		 * Walks from the concrete class up through its superclasses and returns the first declared
		 * method with exactly this name and parameter list, or null once the chain ends without
		 * one.
		 */
		private Method findMethod(Class clz, String methodName, Class[] args) {
			while (clz != null) {
				try {
					Method m = clz.getDeclaredMethod(methodName, args);
					if (m != null)
						return m;
				} catch (Exception ex) {
				}
				clz = clz.getSuperclass();
			}
			return null;
		}
	}

	private void initProperties(DataSource source) {
		databaseName = new DataSourceProperty(source, "databaseName");
		description = new DataSourceProperty(source, "description");
		networkProtocol = new DataSourceProperty(source, "networkProtocol");
		password = new DataSourceProperty(source, "password");
		portNumber = new DataSourceProperty(source, "portNumber");
		roleName = new DataSourceProperty(source, "roleName");
		serverName = new DataSourceProperty(source, "serverName");
	}

	DataSourceProperty databaseName;

	DataSourceProperty description;

	// user is in roleName

	DataSourceProperty networkProtocol;

	DataSourceProperty password;

	DataSourceProperty portNumber;

	/**
	 * Also supplies the user name for the no-argument getXAConnection.
	 */
	DataSourceProperty roleName;

	DataSourceProperty serverName;

	public String getDatabaseName() throws SQLException {
		return databaseName.get();
	}

	public void setDatabaseName(String name) throws SQLException {
		databaseName.set(name);
	}

	public String getDescription() throws SQLException {
		return description.get();
	}

	public void setDescription(String name) throws SQLException {
		description.set(name);
	}

	public String getPassword() throws SQLException {
		return password.get();
	}

	public void setPassword(String name) throws SQLException {
		password.set(name);
	}

	public String getNetworkProtocol() throws SQLException {
		return networkProtocol.get();
	}

	public void setNetworkProtocol(String name) throws SQLException {
		networkProtocol.set(name);
	}

	public String getPortNumber() throws SQLException {
		return portNumber.get();
	}

	public void setPortNumber(String name) throws SQLException {
		portNumber.set(name);
	}

	public String getRoleName() throws SQLException {
		return roleName.get();
	}

	public void setRoleName(String name) throws SQLException {
		roleName.set(name);
	}

	public String getServerName() throws SQLException {
		return serverName.get();
	}

	public void setServerName(String name) throws SQLException {
		serverName.set(name);
	}
}
