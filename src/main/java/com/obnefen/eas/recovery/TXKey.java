package com.obnefen.eas.recovery;

import com.obnefen.util.ArrayReference;

import javax.transaction.xa.Xid;

import org.omg.CosTransactions.otid_t;

/**
 * Key of a RecoveryStore record: format id, global part and branch part of a transaction id,
 * whether it came as a JTA Xid, an OTS otid or from the store file. Keys of any kind are equal
 * when these three are, so a key read back from the file finds the record of the same
 * transaction.
 */
abstract class TXKey implements Xid {

    public abstract int getFormatId();

    /**
     * Points global and branch at the two parts, without copying.
     */
    abstract void getGlobalAndBranch(ArrayReference global, ArrayReference branch);

    abstract boolean equals(ArrayReference global, ArrayReference branch);

    abstract otid_t asOTID();

    public boolean equals(Object other) {
        if (other == this) return true;
        if (!(other instanceof TXKey)) return false;
        TXKey key = (TXKey) other;
        if (key.getFormatId() != getFormatId()) return false;
        ArrayReference g = new ArrayReference();
        ArrayReference b = new ArrayReference();
        key.getGlobalAndBranch(g, b);
        return equals(g, b);
    }

    public int hashCode() {
        ArrayReference g = new ArrayReference();
        ArrayReference b = new ArrayReference();
        getGlobalAndBranch(g, b);
        return (31 * g.hashCode() + b.hashCode()) ^ getFormatId();
    }

    public String toString() {
        ArrayReference g = new ArrayReference();
        ArrayReference b = new ArrayReference();
        getGlobalAndBranch(g, b);
        return "format=" + Integer.toHexString(getFormatId()) + " gtrid=" + g + " bqual=" + b;
    }
}
