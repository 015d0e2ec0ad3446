package com.obnefen.eas.xawrap;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import javax.sql.ConnectionEvent;
import javax.sql.ConnectionEventListener;
import javax.sql.XAConnection;
import javax.transaction.xa.XAException;
import javax.transaction.xa.XAResource;
import javax.transaction.xa.Xid;

import org.apache.log4j.Category;

/**
 * wraps a JDBC Connection in an XAConnection. The XAConnectionWrap maintains a
 * registry between the Xid's and the underlying Connection objects it uses to
 * service them. On commit or rollback the Connection corresponding to the Xid
 * is committed or rolled back and released to the pool.
 * 
 */
class XAConnectionWrap implements XAConnection, XAResource {
	static Category log;

	/**
	 * Set between start and end; null otherwise.
	 */
	Xid currentXid = null;

	/**
	 * Handler from the latest getConnection. start enlists its physical connection, so
	 * getConnection must come before start.
	 */
	ConnectionHandler currentHandler = null;

	/**
	 * maintains a registry in order to detect when already-committed or
	 * rolled-back Xids are presented for rollback or commit.
	 */
	Map xidToConn = Collections.synchronizedMap(new HashMap());

	private PhysicalPool pool;

	private ArrayList listeners = new ArrayList();

	private int timeout;

	XAConnectionWrap(PhysicalPool pool) {
		if (log.isDebugEnabled() && log.isDebugEnabled())
			log.debug("new XAConnectionWrap " + idx);
		this.pool = pool;
	}

	/**
	 * handles calls on the logical Connection proxy, delegating to the physical
	 * connection. Tracks whether the logical connection has been closed and
	 * refuses explicit commit and rollback while the connection is transaction
	 * managed.
	 */
	class ConnectionHandler implements InvocationHandler {
		Connection physical;

		boolean isClosed;

		Xid xid;

		private boolean isTransactionManaged() {
			if (xid != null)
				return true;
			return false;
		}

		void setXid(Xid xid) {
			this.xid = xid;
		}

		ConnectionHandler(Connection physical) {
			this.physical = physical;
			isClosed = false;
		}

		public Object invoke(Object proxy, Method method, Object[] args)
				throws Throwable {
			String meth = method.getName();
			if (log.isDebugEnabled() && log.isDebugEnabled())
				log.debug("ConnectionHandler." + meth + " " + idx);
			// Answered from the logical state, because the physical connection stays open for
			// reuse.
			if (meth.equals("isClosed"))
				return new Boolean(isClosed);
			// Two proxies over the same physical connection compare equal. Other equals calls, and
			// hashCode and toString, go to the physical connection.
			if (meth.equals("equals") && args.length == 1
					&& args[0] instanceof Proxy) {
				InvocationHandler ih = Proxy.getInvocationHandler(args[0]);
				if (ih instanceof ConnectionHandler) {
					return new Boolean(physical
							.equals(((ConnectionHandler) ih).physical));
				}
			}
			// a transaction managed connection is released on commit or rollback
			if (meth.equals("close")) {
				// close is never forwarded to the physical connection.
				if (!isTransactionManaged())
					pool.release(physical);
				isClosed = true;
				triggerCloseEvent();
				return null;
			}
			try {
				if (isTransactionManaged()) {
					if (meth.equals("commit"))
						throw new SQLException(
								"explicit call to commit on a transaction managed connection is not allowed");
					if (meth.equals("rollback"))
						throw new SQLException(
								"explicit call to rollback on a transaction managed connection is not allowed");
				}
				try {
					return method.invoke(physical, args);
				} catch (InvocationTargetException ex) {
					// Unwraps so callers see the driver's own exception. Every SQLException,
					// including the refusals above, fires an error event before being rethrown.
					throw ex.getTargetException();
				}
			} catch (SQLException ex) {
				triggerErrorEvent(ex);
				throw ex;
			}
		}
	}

	/**
	 * closes the physical Connection associated with the current Xid, if any.
	 */
	public synchronized void close() throws SQLException {
		if (log.isDebugEnabled() && log.isDebugEnabled())
			log.debug("close " + idx);
		Xid currXid = currentXid;
		if (currXid != null) {
			Connection c = (Connection) xidToConn.get(currXid);
			// This does not delegate close to handler
			c.close();
		}
	}

