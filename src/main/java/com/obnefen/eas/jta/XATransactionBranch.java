/*
 * Manages one local transaction branch, named by a single Xid, across any number of XAResources,
 * and serves it as a CosTransactions Resource. enlist and delist drive XAResource.start and end
 * and record each resource's state in an identity-keyed map; lastUsed holds the most recently
 * started or resumed resource, and every completion call (prepare, commit, one-phase commit,
 * rollback, forget) goes to that resource alone. beforeCompletionCheck ends resources that are
 * still associated before prepare, rollback and one-phase commit. getObject creates a ResourceImpl
 * that forwards each CORBA call back to the branch, and the completion paths unexport it. XA
 * failures become CosTransactions heuristic exceptions, TRANSACTION_ROLLEDBACK or UNKNOWN.
 */
package com.obnefen.eas.jta;

import com.obnefen.util.corba.POAObject;

import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.Map;

import javax.transaction.xa.XAException;
import javax.transaction.xa.XAResource;
import javax.transaction.xa.Xid;

import org.apache.log4j.Category;
import org.omg.CORBA.TRANSACTION_ROLLEDBACK;
import org.omg.CORBA.UNKNOWN;
import org.omg.CosTransactions.HeuristicCommit;
import org.omg.CosTransactions.HeuristicHazard;
import org.omg.CosTransactions.HeuristicMixed;
import org.omg.CosTransactions.HeuristicRollback;
import org.omg.CosTransactions.NotPrepared;
import org.omg.CosTransactions.Resource;
import org.omg.CosTransactions.ResourcePOA;
import org.omg.CosTransactions.Vote;
import org.omg.PortableServer.POA;

/**
 * Class representing one local branch of a transaction.
 */
class XATransactionBranch extends ResourcePOA
{
    /** Mapping from XAResources to their states.
    */
    Map assocMap = new IdentityHashMap();

    /**
     * The same Xid is passed to every start, end, prepare, commit, rollback and forget this branch
     * issues.
     */
    Xid xid;

    /**
     * Null until enlist succeeds once; while it is null, prepare votes read-only, and commit and
     * rollback make no XA call.
     */
    XAResource lastUsed;

    /**
     * Set after the first successful start, so every later resource joins with TMJOIN instead of
     * starting with TMNOFLAGS.
     */
    boolean used;

    /**
     * Created lazily by getObject. It is unexported and cleared when rollback, commit or forget
     * finishes, even by exception, or when prepare votes read-only or rollback.
     */
    ResourceImpl self; // Own CORBA identity.

    /** Ends every resource that has not been delisted properly,
     *  resuming suspended ones first, and clears all associations.
     *  Returns whether the branch can still be committed.
     */
    boolean beforeCompletionCheck(boolean commit)
    {
	// Entries are removed through the iterator during the loop, and the clear at the end drops the
	// rest whatever happens.
	Iterator iter = assocMap.entrySet().iterator();
	while (iter.hasNext()) {
	    Map.Entry ent = (Map.Entry) iter.next();
	    XAResource res = (XAResource) ent.getKey();
	    Integer stateObject = (Integer) ent.getValue();
	    int state;
	    
	    if (stateObject == null) continue;
	    state = stateObject.intValue();
	    switch (state) {
	    // A suspended resource is resumed first and then ended like an associated one below. If
	    // the resume fails, a rollback-range code drops the entry and forces a rollback result,
	    // any other code leaves commit as it was, and in both cases no end is attempted.
	    case STATE_ASSOCIATED_SUSPENDED:
		try {
		    res.start(xid, XAResource.TMRESUME);
		    /* Will be dissociated in a while. */
		} catch (XAException ex) {
		    if (Util.isRollbackException(ex)) {
			iter.remove();
			commit = false;
		    }
		    log.error("exception trying to resume retsource " +
			      "not properly delisted; errorCode=" + 
			      ex.errorCode,
			      ex);
		    continue;
		}
		break;
	    case STATE_ASSOCIATED: /* Everything smooth */
		break;
	    // Not-associated resources need no end.
	    default:
		continue;
	    }

	    log.debug("resource " + res +
		      " not delisted properly, " +
		      "state=" + STATE_NAME[state]);

	    // Once commit turns false, every later resource is ended with TMFAIL. For example, with
	    // two associated resources, if the first end(TMSUCCESS) throws, the second is ended with
	    // TMFAIL and the method returns false.
	    if (commit) {
		try {
		    res.end(xid, XAResource.TMSUCCESS);
		} catch (XAException ex) {
		    log.error("exception in implicit delist " +
			      "errorCode=" + ex.errorCode,
			      ex);
		    commit = false;
		}
	    } else {
		try {
		    res.end(xid, XAResource.TMFAIL);
		} catch (XAException ex) {
		    log.warn("exception in implicit delist " +
			      "errorCode=" + ex.errorCode,
			      ex);
		}
	    }
	}
	// Clearing the map means any later completion call finds nothing left to end.
	assocMap.clear();
	return commit;
    }

