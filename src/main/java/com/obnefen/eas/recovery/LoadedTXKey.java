/*
 * Key rebuilt from the format id, global id and branch qualifier read out of a recovery store
 * record, keeping the arrays it is given. asOTID joins them into a cached otid_t with the same
 * layout JTATXKey builds, so a loaded key and a live JTA key with the same ids produce matching
 * otid_t values.
 */
package com.obnefen.eas.recovery;

import com.obnefen.util.ArrayReference;

import org.omg.CosTransactions.otid_t;

/**
 * Transaction identifier loaded from the recovery store.
 */
class LoadedTXKey extends TXKey {

    int formatid;
    byte[] global;
    byte[] branch;
    /**
     * Cache for asOTID; filled on its first call.
     */
    otid_t otid;

    LoadedTXKey(int format, byte[] g, byte[] b) {
        this.formatid = format;
        this.global = g;
        this.branch = b;
    }

    public int getFormatId() {
        return formatid;
    }

    void getGlobalAndBranch(ArrayReference global, ArrayReference branch) {
        global.set(this.global);
        branch.set(this.branch);
    }

    boolean equals(ArrayReference gref, ArrayReference bref) {
        // True only when both stored arrays match the given references.
        if (gref.equals(global) == false) return false;
        if (bref.equals(branch) == false) return false;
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

        // Keys built by RecoveryRecord.read always have non-null arrays, possibly empty, so an
        // empty branch takes this path and the tid is the global id alone.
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
        // Returns the stored array itself, so a caller that changes it changes this key.
        return global;
    }

    public byte[] getBranchQualifier() {
        return branch;
    }
}
