/*
 * Implements Xid from an OTS otid_t and an int branch number. The format ID is taken from the
 * otid, the global transaction ID is the tid bytes that come before bqual_length, and the branch
 * qualifier is the branch number as four big-endian bytes. Both byte arrays are built on first use
 * and cached, and the cached array itself is returned. equals compares another XID by branch and
 * otid fields, and a foreign Xid by format and both byte arrays; hashCode uses only the global
 * transaction bytes.
 */
package com.obnefen.eas.jta;

import java.io.Serializable;
import java.util.Arrays;

import javax.transaction.xa.Xid;

import org.omg.CosTransactions.otid_t;

/** The Xid class, which identifies a particular branch.
 */
public final class XID
    implements Xid,
	       Serializable
{
    /** The OTS transaction identifier; the branch number forms the
     *  branch qualifier.
     */
    otid_t otid;
    /**
     * Serves as the branch qualifier through getBranchQualifier.
     */
    int branch;

    XID(otid_t otid, int branch) {
	this.otid    = otid;
	this.branch = branch;
    }
    
    public String toString() {
	StringBuffer buf = new StringBuffer("XID format=");
	buf.append(Integer.toHexString(getFormatId()));
	{
	    byte[] gtrid = getGlobalTransactionId();
	    buf.append(" gtrid=");
	    for (int i = 0; i < gtrid.length; i++) {
		buf.append(twoDigitHex(gtrid[i]));
	    }
	}
	{
	    byte[] bqual = getBranchQualifier();
	    buf.append(" bqual=");
	    for (int i = 0; i < bqual.length; i++) {
		buf.append(twoDigitHex(bqual[i]));
	    }
	}
	return buf.toString();
    }

    String twoDigitHex(byte b) {
	// Writes the high nibble, then the low one; for example, byte -1 gives "FF" and byte 10 gives
	// "0A".
	return "" + hex[0xf & (b >> 4)] + hex[0xf & b];
    }

    static private char[] hex = 
    {
	'0','1','2','3','4','5','6','7',
	'8','9','A','B','C','D','E','F'
    };    

    public int getFormatId()
    {
	return otid.formatID;
    }
	
    byte bqual[];
    public byte[] getBranchQualifier()
    {
	// The most significant byte comes first; for example, branch 258 gives 00 00 01 02.
	if (bqual == null) {
	    bqual = new byte[4];
	    bqual[0] = (byte) (branch >>> 24);
	    bqual[1] = (byte) (branch >>> 16);
	    bqual[2] = (byte) (branch >>> 8);
	    bqual[3] = (byte) (branch);		
	}
	return bqual;
    }
	
    byte gtrid[];
    public byte[] getGlobalTransactionId()
    {
	if (gtrid == null) {
	    // The first tid.length - bqual_length bytes of tid. For example, a 20-byte tid with
	    // bqual_length 4 yields 16 bytes from offset 0. bqual_length must not exceed tid.length.
	    gtrid = new byte[otid.tid.length - otid.bqual_length];
	    System.arraycopy(otid.tid,
			     0, 
			     gtrid,
			     0, 
			     otid.tid.length - otid.bqual_length);
	}
	return gtrid;
    }

    public boolean isSameGlobalTransaction(Xid xo)
    {
	// For another XID, the tid prefixes are compared in place without building gtrid arrays; any
	// other Xid is compared through getGlobalTransactionId.
	if (xo instanceof XID) {
	    XID other = (XID) xo;
	    byte[] data1 = otid.tid;
	    byte[] data2 = other.otid.tid;
	    int size1 = data1.length - otid.bqual_length;
	    int size2 = data2.length - other.otid.bqual_length;
	    if (size1 != size2) return false;
	    for (int i = 0; i < size1; i++) {
	       	if (data1[i] != data2[i]) {
		    return false;
		}
	    }
	    return true;
	} else {
	    return Arrays.equals(getGlobalTransactionId(),
				 xo.getGlobalTransactionId());
	}
    }

    int hashCode;

    public int hashCode()
    {
	// A shift-and-xor over the gtrid bytes; for example, bytes 1 and 2 give (0<<1)^1 = 1 and then
	// (1<<1)^2 = 0. A result of 0 is not distinguished from "not yet computed", so that value is
	// recomputed on each call.
	if (hashCode == 0) {
	    byte[] data = otid.tid;
	    int code = 0;
	    int size = otid.tid.length - otid.bqual_length;
	    for (int i = 0; i < size; i++) {
		code = (code << 1) ^ data[i];
	    }
	    hashCode = code;
	}
	return hashCode;
    }
    
    public boolean equals(Object other)
    {
	if (other == this) return true;
	// Two XIDs match on branch and on formatID, bqual_length and tid; any other Xid must match
	// format ID, branch qualifier and global transaction bytes.
	if (other instanceof XID) {
	    XID ox = (XID) other;
	    if (branch != ox.branch) return false;
   	    return Util.equal(otid,ox.otid);
	} else if (other instanceof Xid) {
	    Xid xid = (Xid) other;
	    if ((getFormatId() == xid.getFormatId()) &&
		Arrays.equals(getBranchQualifier(),xid.getBranchQualifier()) &&
		Arrays.equals(getGlobalTransactionId(),xid.getGlobalTransactionId())) {
		return true;
	    } else {
		return false;
	    }
	}
	return false;
    }
  
}
