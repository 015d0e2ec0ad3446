/*
 * Adapts RecoveryManager calls to the RecoveryKernlet. Each two-phase notification wraps its
 * transaction id in a TXKey, a JTATXKey for an XA Xid or a JTSTXKey for a CORBA otid_t, so the
 * kernlet handles both kinds through one key type; recover hands the XA resource to the kernlet
 * unchanged.
 */
package com.obnefen.eas.recovery;

import com.obnefen.eas.api.service.RecoveryManager;

import javax.transaction.xa.XAException;
import javax.transaction.xa.XAResource;
import javax.transaction.xa.Xid;

import org.apache.log4j.Category;
import org.omg.CosTransactions.otid_t;

/**
 * Needs to delegate all calls to the RecoveryKernlet.
 */
public class DefaultRecoveryManager implements RecoveryManager {

    static Category log = Category.getInstance(DefaultRecoveryManager.class);

    RecoveryKernlet kernlet;

    public DefaultRecoveryManager(RecoveryKernlet kernlet) {
        this.kernlet = kernlet;
    }

    /**
     * Each call builds a new key, so the kernlet can only match begin, prepared and ended calls
     * for one transaction by key value, not by identity.
     */
    public void twoPhaseBegin(Xid xid, long abstimeout) {
        kernlet.doTwoPhaseBegin(new JTATXKey(xid), abstimeout);
    }

    public void twoPhasePrepared(Xid xid, boolean commit) {
        kernlet.doTwoPhasePrepared(new JTATXKey(xid), commit);
    }

    public void twoPhaseEnded(Xid xid) {
        kernlet.doTwoPhaseEnded(new JTATXKey(xid));
    }

    public void twoPhaseBegin(otid_t otid, long abstimeout) {
        kernlet.doTwoPhaseBegin(new JTSTXKey(otid), abstimeout);
    }

    public void twoPhasePrepared(otid_t otid, boolean commit) {
        kernlet.doTwoPhasePrepared(new JTSTXKey(otid), commit);
    }

    public void twoPhaseEnded(otid_t otid) {
        kernlet.doTwoPhaseEnded(new JTSTXKey(otid));
    }

    public void recover(XAResource xares) throws XAException {
        kernlet.doRecovery(xares);
    }
}
