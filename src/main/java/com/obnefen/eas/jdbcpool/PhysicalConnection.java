package com.obnefen.eas.jdbcpool;

import com.obnefen.util.PriorityMap;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Map;
import java.util.Properties;

import javax.transaction.xa.Xid;

import org.apache.log4j.Category;

/**
 * The <code>PhysicalConnection</code>  class holds all the
 * information about a physical SQL connection
 *
 */
final class PhysicalConnection {

    /**
     * Set once by the static initializer at the end of the class.
     */
    static Category log;
    
    /**
     * Back reference to the data source
     */
    final EASXADataSource    owner;

    /**
     * Back reference to the freelist
     */
    void setFreeList (ArrayList al) {
        freelist = al;
    }

    /**
     * The connection properties
     */
    final Properties         properties;

    /**
     * The physical SQL connection
     */
    final Connection         connection;

    /**
     * The type map of the <code>connection</code> when
     * it was created
     */
    Map                originalTypeMap;

    /**
     * The readOnly property of the <code>connection</code> when
     * it was created
     */
    final boolean            originalReadOnly;

    /**
     * The autoCommit property of the <code>connection</code> when
     * it was created
     */
    final boolean            originalAutoCommit;

    /**
     * The transactionIsolation property of the <code>connection</code> when
     * it was created
     */
    int                      originalTransactionIsolation;

    /**
     * The catalog property of the <code>connection</code> when
     * it was created
     */
    String                   originalCatalog;

    /**
     * A reference to the connection pool's list of idle physical
     * connections.
     */
    ArrayList                freelist;

    /**
     * Incremented each time a statement is put into psCache and used as its ordering key there.
     */
    long                     lru_counter = 0;

    /**
     * The last know state of <code>autoCommit</code>
     * (aka the last state)
     */
    boolean                  autoCommit;

    /**
     * The last know state of <code>transactionIsolation</code>
     * (aka the last state)
     */
    int                      transactionIsolation;

    /**
     * The last know state of <code>getReadOnly</code>
     * (aka the last state)
     */
    boolean                  readOnly;

    /**
     * The last know state of <code>getCatalog</code>
     * (aka the last state)
     */
    String                   catalog;

    /**
     * The "time to live" for the connection in
     * seconds; 0 = unlimited, ie forever
     */
    int             timeToLive;

    /**
     * Time the connection was created
     */
    long            createTime;

    /**
     * Time the connection was last freed
     */
    long            lastFreed;

    /**
     * The JTA transaction in progress; only
     * relevant for XA connections. <code>null</code>
     * if no transaction.
     */
    Xid             xid;

    /**
     * Is the physical connection currently in use?
     */
    private boolean          inUse;

    /**
     * Properties handling:
     */
    private boolean          supportsTypeMap             = true;
    /**
     * These flags start true and are cleared when the driver rejects the property. After that,
     * release() stops trying to restore it.
     */
    private boolean          supportsCatalog             = true;
    private boolean          supportsTransactionIsolation = true;

    /**
     * The cache size for Prepared Statements for this database / schema.
     */
    private int                      psCacheSize;

