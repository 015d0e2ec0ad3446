/*
 * Tracks the XAResources enlisted in one JTATransaction and gives each resource its own
 * XATransactionBranch. Enlisting maps a new resource to a branch from getBranch, delisting with
 * TMSUCCESS or TMFAIL removes the mapping and pushes the branch onto endedBranches, and later
 * enlistments take branches from that stack before asking the transaction for a new one. XA errors
 * are turned into JTA exceptions by Util.translateException, and rollback errors also mark the
 * transaction rollback-only.
 */
package com.obnefen.eas.jta;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.Map;

import javax.transaction.RollbackException;
import javax.transaction.SystemException;
import javax.transaction.xa.XAException;
import javax.transaction.xa.XAResource;

import org.apache.log4j.Category;

class TwoPhaseXAResourceManager extends XAResourceManager {

    static Category log = Category.getInstance(TwoPhaseXAResourceManager.class);
    JTATransaction transaction;
    XAResource anyResource;
    /**
     * Identity-keyed, so each resource object gets its own entry even if another one is equals()
     * to it.
     */
    Map resourceMap = new IdentityHashMap();
    boolean resourceRegistered;


    TwoPhaseXAResourceManager(JTATransaction tx) {
	this.transaction = tx;
    }


    int resourceCount() {
	return this.resourceMap.size();
    }


    boolean hasResource(XAResource res) {
	return this.resourceMap.containsKey(res);
    }


    /**
     * Asks the most recently enlisted resource; returns false before any enlistment and turns an
     * XAException into SystemException.
     */
    boolean isSameRM(XAResource res) throws SystemException {
	if (anyResource == null) {
	    return false;
	}
	try {
	    boolean result = anyResource.isSameRM(res);
	    if ((!result) && (log.isDebugEnabled())) {
		log.debug(new StringBuffer().
			  append("NOT SAME resource manager: ").
			  append("res1=").append(this.anyResource).append("; ").
			  append("res2=").append(res).toString());
	    }
	    return result;
	} catch (XAException ex) {
	    throw new SystemException(ex.toString());
	}
    }


    /**
     * Unlike the one-phase manager, each newly seen resource gets its own branch here.
     */
    XATransactionBranch getBranchAssociation(XAResource res, boolean create) 
	throws SystemException {

	XATransactionBranch result 
	    = (XATransactionBranch)this.resourceMap.get(res);
	if ((result == null) && create) {
	    result = getBranch();
	    this.resourceMap.put(res, result);
	    this.anyResource = res;
	}
	return result;
    }


    /**
     * Every ended association parks its branch, not only the last one.
     */
    void endBranchAssociation(XAResource res) {
	XATransactionBranch branch 
	    = (XATransactionBranch)this.resourceMap.remove(res);
	if (branch == null) {
	    throw new IllegalStateException(new StringBuffer().
					    append("no branch association for ").
					    append(res).toString());
	}
	branchEnded(branch);
    }


    /**
     * Used as a stack: after ending A's branch then B's, the next getBranch returns B's branch.
     */
    ArrayList endedBranches = new ArrayList(1);

    XATransactionBranch getBranch() 
	throws SystemException,
	IllegalStateException {

	if (this.endedBranches.size() != 0) {
	    return (XATransactionBranch)this.endedBranches.
		remove(this.endedBranches.size() - 1);
	} else {
	    return this.transaction.getNewBranch();
	}
    }


    void branchEnded(XATransactionBranch branch) {
	this.endedBranches.add(branch);
    }


    boolean enlistResource(XAResource res)
	throws RollbackException,
	IllegalStateException,
	SystemException {

	if (log.isDebugEnabled()) {
	    log.debug(new StringBuffer().
		      append("enlisting ").
		      append(res).toString());
	}
	XATransactionBranch branch = getBranchAssociation(res, true);
	try {
	    branch.enlist(res);
	} catch (XAException ex) {
	    Exception ex2 = Util.translateException(ex);
	    if (ex2 instanceof SystemException) {
		throw (SystemException)ex2;
	    } else if (ex2 instanceof RollbackException) {
		// Marks the transaction rollback-only before rethrowing, so it cannot commit after a
		// failed enlist.
		this.transaction.setRollbackOnly();
		throw (RollbackException)ex2;
	    } else {
		IllegalStateException iex = 
		    new IllegalStateException(ex2.toString());
		iex.initCause(ex2);
		throw iex;
	    }
	}
	if (log.isDebugEnabled()) {
	    log.debug(new StringBuffer().
		      append("enlisting ").
		      append(res).
		      append(" => succes").toString());
	}
	return true;
    }
    

    boolean delistResource(XAResource res, int flag)
	throws SystemException,
	IllegalStateException {

	if (log.isDebugEnabled()) {
	    log.debug(new StringBuffer().
		      append("delisting ").
		      append(res).toString());
	}
	XATransactionBranch branch = getBranchAssociation(res, false);
	if (branch == null) {
	    throw new IllegalStateException(
					    "wrongfully delisting a resource which is unknown to the " +
					    "transaction."
						);
	}
	try {
	    branch.delist(res, flag);
	} catch (XAException ex) {
	    log.error("exception during delist", ex);
	    if (Util.isRollbackException(ex)) {
		// Failures while marking rollback-only are swallowed so that the translated delist
		// exception is what propagates.
		try {
		    this.transaction.setRollbackOnly();
		} catch (Exception e) {
		}
	    }
	    Exception ex2 = Util.translateException(ex);
	    if (ex2 instanceof SystemException) {
		throw (SystemException)ex2;
	    } else if (ex2 instanceof IllegalStateException) {
		throw (IllegalStateException)ex2;
	    } else {
		throw new IllegalStateException(new StringBuffer().
						append("unexpected exception ").
						append(ex).
						toString());
	    }
	} finally {
	    // Runs even when delist threw: TMSUCCESS or TMFAIL ends the association, while TMSUSPEND
	    // alone gives zero here and keeps it.
	    if ((flag & (XAResource.TMSUCCESS | XAResource.TMFAIL)) != 0) {
		endBranchAssociation(res);
	    }
	}
	if (log.isDebugEnabled()) {
	    log.debug(new StringBuffer().
		      append("delisting ").
		      append(res).
		      append(" => succes").toString());
	}
	return true;
    }


    void delistDanglingResources(int flag)
	throws IllegalStateException, SystemException {

	if (this.resourceMap.size() == 0) {
	    return;
	}
	// Keys are copied first because delisting with an ending flag removes entries during the loop;
	// an exception stops the loop at that resource.
	XAResource[] resources = new XAResource[this.resourceMap.size()];
	this.resourceMap.keySet().toArray(resources);
	for (int i=0; i<resources.length; i++) {
	    delistResource(resources[i], flag);
	}
    }
}