	/**
	 * Listeners are copied under the lock and called outside it, so a listener can add or remove
	 * itself during the callback.
	 */
	void triggerCloseEvent() {
		if (log.isDebugEnabled() && log.isDebugEnabled())
			log.debug("triggerClose " + idx);
		ConnectionEvent ev = new ConnectionEvent(this);
		ConnectionEventListener[] curr;
		synchronized (listeners) {
			curr = new ConnectionEventListener[listeners.size()];
			listeners.toArray(curr);
		}
		for (int i = 0; i < curr.length; i++) {
			curr[i].connectionClosed(ev);
		}
	}

	void triggerErrorEvent(SQLException ex) {
		if (log.isDebugEnabled() && log.isDebugEnabled())
			log.debug("triggerError " + idx);
		ConnectionEvent ev = new ConnectionEvent(this, ex);
		ConnectionEventListener curr[];
		synchronized (listeners) {
			curr = new ConnectionEventListener[listeners.size()];
			listeners.toArray(curr);
		}
		for (int i = 0; i < curr.length; i++) {
			curr[i].connectionErrorOccurred(ev);
		}
	}

	public void addConnectionEventListener(ConnectionEventListener listener) {
		synchronized (listeners) {
			listeners.add(listener);
		}
	}

	public void removeConnectionEventListener(ConnectionEventListener listener) {
		synchronized (listeners) {
			listeners.remove(listener);
		}
	}

	/**
	 * Statements are not pooled here, so no statement events are ever sent.
	 */
	public void addStatementEventListener(javax.sql.StatementEventListener listener) {
	}

	public void removeStatementEventListener(javax.sql.StatementEventListener listener) {
	}

	public XAResource getXAResource() throws SQLException {
		return this;
	}

	/**
	 * Only one Xid may be active at a time; a second start before end fails with XAER_PROTO. flags
	 * are ignored.
	 */
	public void start(Xid xid, int flags) throws XAException {
		if (log.isDebugEnabled() && log.isDebugEnabled())
			log.debug("start " + idx);
		if (currentXid != null)
			throw new XAException(XAException.XAER_PROTO);
		currentXid = xid;
		if (currentHandler != null && !currentHandler.isClosed
				&& currentHandler.xid == null) {
			currentHandler.setXid(xid);
			xidToConn.put(xid, currentHandler.physical);
		}
	}

	/**
	 * A null Xid throws IllegalArgumentException. No active Xid gives XAER_PROTO, and a different
	 * Xid gives XAER_NOTA.
	 */
	private void checkCurrentXid(Xid xid) throws XAException {
		if (xid == null)
			throw new IllegalArgumentException("Xid is null");
		Xid xxid = currentXid;
		if (xxid == null) {
			XAException ex = new XAException("resource not current");
			ex.errorCode = XAException.XAER_PROTO;
			throw ex;
		} else if (!xid.equals(xxid)) {
			XAException ex = new XAException("This is not the current XID");
			ex.errorCode = XAException.XAER_NOTA;
			throw ex;
		}
	}

	/**
	 * Only clears the active Xid; the Xid-to-connection mapping is kept until commit or rollback.
	 */
	public void end(Xid xid, int flags) throws XAException {
		if (log.isDebugEnabled() && log.isDebugEnabled())
			log.debug("end " + idx);
		checkCurrentXid(xid);
		currentXid = null;
	}

	/**
	 * Two-phase commit is not supported, so prepare rolls the branch back and votes rollback.
	 */
	public int prepare(Xid xid) throws XAException {
		rollback(xid);
		XAException ex = new XAException(
				"Two-phase commit not supported on wrapped JDBC 1.0 connections");
		ex.errorCode = XAException.XA_RBROLLBACK;
		throw ex;
	}

	private void twoPhaseError() throws XAException {
		triggerErrorEvent(new SQLException(
				"two phase commit is not supported on wrapped JDBC 1.0 connections"));
		XAException ex = new XAException(
				"Two-phase commit not supported on wrapped JDBC 1.0 connections");
		ex.errorCode = XAException.XAER_INVAL;
		throw ex;
	}

