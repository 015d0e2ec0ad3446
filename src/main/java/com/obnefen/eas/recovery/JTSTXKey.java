/*
 * Presents a CORBA otid_t as a TXKey. Its tid array holds the global id followed by the branch
 * qualifier, the last bqual_length bytes being the branch, so every method splits it at tid.length
 * - bqual_length.
 */
package com.obnefen.eas.recovery;

import com.obnefen.util.ArrayReference;

import org.omg.CosTransactions.otid_t;

class JTSTXKey extends TXKey {

    otid_t otid;

    JTSTXKey(otid_t otid) {
        this.otid = otid;
    }

    public int getFormatId() {
        return otid.formatID;
    }

    void getGlobalAndBranch(ArrayReference global, ArrayReference branch) {
        // Example: a 10-byte tid with bqual_length 4 gives bpos 6, global bytes 0 to 5 and branch
        // bytes 6 to 9.
        int bpos = (otid.tid.length - otid.bqual_length);

        global.set(otid.tid, 0, bpos);
        branch.set(otid.tid, bpos, otid.bqual_length);
    }

    boolean equals(ArrayReference global, ArrayReference branch) {
        int bpos = (otid.tid.length - otid.bqual_length);
        if (global.equals(otid.tid, 0, bpos) == false) return false;
        if (branch.equals(otid.tid, bpos, otid.bqual_length) == false) return false;
        return true;
    }

    otid_t asOTID() {
        return otid;
    }

    public byte[] getGlobalTransactionId() {
        int bpos = (otid.tid.length - otid.bqual_length);
        // Returns a new array copied out of tid; a bqual_length larger than tid.length makes bpos
        // negative and this allocation throws NegativeArraySizeException.
        byte[] result = new byte[bpos];

        System.arraycopy(otid.tid, 0, result, 0, bpos);
        return result;
    }

    public byte[] getBranchQualifier() {
        int bpos = (otid.tid.length - otid.bqual_length);
        byte[] result = new byte[otid.bqual_length];

        System.arraycopy(otid.tid, bpos, result, 0, otid.bqual_length);
        return result;
    }
}
