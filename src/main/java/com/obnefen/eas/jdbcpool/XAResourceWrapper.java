/*
 * Wraps a driver's XAResource and forwards each XA call to it, logging the call at debug level and
 * any XAException at error level before rethrowing that same exception. start goes through start0,
 * which retries while the driver answers XA_RETRY. isSameRM unwraps another wrapper before
 * comparing, and recover passes through with no logging or catching. The shared static logger is
 * set once, when the class is loaded.
 */
package com.obnefen.eas.jdbcpool;

import javax.transaction.xa.XAException;
import javax.transaction.xa.XAResource;
import javax.transaction.xa.Xid;

import org.apache.log4j.Category;

/**
 * The <code>XAResource</code> wrapper class wraps the <code>XAResource</code>
 * implementation of the JDBC driver to add some debugging information when
 * necessary.
 */
class XAResourceWrapper implements XAResource {

    /**
     * Shared by all instances and assigned in the static initializer, so it is never null by the
     * time any method runs.
     */
    static Category log;

    /**
     * Delegates to the wrapped resource, so debug output from xaDebug shows the driver's own
     * description.
     */
    public String toString() { return res.toString(); }


// --- XAResource STATES ---------------------------------------


    // no transaction associated
    final static int STATE_NO_TRANSACTION = 0;
    // start() was called
    final static int STATE_ACTIVE         = 1;
    // end() was called (with flags = TMSUCCESS)
    final static int STATE_SUCCESS        = 2;
    // end() was called (with flags = TMSUSPEND)
    final static int STATE_SUSPENDED      = 3;
    // end() was called (with flags = TMFAIL)
    final static int STATE_FAILED         = 4;

    // legal states as seen from TM
    final static boolean states[][] = {
        // STATE_NO_TRANSACTION
        { false, true,  false, false, false},
        // STATE_ACTIVE
        { false, false, true,  true,  true },
        // STATE_SUCCESS
        { false, true,  false, false, false },
        // STATE_SUSPENDED
        { false, true,  true,  false, false },
        // STATE_FAILED
        { false, false, false, false, false }
    };


// --- instance stuff ----------------------------------------------------


    private XAResource res;
    private Object resourceManager;

    /**
     * The wrapped resource must be non-null, since every XA method dereferences it without a
     * check.
     */
    XAResourceWrapper (final XAResource res, final Object resourceManager) {
        this.res = res;
        this.resourceManager = resourceManager;
    }

    /**
     * Callers invoke this only when debug is enabled, so the message is never built otherwise; the
     * Xid line is left out for calls without a transaction, such as getTransactionTimeout.
     */
    private void xaDebug (final Xid xid, final String s) {
        log.debug( s + "\n XAResource = " + this +
                  (xid == null ? "" : "\n Xid = " + xid));
    }

    /**
     * Utility: get String flags
     */
    static String flags (final int f) {
        StringBuffer sb = new StringBuffer();
        if ((f & XAResource.TMSUSPEND) != 0) sb.append(" SUSPEND");
        if ((f & XAResource.TMRESUME)  != 0) sb.append(" RESUME");
        if ((f & XAResource.TMSUCCESS) != 0) sb.append(" SUCCESS");
        // Equality rather than a bit test, because TMNOFLAGS is zero; it matches only when no flag
        // is set, so for example TMSUCCESS alone yields " SUCCESS" and 0 yields " NOFLAGS".
        if (f == XAResource.TMNOFLAGS)       sb.append(" NOFLAGS");
        if ((f & XAResource.TMJOIN)    != 0) sb.append(" JOIN");
        if ((f & XAResource.TMFAIL)    != 0) sb.append(" FAIL");
        return sb.toString();
    }


    // --- public methods ------------------------------------------------


    public void commit (Xid xid, boolean onePhase) throws XAException {
        if (log.isDebugEnabled()) xaDebug (xid, "commit onephase=" + onePhase);
        try {
            res.commit (xid, onePhase);
        } catch (XAException ex) {
            log.error ("commit errorCode=" + ex.errorCode, ex);
            throw ex;
        }
    }

    public void end (Xid xid, int flags) throws XAException {
        if (log.isDebugEnabled()) xaDebug (xid, "end " + flags (flags));
        try {
            res.end (xid, flags);
        } catch (XAException ex) {
            log.error ("end errorCode=" + ex.errorCode, ex);
            throw ex;
        }
    }

    public void forget (Xid xid) throws XAException {
        if (log.isDebugEnabled()) xaDebug (xid, "forget");
        try {
            res.forget (xid);
        } catch (XAException ex) {
            log.error ("forget errorCode=" + ex.errorCode, ex);
            throw ex;
        }
    }

    public int getTransactionTimeout() throws XAException {
        if (log.isDebugEnabled()) xaDebug (null, "getTransactionTimeout");
        try {
            return res.getTransactionTimeout();
        } catch (XAException ex) {
            log.error ("getTransactionTimeout errorCode=" + ex.errorCode, ex);
            throw ex;
        }
    }