	/**
	 * on commit, the connection associated with the Xid is removed from the
	 * registry, committed and released to the pool. Only one-phase commit is
	 * supported.
	 */
	public void commit(Xid xid, boolean onePhase) throws XAException {
		if (log.isDebugEnabled() && log.isDebugEnabled())
			log.debug("commit " + idx);
		// The mapping is removed before committing, so a repeated commit or rollback of the same
		// Xid gets XAER_NOTA, even after a failed commit.
		Connection conn = (Connection) xidToConn.get(xid);
		if (conn == null) {
			XAException ex = new XAException("Unknown XID");
			ex.errorCode = XAException.XAER_NOTA;
			throw ex;
		}
		xidToConn.remove(xid);
		if (!onePhase) {
			try {
				rollbackAndRelease(conn);
			} catch (SQLException ex) {
				// A failed rollback is not reported itself: twoPhaseError below fails the call either way.
			}
			twoPhaseError();
		} else {
			try {
				conn.commit();
				pool.release(conn);
			} catch (SQLException ex) {
				// After a failed commit the physical connection is closed rather than returned to
				// the pool. Close errors are ignored so the original error is the one reported.
				try {
					conn.close();
				} catch (SQLException ex2) {
				}
				triggerErrorEvent(ex);
				XAException ex2 = new XAException(ex.getMessage());
				ex2.errorCode = 100;
				throw ex2;
			}
		}
	}

	public void rollback(Xid xid) throws XAException {
		if (log.isDebugEnabled() && log.isDebugEnabled())
			log.debug("rollback " + idx);
		Connection conn = (Connection) xidToConn.get(xid);
		if (conn == null) {
			XAException ex = new XAException("Unknown XID");
			ex.errorCode = XAException.XAER_NOTA;
			throw ex;
		}
		xidToConn.remove(xid);
		try {
			rollbackAndRelease(conn);
		} catch (SQLException ex) {
			// Same handling as a failed commit: close instead of release, and report the rollback
			// error.
			triggerErrorEvent(ex);
			XAException ex2 = new XAException(ex.getMessage());
			ex2.errorCode = XAException.XAER_RMERR;
			throw ex2;
		}
	}

	/**
	 * Rolls the connection back and releases it to the pool. On failure the physical connection is
	 * closed instead, close errors are ignored, and the rollback error is thrown.
	 */
	private void rollbackAndRelease(Connection conn) throws SQLException {
		try {
			conn.rollback();
			pool.release(conn);
		} catch (SQLException ex) {
			try {
				conn.close();
			} catch (SQLException ex2) {
			}
			throw ex;
		}
	}

	public void forget(Xid xid) throws XAException {
	}

	/**
	 * Only the same instance counts, so branches from different wraps are never joined.
	 */
	public boolean isSameRM(XAResource xaRes) throws XAException {
		if (xaRes == this)
			return true;
		else
			return false;
	}

	/**
	 * No prepared state is kept, so there is nothing to recover.
	 */
	public Xid[] recover(int flag) throws XAException {
		return new Xid[0];
	}

	public boolean setTransactionTimeout(int seconds) throws XAException {
		timeout = seconds;
		return true;
	}

	public int getTransactionTimeout() throws XAException {
		return timeout;
	}

	static Class wrapClass, connectionClass;

	/**
	 * Numbers instances for debug messages.
	 */
	int idx = next_idx++;

	static int next_idx;

	static {
		Class tmp = wrapClass;
		if (tmp == null) {
			try {
				tmp = Class.forName("com.obnefen.eas.xawrap.XAConnectionWrap");
			} catch (ClassNotFoundException ex) {
				throw new NoClassDefFoundError(ex.getMessage());
			}
			wrapClass = tmp;
		}
		log = Category.getInstance(tmp.getName());
	}

	/**
	 * Each call takes another physical connection and makes it the one the next start enlists;
	 * earlier handles keep their own. The proxy implements only java.sql.Connection, so casts to
	 * driver classes fail.
	 */
	public synchronized Connection getConnection() throws SQLException {
		if (log.isDebugEnabled() && log.isDebugEnabled())
			log.debug("getConnection " + idx);
		Connection physical = this.pool.get();
		currentHandler = new ConnectionHandler(physical);

		ClassLoader cl = null;
		Class cl2 = connectionClass;
		if (cl2 == null) {
			try {
				cl2 = Class.forName("java.sql.Connection");
			} catch (ClassNotFoundException ex) {
				throw new NoClassDefFoundError(ex.getMessage());
			}
			connectionClass = cl2;
		}
		cl = cl2.getClassLoader();
		Class[] iface = { connectionClass };
		return (Connection) Proxy.newProxyInstance(cl, iface, currentHandler);
	}

}
