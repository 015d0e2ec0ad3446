/*
 * Presents a JTA Xid as a TXKey, reading format id, global id and branch qualifier from the Xid on
 * each call. asOTID builds an otid_t once and caches it, storing the global id followed by the
 * branch qualifier in one array, with the branch length marking where to split them.
 */
package com.obnefen.eas.recovery;

import com.obnefen.util.ArrayReference;

import javax.transaction.xa.Xid;

import org.omg.CosTransactions.otid_t;

/**
 * Wrapper for a transaction identifier of the JTA kind.
 */
class JTATXKey extends TXKey {

    Xid xid;
    /**
     * Cache for asOTID; null until its first call.
     */
    otid_t otid;

    JTATXKey(Xid xid) {
        this.xid = xid;
    }

    Xid getXid() {
        return xid;
    }

    public int getFormatId() {
        return xid.getFormatId();
    }

    void getGlobalAndBranch(ArrayReference global, ArrayReference branch) {
        global.set(xid.getGlobalTransactionId());
        branch.set(xid.getBranchQualifier());
    }

    /**
     * True only when both the global id and the branch qualifier match the given references.
     */
    boolean equals(ArrayReference global, ArrayReference branch) {
        if (global.equals(xid.getGlobalTransactionId()) == false) return false;
        if (branch.equals(xid.getBranchQualifier()) == false) return false;
        return true;
    }

    otid_t asOTID() {
        if (otid != null) {
            return otid;
        }
        //otid saves global and branch part is just a tag that says
        //where to divide both array together
        int f = getFormatId();
        byte[] g = getGlobalTransactionId();
        byte[] b = getBranchQualifier();

        // With no branch, the global id alone is the tid and bqual_length is 0; with a 4-byte
        // global and a 2-byte branch the tid has 6 bytes and bqual_length 2, split back at 6 - 2 =
        // 4.
        if (b == null || b.length == 0) {
            otid = new otid_t(f, 0, g);
        } else {
            byte[] d = new byte[g.length + b.length];

            System.arraycopy(g, 0, d, 0, g.length);
            System.arraycopy(b, 0, d, g.length, b.length);
            otid = new otid_t(f, b.length, d);
        }
        return otid;
    }

    public byte[] getGlobalTransactionId() {
        return xid.getGlobalTransactionId();
    }

    public byte[] getBranchQualifier() {
        return xid.getBranchQualifier();
    }
}
