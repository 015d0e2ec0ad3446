/*
 * Collects batched SQL updates per data source and credentials, then runs and closes them
 * together. getBatchStatement finds or creates a ConnectionProvider for the (DataSource, user,
 * password) triple. That provider lazily opens one connection and keeps one BatchStatementManager
 * per distinct command text. Each request appends a BatchResultHandler and returns the shared
 * PreparedStatement. executeAndClose walks the providers; each runs executeBatch on its
 * statements, passes the update counts back to the handlers by position, then closes the
 * statements and the connection.
 */
package com.obnefen.eas.cmp.tablehandler;

import com.obnefen.eas.api.cmp.BatchResultHandler;
import com.obnefen.eas.api.cmp.BatchUpdateManager;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.sql.DataSource;

import org.apache.log4j.Category;

public class DefaultBatchUpdateManager implements BatchUpdateManager {

	/**
	 * Maps each ConnectionProvider to itself, so a freshly built lookup key finds the stored
	 * instance that owns the open connection.
	 */
	private Map connections = new HashMap();

	static class ConnectionProvider {
		DataSource ds;
		String user;
		String pass;

		public ConnectionProvider(final DataSource dataSource,
				final String userName, final String password) {
			ds = dataSource;
			user = userName;
			pass = password;
		}

		@Override
		public boolean equals(final Object other) {
			if (other instanceof ConnectionProvider) {
				ConnectionProvider o = (ConnectionProvider) other;
				// The datasource must be the same instance; user and password must be equal
				if (o.ds == ds && eq(user, o.user) && eq(pass, o.pass))
					return true;
				else
					return false;
			} else {
				return false;
			}
		}

		@Override
		public int hashCode() {
			// Agrees with equals: the same DataSource instance with equal strings gives the same
			// sum, and a null user or password adds 0.
			return ds.hashCode() + (user == null ? 0 : user.hashCode())
					+ (pass == null ? 0 : pass.hashCode());
		}

		static boolean eq(final String s1, final String s2) {
			return (s1 == null ? s1 == s2 : s1.equals(s2));
		}

		static class BatchStatementManager {

			final String command;

			final PreparedStatement stmt;

			/**
			 * Handlers in registration order; position i receives the i-th update count from
			 * executeBatch.
			 */
			List handlers = new ArrayList();

			public BatchStatementManager(final String commandText,
					final PreparedStatement statement) {
				this.command = commandText;
				this.stmt = statement;
			}

			public PreparedStatement addStatementHandler(
					final BatchResultHandler handler) {
				handlers.add(handler);

				return stmt;
			}

			public void executeAndClose() throws SQLException {
				int[] results;
				try {
					results = stmt.executeBatch();
				} finally {
					// The statement is closed whether executeBatch succeeds or throws, so a failed
					// batch does not leave it open.
					close();
				}

				// Handlers are notified only when the counts match them one to one, for example 3
				// handlers need 3 counts; otherwise none is called and an error is logged.
				if (results.length == handlers.size()) {
					for (int i = 0; i < results.length; i++) {
						BatchResultHandler handler = (BatchResultHandler) handlers
								.get(i);
						handler.handleResult(results[i]);
					}
				} else
					log.error("mismatch in sql batch handler");
			}

			public void close() {
				try {
					stmt.close();
				} catch (final SQLException e) {
					log.warn("unable to close batch statement", e);
				}
			}
		}

		/**
		 * Keyed by command text, so two requests for the same SQL on this provider share one
		 * PreparedStatement and its batch.
		 */
		Map statements = new HashMap();

		private Connection conn;

		private static final Category log = Category
				.getInstance(DefaultBatchUpdateManager.class);

		public PreparedStatement prepareStatement(final String command,
				final BatchResultHandler handler) throws SQLException {
			BatchStatementManager bsMgr = (BatchStatementManager) statements
					.get(command);
			if (bsMgr == null) {
				Connection conn = getConnection();
				PreparedStatement stmt = conn.prepareStatement(command);
				bsMgr = new BatchStatementManager(command, stmt);
				statements.put(command, bsMgr);
			}

			return bsMgr.addStatementHandler(handler);
		}

		private Connection getConnection() throws SQLException {
			if (conn == null) {
				// A null user selects the credential-less getConnection, and the password is then
				// ignored.
				if (user == null)
					conn = ds.getConnection();
				else
					conn = ds.getConnection(user, pass);
			}
			return conn;
		}

		public void executeAndClose() throws SQLException {
			// A null conn means no statement was ever prepared here, so there is nothing to run.
			if (conn != null) {
				Iterator it = statements.values().iterator();
				try {
					while (it.hasNext()) {
						BatchStatementManager bsMgr = (BatchStatementManager) it
								.next();
						bsMgr.executeAndClose();
					}
				} finally {
					// Close the statements not yet executed if one of them failed
					while (it.hasNext()) {
						BatchStatementManager bsMgr = (BatchStatementManager) it
								.next();
						bsMgr.close();
					}
					close();
				}
			}
		}

		public void close() {
			if (conn != null) {
				try {
					conn.close();
				} catch (final SQLException e) {
					log.error("unable to close connection", e);
				}
				conn = null;
			}
		}
	}

	public PreparedStatement getBatchStatement(final String command,
			final DataSource ds, final String userName, final String password,
			final BatchResultHandler handler) throws SQLException {
		ConnectionProvider cp = new ConnectionProvider(ds, userName, password);
		ConnectionProvider ccp = (ConnectionProvider) connections.get(cp);
		if (ccp == null) {
			connections.put(cp, cp);
			ccp = cp;
		}

		PreparedStatement stmt = ccp.prepareStatement(command, handler);

		return stmt;
	}

	public void executeAndClose() throws SQLException {
		Iterator it = connections.values().iterator();
		try {
			while (it.hasNext()) {
				ConnectionProvider cp = (ConnectionProvider) it.next();
				cp.executeAndClose();
			}
		} finally {
			// If one provider threw, the providers the iterator has not reached yet are only
			// closed, not executed.
			while (it.hasNext()) {
				ConnectionProvider cp = (ConnectionProvider) it.next();
				cp.close();
			}
		}
	}
}