    /** States for Xid associations. 
     */

    /** This particular XAResource is not involved in the transaction.
     *  The Xid has not been started on this resource, or has been ended.
     */
    static final int STATE_NOT_ASSOCIATED = 0;

    /** The XAResource has been started and has been neither ended
     *  nor suspended.
     */
    static final int STATE_ASSOCIATED = 1;

    /** The XAResource has been started and suspended (see TMSUSPEND
     *  and TMRESUME of XAResource.end).
     */
    static final int STATE_ASSOCIATED_SUSPENDED = 2;

    /** Texts corresponding to the state constants, e.g.
     *  <code>STATE_ASSOCIATED</code> has the text "ASSOCIATED".
     *  Used in error messages.
     */
    static final String STATE_NAME[] = 
    { "NOT_ASSOCIATED", "ASSOCIATED", "ASSOCIATED_SUSPENDED" };

    /** Obtain the state (association) of some resource wrt. this
     *  branch.
     *  @see #STATE_NOT_ASSOCIATED
     *  @see #STATE_ASSOCIATED
     *  @see #STATE_ASSOCIATED_SUSPENDED
     */
    int getAssociation(XAResource res) {
	// setAssociation never stores STATE_NOT_ASSOCIATED, so a missing entry is how that state is
	// represented; the map holds only associated and suspended resources.
	Integer state = (Integer) assocMap.get(res);
	if (state == null) {
	    return STATE_NOT_ASSOCIATED;
	} else {
	    return state.intValue();
	}
    }

    void setAssociation(XAResource res,int state) {
	if (state == STATE_NOT_ASSOCIATED) {
	    assocMap.remove(res);
	} else {
	    assocMap.put(res,new Integer(state));
	}	
    }
    
    XATransactionBranch(Xid xid) {
	this.xid = xid;
	used     = false;
    }

    boolean isUsed() {
	return used;
    }

    /** Start this resource for the branch.
     */
    void enlist(XAResource xares)
	throws XAException, IllegalStateException {

   	// A new resource is started, a suspended one is resumed, and one that is already associated is
   	// rejected with IllegalStateException.
   	switch (getAssociation(xares)) {
	case STATE_NOT_ASSOCIATED:
            /* Join the branch if it has already been started on a resource */

	    try {
		if (isUsed()) {
		    xares.start(xid, XAResource.TMJOIN);
		} else {
		    xares.start(xid, XAResource.TMNOFLAGS);
		}
		// State is recorded only after start succeeds, so a failed start leaves the resource
		// unrecorded.
		used       = true;
		setAssociation(xares,STATE_ASSOCIATED);
		lastUsed  = xares;
		return;
	    } catch (XAException ex) {
		// Only a rollback-range failure clears the association; other failures leave the recorded
		// state as it was.
		if (Util.isRollbackException(ex)) {
		    setAssociation(xares,STATE_NOT_ASSOCIATED);
		}
		throw ex;
	    }

	case STATE_ASSOCIATED_SUSPENDED:
	    try {
		xares.start(xid,XAResource.TMRESUME);
		setAssociation(xares,STATE_ASSOCIATED);
		lastUsed  = xares;
	    } catch (XAException ex) {
		if (Util.isRollbackException(ex)) {
		    setAssociation(xares,STATE_NOT_ASSOCIATED);
		}
		throw ex;
	    }
	    break;
	default:
	    throw new IllegalStateException("illegal branch state for start; " +
					    "state is " + 
					    STATE_NAME[getAssociation(xares)]);
	}	
    }

