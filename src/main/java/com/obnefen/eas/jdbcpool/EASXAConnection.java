/*
 * Presents connections from EASXADataSource as an XA connection that is also its own XA resource,
 * supporting only one-phase commit. A caller first gets a logical EASConnection from
 * getConnection. start then fetches the physical connection for the Xid from the data source and
 * attaches it to that logical connection, and end detaches it again. commit and rollback look the
 * physical connection up by Xid without creating one, finish the work on it and hand it back to
 * the data source. Listener events go to a snapshot of the listener list taken under its lock.
 */
package com.obnefen.eas.jdbcpool;

import com.obnefen.eas.api.resource.OnePhaseXAResource;
import com.obnefen.eas.jta.XID;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Properties;

import javax.sql.ConnectionEvent;
import javax.sql.ConnectionEventListener;
import javax.transaction.xa.XAException;
import javax.transaction.xa.XAResource;
import javax.transaction.xa.Xid;

/**
 * Two-phase requests are refused: prepare rolls the branch back and votes rollback, while commit
 * with onePhase false fires an error event and throws XAER_INVAL.
 */
class EASXAConnection implements javax.sql.XAConnection, OnePhaseXAResource {

	Properties properties;
	EASXADataSource xaDataSource;

	EASXAConnection(EASXADataSource xaDataSrc, Properties props) {
		this.xaDataSource = xaDataSrc;
		this.properties = props;
	}

	/**
	 * Raw list guarded by its own monitor; adding, removing and snapshotting all synchronize on
	 * it.
	 */
	ArrayList listeners = new ArrayList();

	/**
	 * Holds the logical connection from the latest getConnection call. While it is null, start and
	 * end throw XAER_INVAL.
	 */
	EASConnection currentConnection = null;

	boolean isClosed = false;

	/**
	 * Only stored here and read back by getTransactionTimeout; nothing else in this class applies
	 * it.
	 */
	int timeout;

	public void addConnectionEventListener(ConnectionEventListener lstnr) {
		synchronized (listeners) {
			listeners.add(lstnr);
		}
	}

	public void removeConnectionEventListener(ConnectionEventListener lstnr) {
		synchronized (listeners) {
			listeners.remove(lstnr);
		}
	}

	void fireErrorEvent(SQLException serr) {

		ConnectionEvent evt = new ConnectionEvent(this, serr);

		// Copying to an array lets listener callbacks run without holding the lock, so a listener
		// that removes itself does not disturb the loop.
		ConnectionEventListener[] lst;
		synchronized (listeners) {
			lst = new ConnectionEventListener[listeners.size()];
			listeners.toArray(lst);
		}

		for (int i = 0; i < lst.length; i++) {
			lst[i].connectionErrorOccurred(evt);
		}
	}

	void fireConnectionClosed() {

		ConnectionEvent evt = new ConnectionEvent(this);

		ConnectionEventListener[] lst;

		synchronized (listeners) {
			lst = new ConnectionEventListener[listeners.size()];
			listeners.toArray(lst);
		}

		for (int i = 0; i < lst.length; i++) {
			lst[i].connectionClosed(evt);
		}
	}

	/**
	 * The flag is set first, so later getConnection and getXAResource calls throw. No
	 * connectionClosed event is fired here; that event comes only through userConnectionClosed.
	 */
	public void close() throws SQLException {
		this.isClosed = true;
		this.xaDataSource.releaseConnection(this);
	}

	public Connection getConnection() throws SQLException {

		if (this.isClosed)
			throw new SQLException("XAConnection is closed");

		// Each call replaces the current connection, so closing an earlier logical connection
		// later makes userConnectionClosed throw IllegalStateException.
		this.currentConnection = new EASConnection(this);

		return this.currentConnection;
	}

	public javax.transaction.xa.XAResource getXAResource() throws SQLException {
		if (this.isClosed)
			throw new SQLException("XAConnection is closed");
		return this;
	}