    /**
     * Constructor.
     *
     * @param owner the data source
     * @param conn the physical SQL connection to wrap
     * @param p connection properties
     */
    PhysicalConnection (final EASXADataSource owner,
                        final Connection conn,
                        final Properties p,
                        final Xid        xid,
                        final int        timeToLive,
                        final int        psCacheSize)
                          throws SQLException {
        // Milliseconds. release() compares this against timeToLive, which is in seconds.
        this.createTime = System.currentTimeMillis();
        this.owner      = owner;
        this.connection = conn;
        this.properties = p;
        this.xid        = xid;
        this.inUse      = false;

        this.timeToLive      = timeToLive;
        this.psCacheSize = psCacheSize;

        // --- save initial connection state ---------------------------

        // get TypeMap
        try {
            // Drivers that do not implement getTypeMap throw AbstractMethodError. Catching it lets
            // the connection be used without type map handling.
            this.originalTypeMap = conn.getTypeMap();
        } catch (SQLException | AbstractMethodError ex) {
            this.originalTypeMap  = null;
            this.supportsTypeMap = false;
        }

        // get readOnly status
        this.originalReadOnly = conn.isReadOnly();

        // get autoCommit status
        this.originalAutoCommit = conn.getAutoCommit();

        // get isolation level
        this.originalTransactionIsolation = conn.getTransactionIsolation();
        try {
            this.supportsTransactionIsolation =
              conn.getMetaData().supportsTransactionIsolationLevel (originalTransactionIsolation);
            // Set before setTransactionIsolation below, because that setter calls the driver only
            // when the value differs from this field.
            this.transactionIsolation = originalTransactionIsolation;
            if (supportsTransactionIsolation) {
                String s = p.getProperty ("defaultTransactionIsolation");
                if (s != null) {
                    int n;
                    n = isolationMode (s);
                    // Names isolationMode(String) does not know give -1. They are logged and
                    // ignored, leaving the driver's level in place.
                    if (n == -1) {
                        log.warn ("Bad TransactionIsolation "+s);
                    } else {
                        setTransactionIsolation (n);
                        // From here on, release() restores the configured default rather than the
                        // level the driver started with.
                        originalTransactionIsolation = n;
                    }
                }
            }
        } catch (SQLException ex) {
            log.warn ("exception with isolation level", ex);
        }


        if (log.isDebugEnabled())
            log.debug ("TRANSACTION MODE FOR "+conn+" IS "+
                       isolationMode(this.transactionIsolation));

        try {
            String s = p.getProperty ("defaultCatalog");
            if (s != null) {
                // The configured catalog becomes the value release() restores. If setCatalog
                // throws, the catch clears it and catalog handling is turned off.
                this.originalCatalog = s;
                conn.setCatalog (s);
            } else {
                this.originalCatalog = conn.getCatalog();
            }
        } catch (SQLException ex) {
            this.originalCatalog = null;
            this.supportsCatalog = false;
        }

        // --- set last used connection state --------------------------

        this.autoCommit          = this.originalAutoCommit;
        this.readOnly            = this.originalReadOnly;
        this.catalog             = this.originalCatalog;
    }


    /**
     * Matching is exact and case-sensitive. The accepted strings are the ones isolationMode(int)
     * returns, so a logged name can be used as the defaultTransactionIsolation property.
     */
    private int isolationMode (final String s) {
        if (s == null) {
            return -1;
        } else
        if ("NONE".equals(s)) {
            return Connection.TRANSACTION_NONE;
        } else
        if ("READ_COMMITTED".equals(s)) {
            return Connection.TRANSACTION_READ_COMMITTED;
        } else
        if ("READ_UNCOMITTED".equals(s)) {
            return Connection.TRANSACTION_READ_UNCOMMITTED;
        } else
        if ("REPEATABLE_READ".equals(s)) {
            return Connection.TRANSACTION_REPEATABLE_READ;
        } else
        if ("SERIALIZABLE".equals(s)) {
            return Connection.TRANSACTION_SERIALIZABLE;
        } else {
            return -1;
        }
    }

    private String isolationMode (final int n) {
        switch (n) {
            case Connection.TRANSACTION_NONE :
                return "NONE";
            case Connection.TRANSACTION_READ_COMMITTED :
                return "READ_COMMITTED";
            case Connection.TRANSACTION_READ_UNCOMMITTED :
                return "READ_UNCOMITTED";
            case Connection.TRANSACTION_REPEATABLE_READ :
                return "REPEATABLE_READ";
            case Connection.TRANSACTION_SERIALIZABLE :
                return "SERIALIZABLE";
        }
        // Any other level is reported as "<UNKNOWN>", which is used only in log output.
        return "<UNKNOWN>";
    }
 
    /**
     * Compares the connection's connected properties to the parameter
     * <code>p</code>
     * @return <code>true</code> if <code>properties</code> equal
     * <code>p</code>; <code>false</code> if not
     */
    boolean propsEquals (final Properties p) {
        // Properties compares all entries, so a connection matches only when every connect
        // property is equal.
        return this.properties.equals (p);
    }
 
