package com.obnefen.eas.recovery;

import com.obnefen.eas.api.service.JTSEventListener;
import com.obnefen.eas.api.service.RecoveryManager;
import com.obnefen.eas.jts.NullJTSEventListener;
import com.obnefen.eas.util.AbstractEASKernlet;
import com.obnefen.eas.util.Util;
import com.obnefen.kernlet.KernletInitException;
import com.obnefen.kernlet.KernletStopException;

import java.beans.beancontext.BeanContextServiceProvider;
import java.beans.beancontext.BeanContextServices;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.TooManyListenersException;

import javax.transaction.xa.XAException;
import javax.transaction.xa.XAResource;
import javax.transaction.xa.Xid;

import org.apache.log4j.Category;
import org.omg.CosTransactions.otid_t;

/**
 * Offers the RecoveryManager service. Two-phase commits are logged in a RecoveryStore file in the
 * directory of preference "dir" (relative to the server directory): a record is added when
 * prepare begins, marked commit or rollback when the decision is made and freed when the second
 * phase ends. A record still there after a restart tells recover(XAResource) how to finish the
 * in-doubt branches the resource reports: commit after a commit decision, roll back otherwise.
 */
public class RecoveryKernlet extends AbstractEASKernlet implements BeanContextServiceProvider {

    static Category log = Category.getInstance(RecoveryKernlet.class);

    static final String STORE_FILE = "recovery.log";

    String dir = "recovery";
    RecoveryStore store;
    RecoveryManager manager = new DefaultRecoveryManager(this);
    JTSEventListener listener;

    public RecoveryKernlet() {
        setRunLevel(0);
        setName("Recovery Manager");
    }

    protected void doConfigure() {
        dir = preferences.get("dir", dir);
    }

    /**
     * Opens (or creates) the store, dropping records that timed out before a commit decision,
     * and offers the RecoveryManager service.
     */
    public void doInit() throws KernletInitException {
        File d = new File(dir);
        if (!d.isAbsolute()) {
            d = new File(Util.getServerDir(), dir);
        }
        d.mkdirs();
        try {
            store = new RecoveryStore(new File(d, STORE_FILE));
        } catch (IOException ex) {
            throw new KernletInitException(this, ex, "cannot open recovery store in " + d);
        }
        ((BeanContextServices) getBeanContext()).addService(RecoveryManager.class, this);
    }

    protected void doStop() throws KernletStopException {
        try {
            store.close();
        } catch (IOException ex) {
            log.error("cannot close recovery store", ex);
        }
    }

    void doTwoPhaseBegin(TXKey key, long abstimeout) {
        try {
            store.add(key, abstimeout);
        } catch (IOException ex) {
            log.error("cannot log two-phase begin of " + key, ex);
            throw new RuntimeException("cannot log two-phase begin of " + key, ex);
        }
    }

    void doTwoPhasePrepared(TXKey key, boolean commit) {
        try {
            store.update(key, commit ? RecoveryStore.STATE_COMMIT : RecoveryStore.STATE_ROLLBACK);
        } catch (IOException ex) {
            log.error("cannot log prepare outcome of " + key, ex);
            if (commit) {
                throw new RuntimeException("cannot log commit decision of " + key, ex);
            }
        }
    }

    void doTwoPhaseEnded(TXKey key) {
        try {
            store.delete(key);
        } catch (IOException ex) {
            log.error("cannot log end of " + key, ex);
        }
    }

    /**
     * Finishes every in-doubt branch of the resource that has a record here. A branch Xid is
     * matched first as it is, then by its global part alone, which is how a JTS transaction
     * (whose otid has no branch part) logs itself. Branches without a record are left alone.
     */
    void doRecovery(XAResource xares) throws XAException {
        Xid[] xids = xares.recover(XAResource.TMSTARTRSCAN | XAResource.TMENDRSCAN);
        if (xids == null) return;
        for (int i = 0; i < xids.length; i++) {
            Xid xid = xids[i];
            int state = store.getState(new JTATXKey(xid));
            if (state == RecoveryStore.STATE_NO_TRANSACTION) {
                state = store.getState(new LoadedTXKey(xid.getFormatId(), xid.getGlobalTransactionId(), new byte[0]));
            }
            if (state == RecoveryStore.STATE_NO_TRANSACTION) continue;

            otid_t otid = new JTATXKey(xid).asOTID();
            JTSEventListener l = getListener();
            Exception failure = null;
            if (state == RecoveryStore.STATE_COMMIT) {
                l.recoveryWillCommit(otid);
                try {
                    xares.commit(xid, false);
                } catch (XAException ex) {
                    failure = ex;
                }
                l.recoveryDidCommit(otid, failure);
            } else if (state == RecoveryStore.STATE_ROLLBACK) {
                l.recoveryWillRollback(otid);
                try {
                    xares.rollback(xid);
                } catch (XAException ex) {
                    failure = ex;
                }
                l.recoveryDidRollback(otid, failure);
            } else {
                // prepare began but no decision was logged: the branch is undone
                l.recoveryWillUnprepare(otid);
                try {
                    xares.rollback(xid);
                } catch (XAException ex) {
                    failure = ex;
                }
                l.recoveryDidUnprepare(otid, failure);
            }
            if (failure != null) {
                log.warn("recovery of " + xid + " failed", failure);
            } else {
                log.info("recovered " + xid + (state == RecoveryStore.STATE_COMMIT ? ": committed" : ": rolled back"));
            }
        }
    }

    /**
     * The JTSKernlet's listener when it offers one, else one that does nothing.
     */
    JTSEventListener getListener() {
        if (listener == null) {
            try {
                listener = (JTSEventListener) ((BeanContextServices) getBeanContext())
                    .getService(this, this, JTSEventListener.class, null, this);
            } catch (TooManyListenersException ex) {
            }
            if (listener == null) {
                return new NullJTSEventListener();
            }
        }
        return listener;
    }

    protected void serviceRevoked(Class serviceClass) {
        super.serviceRevoked(serviceClass);
        if (serviceClass == JTSEventListener.class) listener = null;
    }

    public Iterator getCurrentServiceSelectors(BeanContextServices bcs, Class serviceClass) {
        return new ArrayList().iterator();
    }

    public Object getService(BeanContextServices bcs, Object requestor, Class serviceClass, Object serviceSelector) {
        if (serviceClass == RecoveryManager.class) return manager;
        return null;
    }

    public void releaseService(BeanContextServices bcs, Object requestor, Object service) {
    }
}