    /** Stop this resource for the branch. Upon a rollback error, the
     *  association is reset.
     */
    void delist(XAResource xares,int flags)
	throws XAException, IllegalStateException {

	// Only the TMSUSPEND bit is tested; the remaining flags, such as TMSUCCESS or TMFAIL, are
	// passed to end unchanged.
	boolean suspend = (flags & XAResource.TMSUSPEND) != 0;

	switch (getAssociation(xares)) {
	case STATE_ASSOCIATED:
	    try {
		// On success, TMSUSPEND moves the resource to the suspended state, and any other flag
		// removes its entry.
		xares.end(xid, flags);
		if (suspend) {
		    setAssociation(xares,STATE_ASSOCIATED_SUSPENDED);
		} else {
		    setAssociation(xares,STATE_NOT_ASSOCIATED);
		}
		return;
	    } catch (XAException ex) {
		if (Util.isRollbackException(ex)) {
		    setAssociation(xares,STATE_NOT_ASSOCIATED);
		}
		throw ex;
	    }
	case STATE_NOT_ASSOCIATED:
	    throw new IllegalStateException("illegal branch state for end; " +
					    "state is " + 
					    STATE_NAME[getAssociation(xares)]);

	case STATE_ASSOCIATED_SUSPENDED:
	    // A suspended association may be ended with TMSUCCESS or TMFAIL, but suspending it a
	    // second time is rejected.
	    if (!suspend) {
		try {
		    xares.end(xid, flags);
		    setAssociation(xares,STATE_NOT_ASSOCIATED);
		    return;
		} catch (XAException ex) {
		    if (Util.isRollbackException(ex)) {
			setAssociation(xares,STATE_NOT_ASSOCIATED);
		    }
		    throw ex;
		}
	    } else {
		throw new IllegalStateException("Trying to suspend " +
						"an already suspended " +
						"branch");
	    }
	}
    }    

    //
    // Transaction interface of branch:
    //

    public Vote prepare()
	throws HeuristicMixed,
	       HeuristicHazard
    {
	Vote vote = prepare0();
	// A read-only or rollback vote ends this branch's part in the protocol, so the CORBA object is
	// released at once; a commit vote keeps it for the second phase.
	if (vote.value() != Vote._VoteCommit && self != null) {
	    ((POAObject) self).unexport();
	    self = null;
	}
	return vote;
    }