    public boolean isSameRM (XAResource xares) throws XAException {
        if (log.isDebugEnabled()) xaDebug (null, "isSameRM "+xares);
        try {
            // Three cases: the same wrapper object, another wrapper, or a bare resource.
            if (this == xares) {
                return true;
            } else if (xares instanceof XAResourceWrapper) {
                XAResourceWrapper wrapper = (XAResourceWrapper) xares;
                // Two wrappers around one driver resource count as the same resource manager
                // without asking the driver.
                if (res == wrapper.res) {
                    return true;
                } else {
                    // The other wrapper is unwrapped so the driver compares against its own
                    // resource type rather than this class.
                    return res.isSameRM(wrapper.res);
                }
            } else {
                return res.isSameRM(xares);
            }
        } catch (XAException ex) {
            log.error ("isSameRM "+xares, ex);
            throw ex;
        }
    }

    public int prepare (Xid xid) throws XAException {
        if (log.isDebugEnabled())
            xaDebug (xid, "prepare");

        try {
            int r = res.prepare (xid);
            if (log.isDebugEnabled()) {
                if (r == XAResource.XA_OK) {
                    log.debug ("prepare => OK");
                } else if (r == XAResource.XA_RDONLY) {
                    log.debug ("prepare => RDONLY"); 
                }
            }
            return r;
        } catch (XAException ex) {
            // An error code from XA_RBBASE to XA_RBEND means the branch was rolled back during
            // prepare; it is logged only at debug, while any other code is logged as an error, and
            // both are rethrown.
            if (ex.errorCode >= XAException.XA_RBBASE &&
                ex.errorCode <= XAException.XA_RBEND) {
                if (log.isDebugEnabled()) {
                    log.debug ("prepare => ROLLBACK");
                }
            } else {
                log.error ("prepare errorCode=" + ex.errorCode, ex);
            }
            throw ex;
        }
    }

    /**
     * Unlike the other methods, no logging and no catch; exceptions reach the caller directly.
     */
    public Xid[] recover (int flag) throws XAException {
        return res.recover (flag);
    }

    public void rollback (Xid xid) throws XAException {
        if (log.isDebugEnabled()) xaDebug (xid, "rollback");
        try {
            res.rollback (xid);
        } catch (XAException ex) {
            log.error ("rollback errorCode=" + ex.errorCode, ex);
            throw ex;
        }
    }

    public boolean setTransactionTimeout(int seconds) throws XAException {
        if (log.isDebugEnabled()) xaDebug (null, "setTransactionTimeout "+seconds);
        try {
            return res.setTransactionTimeout (seconds);
        } catch (XAException ex) {
            log.error ("setTransactionTimeout errorCode=" + ex.errorCode, ex);
            throw ex;
        }
    }

    public void start (Xid xid, int flags) throws XAException {
        if (log.isDebugEnabled()) xaDebug (xid, "start " + flags(flags));
        try {
            // The error logged here is the one start0 finally throws, so a sequence of XA_RETRY
            // answers is logged once, not per attempt.
            start0 (xid, flags);
        } catch (XAException ex) {
            log.error ("start errorCode=" + ex.errorCode, ex);
            throw ex;
        }
    }
    
    /**
     * Each XA_RETRY but the last is followed by a 100 ms pause, so the 10 attempts wait about one
     * second in total. Any other error code, the last XA_RETRY, or an interrupt during the pause
     * throws at once.
     */
    public void start0 (Xid xid, int flags) throws XAException {
        // retry up to 10 times while the resource asks for a retry
        for (int i = 0; i < 10; i++) {
            try {
                res.start (xid, flags);
                return;
            } catch (XAException ex) {
                // Testing i == 9 makes the tenth XA_RETRY throw; without it the loop would end and
                // return normally as if the branch had started.
                if (ex.errorCode != XAException.XA_RETRY || i == 9) {
                    throw ex;
                } else {
                    try {
                        Thread.sleep (100L);
                    } catch (InterruptedException ix) {
                        // The interrupt flag is set again so callers can still see it, and the
                        // driver's XAException is thrown instead of the InterruptedException,
                        // which start0 cannot declare.
                        Thread.currentThread().interrupt();
                        throw ex;
                    }
                }
            }
        }
    }

    
    /**
     * Holds the resolved class after the first lookup so the initializer does not resolve it
     * again.
     */
    static Class loggerClass;
    static {
        Class cl = loggerClass;
        if (cl == null) {
            try {
                cl = Class.forName ("com.obnefen.eas.jdbcpool.XAResourceWrapper");
            } catch (ClassNotFoundException e) {
                // A missing class is reported as NoClassDefFoundError because a static initializer
                // cannot throw a checked exception.
                throw new NoClassDefFoundError (e.getMessage());
            }
            loggerClass = cl;
        }
        // The logger category is named after this class, so log settings for this package or class
        // control the debug output above.
        log = Category.getInstance (cl.getName());
    }
    
}