    /**
     * Compares the connection's transaction to the parameter
     * <code>x</code> branch
     * @return <code>true</code> if <code>x</code> is the same branch;
     * <code>false</code> if not
     */
    boolean xidEquals (final Xid x) {
        // True when both are null or both are equal; a null and a non-null Xid never match.
        if (x != this.xid && (x == null || !x.equals(this.xid)))
            return false;
        return true;
    }


    /**
     * Returns <code>true</code> if in use (presumably by some
     * application) or <code>false</code> if just a freelist item.
     */
    boolean getInUse() {
        return inUse;
    }

    /**
     * Marks the physical connection in use or not (ie in freelist)
     */
    void setInUse (final boolean val) {
        inUse = val;
    }


    /**
     * Returns the time the connection was created.
     */
    long getCreateTime() {
        return createTime;
    }

    /**
     * Returns the time the connection was freed.
     */
    long getFreeTime() {
        return lastFreed;
    }

    /**
     * Releases the physical connection back to the connection pool
     * and makes it available to applications.
     * @exception SQLException
     */
    void release() throws SQLException {
        // The TTL is multiplied as a long. For example, 3,000,000 s times 1000 is 3e9 ms, which
        // would overflow an int. An expired connection is closed and never goes back on the
        // freelist.
        long now = System.currentTimeMillis();

        // Check time-to-live

        if (timeToLive != 0
            && now - createTime >= timeToLive * 1000l) {
            if (log.isDebugEnabled()) {
                log.debug("TTL exceeded, closing");
            }
            close();
            return;
        }

        // Check SQL WARNINGS of the connection
        connection.clearWarnings();

        // Check auto-commit property of the connection (the setter calls the driver only on a change)
        setAutoCommit(originalAutoCommit);

        // Check read-only property of the connection
        if (readOnly != originalReadOnly) {
            connection.setReadOnly(originalReadOnly);
        }

        // Check type map of the connection
        if (supportsTypeMap) {
            try {
                // The type map is restored on every release because its changes are not tracked. A
                // failure disables later restores instead of failing the release.
                connection.setTypeMap(originalTypeMap);
            } catch (Exception ex) {
                supportsTypeMap = false;
            }
        }

        // Check transaction isolation (the setter calls the driver only on a change)...
        if (supportsTransactionIsolation) {
            try {
                // As with the type map, a failed restore only turns off isolation handling for
                // this connection.
                setTransactionIsolation(originalTransactionIsolation);
            } catch (Exception ex) {
                supportsTransactionIsolation = false;
            }
        }

        // Check catalog (the setter calls the driver only on a change)...
        if (supportsCatalog) {
            try {
                setCatalog(originalCatalog);
            } catch (Exception ex) {
                supportsCatalog = false;
            }
        }

        // clean up other
        xid = null;             // Xid released

        // add to freelist:
        inUse = false;
        lastFreed = now;
        // setFreeList must have been called first. notifyAll runs under the freelist monitor to
        // wake threads waiting there for an idle connection.
        synchronized (freelist) {
            freelist.add(this);
            freelist.notifyAll();
        }
    }

    /**
     * Null-safe equality: two nulls are equal, and a null is never equal to a non-null value.
     */
    static boolean eq(Object a, Object b) {
        if (a == b)
            return true;
        else if (a == null || b == null)
            return false;
        return a.equals(b);
    }

    /**
     * Returns the SQL connection wrapped in this object. If
     * <code>inUse</code> is false an <code>SQLException</code>
     * is thrown.
     */
    Connection getConnection() throws SQLException {
        if (!inUse)
            throw new SQLException("connection has been released");
        return connection;
    }

    /**
     * Returns the Xid owning the connection.
     */
    Xid getXid() {
        return xid;
    }

    /**
     * Called from <code>EASXADataSource</code>
     */
    void setXid (final Xid aXid) {
        // A connection carries one Xid at a time. release() clears it, so it can be bound again
        // after being freed.
        if (xid != null) {
            IllegalStateException ex = new IllegalStateException ("connection already in use");
            log.error ("", ex);
            throw ex;
        }
        this.xid = aXid;
    }