	void userConnectionClosed(EASConnection con) {
		if (this.currentConnection != con)
			throw new IllegalStateException("close called on non-current connection");

		fireConnectionClosed();
	}

	PhysicalConnection getPhysicalConnection() throws SQLException {
		return getPhysicalConnection(null, true);
	}

	PhysicalConnection getPhysicalConnection(Xid xid, boolean create)
			throws SQLException {
		return this.xaDataSource.getPhysicalConnection(this.properties, xid, create);
	}

	void freePhysicalConnection(PhysicalConnection con) throws SQLException {
		this.xaDataSource.freePhysicalConnection(con);
	}

	public void start(Xid xid, int flags) throws javax.transaction.xa.XAException {

		PhysicalConnection phys;

		if (this.currentConnection != null) {

			try {
				// Passes create true, unlike commit and rollback, which pass false and treat a
				// null result as an unknown branch.
				phys = getPhysicalConnection(xid, true);
				this.currentConnection.setPhysical(phys);
			} catch(SQLException ex) {
				XAException xae = new XAException(ex.getMessage());
				String s = ex.getSQLState();
				// SQL state class 08 signals a connection exception
				if (s != null && s.length() >= 2 && s.startsWith("08"))
					xae.errorCode = XAException.XA_RBCOMMFAIL;
				throw xae;
			}

			// After attaching, the logical connection's Xid must belong to the same global
			// transaction as the one passed in; a mismatch is reported as XAER_RMERR.
			if (!sameGXID(xid, this.currentConnection.getXid())) {
				XAException xae = new XAException("internal error");
				xae.errorCode = XAException.XAER_RMERR;
				throw xae;
			}

		} else {

			XAException xae = new XAException("no current connection");
			xae.errorCode = XAException.XAER_INVAL;
			throw xae;

		}

	}

	/**
	 * Compares only global transaction ids and ignores branch qualifiers. For example, two Xids
	 * with gtrid {1,2} and bquals {1} and {2} count as the same. When both are XID instances,
	 * XID's own comparison decides.
	 */
	private boolean sameGXID(Xid xid1, Xid xid2) {
		if (xid1 == xid2) return true;
		else if (xid1 == null || xid2 == null) return false;
		else if (xid1 instanceof XID && xid2 instanceof XID) {
			return ((XID)xid1).isSameGlobalTransaction((XID)xid2);
		} else {
			return Arrays.equals(
				xid1.getGlobalTransactionId(),
				xid2.getGlobalTransactionId()
			);
		}
	}

	public void end(Xid xid, int flags) throws javax.transaction.xa.XAException {

		if (this.currentConnection != null) {

			Xid cxid = this.currentConnection.getXid();
			if (!sameGXID(xid, cxid)) {
				XAException my =
					new XAException("the given XID is not " +
									"current for this XAConnection; " +
									"got: " + xid + "; expected:"+cxid);
				my.errorCode = XAException.XAER_INVAL;
				throw my;
			}
			// The physical connection is not freed here; commit or rollback later finds it by Xid
			// and frees it.
			this.currentConnection.setPhysical(null);

		} else {
			XAException my = new XAException("no current connection");
			my.errorCode = XAException.XAER_INVAL;
			throw my;
		}

	}

	public int prepare(Xid xid) throws javax.transaction.xa.XAException {
		// commit(xid, false) always fails, so the branch is rolled back here and votes rollback.
		rollback(xid);
		XAException xerr = new XAException("Two-phase commit not supported " +
										 "on wrapped JDBC 1.0 connections");
		xerr.errorCode = XAException.XA_RBROLLBACK;
		throw xerr;
	}

