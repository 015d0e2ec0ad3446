/*
 * Records two-phase commits keyed either by an XA Xid or a CORBA otid_t: begin with an id, record
 * prepare success, then mark the end. recover takes an XAResource and may throw XAException.
 */
package com.obnefen.eas.api.service;

import javax.transaction.xa.XAException;
import javax.transaction.xa.XAResource;
import javax.transaction.xa.Xid;

import org.omg.CosTransactions.otid_t;

public interface RecoveryManager {
	void twoPhaseBegin(Xid xid, long id);
	void twoPhasePrepared(Xid xid, boolean success);
	void twoPhaseEnded(Xid xid);
	
	void recover(XAResource resource) throws XAException;
	
	void twoPhaseBegin(otid_t otid, long id);
	void twoPhasePrepared(otid_t otid, boolean success);
	void twoPhaseEnded(otid_t otid);
}