    /**
     * Closes the actual physical SQL connection immediately,
     * destroying it.
     * @exception SQLException
     */
    void close() throws SQLException {
        if (log.isDebugEnabled())
            log.debug ("closing "+connection);

        // The owner is told only after the driver close succeeds. If close throws,
        // connectionClosed is not called.
        connection.close();
        owner.connectionClosed(this);
    }
 
    PriorityMap psCache = new PriorityMap ();

    /**
     * Get a <code>PreparedStatement</code> for the <code>Connection</code>
     * wrapped by this <code>PhysicalConnection</code>.
     * <p>
     * We first check if there's one in the cache,
     * and if not we create a new one.
     * </p>
     * <p>
     * If PS cache is enabled, a wrapped PS then is returned. That way, we
     * can catch the ps.close() method to implement the cache.
     * </p>
     *
     * @param spec value object to be used as key for the cache.
     * @return newly created PS or one taken straight from the cache.
     * @see #wrappedPreparedStatementClosed(PSSpec,EASPreparedStatement)
     */
    PreparedStatement prepareStatement(PSSpec spec)
        throws SQLException
    {
        // Take a cached statement, if any
        PreparedStatement stmt = (PreparedStatement) psCache.remove (spec);

        // remove takes the statement out of the cache, so two callers never hold the same cached
        // statement at once.
        if (stmt == null) {
            stmt = spec.prepare (connection);
        }

        // With caching off, the raw driver statement is returned. Its close goes straight to the
        // driver, and nothing is ever put into psCache.
        if (psCacheSize <= 0) {
            return stmt;
        }

        return new EASPreparedStatement (this, stmt, spec);
    }

    /**
     * Notification that the WrappedPS has been closed. If PS caching is on,
     * we add this PS to this connection's cache.
     */
    void wrappedPreparedStatementClosed(PSSpec spec, EASPreparedStatement ps)
        throws SQLException
    {
        // Remove first N PSs, if there are too many ..
        while ((psCache.size() >= psCacheSize) && (! psCache.isEmpty())) {
            // Eviction runs while size >= psCacheSize, so the put below leaves at most psCacheSize
            // entries. For example, with a size of 2 and 2 cached, one is closed first. Close
            // errors are logged and not passed on.
            PreparedStatement stmt = (PreparedStatement) psCache.removeFirst();
            try {
                stmt.close();
            } catch (SQLException e) {
                log.warn("Error while removing prepared statement from cache", e);
            }
        }

        // cache the underlying statement under its spec, ordered by LRU counter
        psCache.put(new Long(lru_counter++), spec, ((AbstractPreparedStatementWrapper)ps).ps);
    }

    void setCatalog (final String val) throws SQLException {
        // Each setter calls the driver only when the value differs from the last known state. The
        // field is updated only after the driver call returns, so a failed call leaves it
        // unchanged.
        if (!eq (val, catalog)) {
            connection.setCatalog(val);
            catalog = val;
        }
    }

    String getCatalog () {
        return catalog;
    }

    void setAutoCommit (final boolean val) throws SQLException {
        if (val != autoCommit) {
            connection.setAutoCommit(val);
            autoCommit = val;
        }
    }

    boolean getAutoCommit () {
        return autoCommit;
    }

    void setTransactionIsolation (final int val) throws SQLException {
        if (val != transactionIsolation) {
            connection.setTransactionIsolation(val);
            transactionIsolation = val;
        }
    }

    int getTransactionIsolation () {
        return transactionIsolation;
    }

    
    static Class loggerClass;
    static {
        Class cl = loggerClass;
        if (cl == null) {
            try {
                cl = Class.forName ("com.obnefen.eas.jdbcpool.PhysicalConnection");
            } catch (ClassNotFoundException e) {
                throw new NoClassDefFoundError (e.getMessage());
            }
            loggerClass = cl;
        }
        // The logger is named after this class.
        log = Category.getInstance (cl.getName());
    }
}