	/**
	 * Always ends by throwing, after telling listeners of the error through a
	 * connectionErrorOccurred event.
	 */
	private void twoPhaseError() throws javax.transaction.xa.XAException {

		fireErrorEvent(new SQLException("two phase commit is not "+
									  "supported on wrapped "+
									  "JDBC 1.0 connections"));

		XAException xerr = new XAException("Two-phase commit not supported " +
										 "on wrapped JDBC 1.0 connections");
		xerr.errorCode = XAException.XAER_INVAL;
		throw xerr;
	}

	public void commit(Xid xid, boolean onePhase) throws XAException {

		// twoPhaseError never returns, so the rest of commit only runs for one-phase requests.
		if (!onePhase)
			twoPhaseError();

		PhysicalConnection phys = null;

		try {

			phys = getPhysicalConnection(xid, false);

		} catch (SQLException ex) {
			XAException xerr = new XAException(ex.getMessage());
			throw xerr;
		}

		if (phys == null) {
			throw new XAException("cannot locate physical connection "+
								  "for " + xid);
		}
			
		try {
			
			try {
				java.sql.Connection jdbccon = phys.getConnection();
				jdbccon.commit();
			} catch(SQLException sqex) {
				XAException xerr = new XAException(
					"during commit: " + sqex.getMessage());
				// XA_RBOTHER tells the transaction manager that the branch ended rolled back
				// rather than committed.
				xerr.errorCode = XAException.XA_RBOTHER;
				throw xerr;
			}

		} finally {

			// Freeing runs even when the commit failed. If freeing throws too, its XAException
			// replaces the commit failure.
			try {
				freePhysicalConnection(phys);
			} catch (SQLException ex) {
				throw new XAException(ex.getMessage());
			}

		}

	}

	public void rollback(Xid xid) throws XAException {

		PhysicalConnection phys = null;

		try {

			phys = getPhysicalConnection(xid, false);

		} catch (SQLException ex) {
			XAException xerr = new XAException(ex.getMessage());
			throw xerr;
		}

		if (phys == null) {
			throw new XAException("cannot locate physical connection "+
								  "for " + xid);
		}

		try {
			
			try {
				java.sql.Connection jdbccon = phys.getConnection();
				jdbccon.rollback();
			} catch(SQLException sqex) {
				XAException xerr = new XAException(
					"during rollback: " + sqex.getMessage());
				xerr.errorCode = XAException.XA_RBOTHER;
				throw xerr;
			}

		} finally {

			try {
				freePhysicalConnection(phys);
			} catch (SQLException ex) {
				throw new XAException(ex.getMessage());
			}

		}

	}

	/**
	 * No-op: prepare never leaves a branch in the prepared state, so there is nothing to forget.
	 */
	public void forget(Xid xid) throws XAException {
	}

	/**
	 * Two connections count as the same resource manager only if they share the same data source
	 * instance (reference equality).
	 */
	public boolean isSameRM(XAResource other) throws XAException {

		if (other instanceof EASXAConnection) {
			EASXAConnection otherConnection = (EASXAConnection)other;
			if (this.xaDataSource == otherConnection.xaDataSource)
				return true;
			else
				return false;
		} else {
			return false;
		}

	}

	public Xid[] recover(int flag) throws javax.transaction.xa.XAException {

		// Recovery is not supported; no prepared transactions are reported.

		return new Xid[0];
	}

	/**
	 * Any value is accepted, including zero or negative ones, and is reported as set.
	 */
	public boolean setTransactionTimeout(int timeout)
	throws javax.transaction.xa.XAException {

		this.timeout = timeout;
		return true;
	}

	public int getTransactionTimeout()
	throws javax.transaction.xa.XAException {

		return this.timeout;
	}

	public String toString() {
		return "XAConnection[" + this.xaDataSource.toString() + "]";
	}


	// JDBC 4 and later: statement events are not sent; the pool keeps its own statement cache.
	public void addStatementEventListener(javax.sql.StatementEventListener lstnr) {
	}

	public void removeStatementEventListener(javax.sql.StatementEventListener lstnr) {
	}
}