    private Vote prepare0()
	throws HeuristicMixed,
	       HeuristicHazard
    {
	if (lastUsed == null)
	    return Vote.VoteReadOnly;

	try {
	    xaDebug("prepare");
	    
	    // If ending the leftover resources fails, the branch is rolled back through lastUsed and
	    // votes rollback; a failure during that rollback is only logged.
	    boolean commitOk = beforeCompletionCheck(true);

	    if (!commitOk) {
		xaDebug("prepare => failed completion check => tollback");
		try {
		    lastUsed.rollback(xid);
		} catch (XAException rex) {
		    log.warn("exception rolling back branch; errorCode=" +
			     rex.errorCode, rex);
		}
		return Vote.VoteRollback;
	    }

	    int vote = lastUsed.prepare(xid);
	    xaDebug("prepare => " + vote);

	    // XA_RDONLY maps to VoteReadOnly and XA_OK to VoteCommit; any other return value raises
	    // UNKNOWN.
	    if (vote == XAResource.XA_RDONLY)
		return Vote.VoteReadOnly;
	    if (vote == XAResource.XA_OK)
		return Vote.VoteCommit;
	    throw new UNKNOWN("prepare returns " + vote);
	} catch (XAException ex) {
	    switch (ex.errorCode)
	    {
	    case XAException.XA_HEURMIX:
		throw new HeuristicMixed();

	    case XAException.XA_HEURHAZ:
		throw new HeuristicHazard();

	    default:
		// A rollback-range code gives a rollback vote instead of an exception; any other code
		// raises UNKNOWN with the translated text and the XAException as its cause.
		if (Util.isRollbackException(ex)) {
		    return Vote.VoteRollback;
		} else {
		    UNKNOWN uex = new UNKNOWN(Util.translateException(ex).toString());
		    uex.initCause(ex);
		    throw uex;
		}
	    }
	} 
    }

    /** Rollback the transaction, ending any resources that were not
     *  delisted properly.
     */
    public void rollback()
	throws HeuristicCommit,
	       HeuristicMixed,
	       HeuristicHazard
    {
	try {
	    xaDebug("rollback");
	    // Passing false makes every leftover association end with TMFAIL, and the result is
	    // ignored because the branch is rolled back anyway.
	    beforeCompletionCheck(false);
	    if (lastUsed != null)
		lastUsed.rollback(xid);
	} catch (XAException ex) {
	    switch (ex.errorCode)
	    {
	    case XAException.XA_HEURCOM:
		throw new HeuristicCommit();
	    case XAException.XA_HEURMIX:
		throw new HeuristicMixed();
	    case XAException.XA_HEURHAZ:
		throw new HeuristicHazard();
	    default:
		if (Util.isRollbackException(ex)) {
		    throw new TRANSACTION_ROLLEDBACK();
		} else {
		    UNKNOWN uex = new UNKNOWN(Util.translateException(ex).toString());
		    
		    uex.initCause(ex);
		    throw uex;
		}
	    }
	} finally {
	    // The finally block releases the CORBA object whether the rollback succeeds or throws.
	    if (self != null) {
		((POAObject) self).unexport();	
		self = null;
	    }
	}
    }

    public void commit()
	throws NotPrepared,
	       HeuristicRollback,
	       HeuristicMixed,
	       HeuristicHazard
    {
	commit0();
    }

    private void commit0()
	throws NotPrepared,
	       HeuristicRollback,
	       HeuristicMixed,
	       HeuristicHazard
    {
	try {
	    xaDebug("commit (two-phase)");
	    // No association check is done here; when prepare ran first, its beforeCompletionCheck
	    // already cleared assocMap.
	    if (lastUsed != null)
		lastUsed.commit(xid, false);
	} catch (XAException ex) {
	    switch (ex.errorCode)
	    {
	    case XAException.XA_HEURMIX:
		throw new HeuristicMixed();
	    case XAException.XA_HEURHAZ:
		throw new HeuristicHazard();
	    case XAException.XA_HEURRB:
		throw new HeuristicRollback();
	    // XA_RBPROTO lies inside the rollback range, so this case must come before the default
	    // branch or it would become TRANSACTION_ROLLEDBACK.
	    case XAException.XA_RBPROTO:
		throw new NotPrepared();
	    default:
		if (Util.isRollbackException(ex)) {
		    throw new TRANSACTION_ROLLEDBACK();
		} else {
		    UNKNOWN exx = 
			new UNKNOWN(Util.translateException(ex).toString());
		    try { exx.initCause(ex); } catch (Exception f) { }
		    throw exx;
		}
	    }
	} finally {
	    if (self != null) {
		((POAObject) self).unexport();	
		self = null;
	    }
	}
    }

    public void commit_one_phase()
	throws HeuristicHazard
    {
	commit_one_phase0();
    }

    private void commit_one_phase0()
	throws HeuristicHazard
    {
	try {
	    xaDebug("commit (one-phase)");
	    // When the check fails, the branch is rolled back and TRANSACTION_ROLLEDBACK is thrown; it
	    // is not an XAException, so it passes the catch below unchanged.
	    if (!beforeCompletionCheck(true)) {
		if (lastUsed != null)
		    lastUsed.rollback(xid);
		throw new TRANSACTION_ROLLEDBACK();
	    }
	    if (lastUsed != null)
		lastUsed.commit(xid, true);
	} catch (XAException ex) {
	    // Only HeuristicHazard is declared, so other heuristic codes, which lie outside the
	    // rollback range, end up as UNKNOWN.
	    switch (ex.errorCode) {
	    case XAException.XA_HEURHAZ:
		throw new HeuristicHazard();
	    default:
		if (Util.isRollbackException(ex)) {
		    throw new TRANSACTION_ROLLEDBACK();
		} else {
		    throw new UNKNOWN(Util.translateException(ex).toString());
		}
	    }   
	} finally {
	    if (self != null) {
		((POAObject) self).unexport();	
		self = null;
	    }
	}
    }

    public void forget()
    {
	forget0();
    }
    private void forget0()
    {
	try {
	    xaDebug("forget");
	    // forget goes only to lastUsed, and any XA error becomes UNKNOWN.
	    lastUsed.forget(xid);
	} catch (XAException ex) {
	    throw new UNKNOWN(Util.translateException(ex).toString());
	} finally {
	    if (self != null) {
		((POAObject) self).unexport();	
		self = null;
	    }
	}
    }
    private void xaDebug(String args) {
	// The message string is built only when debug output is enabled.
	if (log.isDebugEnabled()) {
	    log.debug("xaDebug: \n" +
		      " XAResource = " + lastUsed + "\n" +
		      " Xid = " + xid + "\n" +
		      " args = " + args);
	}
    }

    /** CORBA Resource that delegates to its transaction branch.
    */
    static final class ResourceImpl extends POAObject implements Resource 
    {
	/**
	 * Holds the branch that every Resource call below is forwarded to, so the branch's clearing of
	 * self applies to this object.
	 */
	final XATransactionBranch transactionBranch;
	ResourceImpl(XATransactionBranch tb, POA poa) {
	    super(tb, poa);
	    transactionBranch = tb;
	}

	public Vote prepare()
	    throws HeuristicMixed, HeuristicHazard {
	    return transactionBranch.prepare();
	}
	public void rollback()
	    throws HeuristicCommit, HeuristicMixed, HeuristicHazard {
	    transactionBranch.rollback();
	}
	public void commit()
	    throws NotPrepared, HeuristicRollback,
		   HeuristicMixed, HeuristicHazard {
	    transactionBranch.commit();
	}
	public void commit_one_phase()
	    throws HeuristicHazard {
	    transactionBranch.commit_one_phase();
	}	    
	public void forget() {
	    transactionBranch.forget();
	}
    }

    Resource getObject(POA poa) {
	// At most one ResourceImpl exists per branch at a time; after a completion method clears self,
	// the next call creates a new one.
	if (self == null) {
	    self = new ResourceImpl(this, poa);
	}

	return self;
    }

    static final Category log;

    private static Class loggerClass;

    static  {
	// Uses the same lookup as Util: a failed class lookup turns into NoClassDefFoundError during
	// class initialization.
	Class c = loggerClass;
	if (c == null) {
	    try { c = Class.forName("com.obnefen.eas.jta.XATransactionBranch"); }
	    catch (ClassNotFoundException e) { throw new NoClassDefFoundError(e.getMessage());
	    }
	    loggerClass = c;
	}
	log = Category.getInstance(c);
    }

}
