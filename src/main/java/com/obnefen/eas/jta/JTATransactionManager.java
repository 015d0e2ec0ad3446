/*
 * Keeps each thread's JTA transaction association on top of a CORBA transaction service. The
 * thread-local `current` holds either a JTATransaction or a raw PropagationContext;
 * getTransactionNoCheck turns a context into a JTATransaction through txMap, which matches
 * contexts by global transaction id so that every context of one global transaction maps to one
 * object. begin asks the TransactionFactory for a new Control and stores only its context, while
 * commit, rollback and suspend clear the association. The Sender and Receiver callbacks,
 * registered in identifyORB, copy the thread's context into outgoing requests and replies and
 * install the context from incoming ones. The kernlet is told when a transaction begins, commits
 * or rolls back.
 */
package com.obnefen.eas.jta;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Map;
import java.util.Properties;

import javax.jts.TransactionService;
import javax.transaction.HeuristicMixedException;
import javax.transaction.HeuristicRollbackException;
import javax.transaction.InvalidTransactionException;
import javax.transaction.NotSupportedException;
import javax.transaction.RollbackException;
import javax.transaction.Status;
import javax.transaction.SystemException;
import javax.transaction.Transaction;
import javax.transaction.TransactionManager;
import javax.transaction.UserTransaction;

import org.apache.log4j.Category;
import org.omg.CORBA.Any;
import org.omg.CORBA.Environment;
import org.omg.CORBA.LocalObject;
import org.omg.CORBA.ORB;
import org.omg.CORBA.Policy;
import org.omg.CORBA.PolicyError;
import org.omg.CORBA.TSIdentification;
import org.omg.CORBA.TSIdentificationOperations;
import org.omg.CORBA.TSIdentificationPackage.AlreadyIdentified;
import org.omg.CORBA.TSIdentificationPackage.NotAvailable;
import org.omg.CosTSPortability.Receiver;
import org.omg.CosTSPortability.ReceiverOperations;
import org.omg.CosTSPortability.Sender;
import org.omg.CosTSPortability.SenderOperations;
import org.omg.CosTransactions.ADAPTS;
import org.omg.CosTransactions.Control;
import org.omg.CosTransactions.ControlOperations;
import org.omg.CosTransactions.CoordinatorOperations;
import org.omg.CosTransactions.OTSPolicyValueHelper;
import org.omg.CosTransactions.OTS_POLICY_TYPE;
import org.omg.CosTransactions.PropagationContext;
import org.omg.CosTransactions.PropagationContextHolder;
import org.omg.CosTransactions.TransactionFactory;
import org.omg.CosTransactions.TransactionFactoryOperations;
import org.omg.CosTransactions.Unavailable;
import org.omg.CosTransactions.otid_t;
import org.omg.PortableServer.POA;
import org.omg.PortableServer.POAPackage.AdapterAlreadyExists;
import org.omg.PortableServer.POAPackage.InvalidPolicy;
import org.omg.PortableServer.ThreadPolicyValue;

import com.obnefen.util.DynamicHashMap;

public class JTATransactionManager
    extends LocalObject
    implements TransactionManager,
	       UserTransaction,
	       Sender,
	       SenderOperations,
	       Receiver,
	       ReceiverOperations,
	       TransactionService {

    private POA poa;
    private TransactionFactory factory;
    /**
     * Holds null, a JTATransaction or a PropagationContext for the calling thread; any other value
     * makes getTransactionNoCheck and getPropagationContext throw "internal error".
     */
    private ThreadLocal current = new ThreadLocal();
    /**
     * Per-thread timeout in seconds as an Integer; null means getTransactionTimeout falls back to
     * the kernlet default.
     */
    private ThreadLocal timeout = new ThreadLocal();

    final JTAKernlet kernlet;


    public JTATransactionManager(JTAKernlet kernlet,
				 TransactionFactory factory,
				 ORB orb,
				 POA rootPOA) {
	this.kernlet = kernlet;
	this.factory = factory;
	// The POA must be built here, before any transaction exists, because getCreateTransaction
	// hands poa to each new JTATransaction.
	init_poa(orb, rootPOA);
    }


    private void init_poa(ORB orb,
			  POA rootPOA) {

	ArrayList polal = new ArrayList();
	
	//thread mode == ORB controlled
	polal.add(rootPOA.create_thread_policy(ThreadPolicyValue.ORB_CTRL_MODEL));
	
	// The ADAPTS OTS policy is optional: if the ORB rejects it, only a warning is logged and the
	// POA is created with the thread policy alone.
	try {
	    Any any = orb.create_any();
	    OTSPolicyValueHelper.insert(any, ADAPTS.value);  
	    polal.add(orb.create_policy(OTS_POLICY_TYPE.value, any));
	} catch (org.omg.CORBA.PolicyError ex) {
	    log.warn("cannot create OTSPolicy", ex);
	}

	Policy[] policies = new Policy[polal.size()];
	polal.toArray(policies);
	// On either failure the error is only logged and poa keeps its null value, which later
	// JTATransactions then receive.
	try {
	    poa = rootPOA.create_POA("JTA", rootPOA.the_POAManager(), 
				     policies);
	} catch (InvalidPolicy ex) {
	    log.error("cannot create JTA POA", ex);
	} catch (AdapterAlreadyExists ex) {
	    log.error("cannot create JTA POA", ex);
	}
    }


    /**
     * Returns the thread's transaction without looking at its status, so a finished transaction
     * can come back; a raw context is converted and stored back in place so later calls reuse the
     * same object.
     */
    private JTATransaction getTransactionNoCheck() {
	Object value;
	JTATransaction tx = null;

	value = current.get();
	if (value == null) {
	    tx = null;
	} else if (value instanceof JTATransaction) {
	    tx = (JTATransaction)value;
	} else if (value instanceof PropagationContext) {
	    PropagationContext ctx = (PropagationContext)value;
	    tx = getCreateTransaction(ctx);
	    setCurrentTransaction(tx);
	} else {
	    // impossible
	    throw new RuntimeException("internal error");
	}
	return tx;
    }
    
    
    /**
     * Compares only the global part of the otid: formatID plus the first tid.length minus
     * bqual_length bytes, ignoring the branch qualifier. Two null contexts, or two null current
     * fields, count as equal; null against non-null does not. Example: tids of 10 and 12 bytes
     * with bqual_length 2 and 4 both give 8 global bytes, which are then compared one by one.
     */
    static boolean sameGXID(PropagationContext pctx1,
			    PropagationContext pctx2) {
	if ((pctx1 == null) || (pctx2 == null)) {
	    if (pctx1 == pctx2) {
		return true;
	    } else {
		return false;
	    }
	} else if ((pctx1.current == null) || (pctx2.current == null)) {
	    if (pctx1.current == pctx2.current) {
		return true;
	    } else {
		return false;
	    }
	} else {
	    otid_t otid1 = pctx1.current.otid;
	    otid_t otid2 = pctx2.current.otid;
	    
	    if (otid1.formatID != otid2.formatID) {
		return false;
	    } else {
		int len1 = otid1.tid.length - otid1.bqual_length;
		int len2 = otid2.tid.length - otid2.bqual_length;
		if (len1 != len2) {
		    return false;
		} else {
		    for (int cnt = 0; cnt < len2; cnt++) {
			if (otid1.tid[cnt] != otid2.tid[cnt]) {
			    return false;
			}
		    }
		}
	    }
	    return true;
	}
    }


    /**
     * Hashes the same global bytes sameGXID compares, so equal keys get equal hashes. It needs a
     * non-null context and current and at least one tid byte, since tid[0] is read first. Example:
     * global bytes 1, 2, 3 give h=1, then 2 xor 2 = 0, then 0 xor 3 = 3.
     */
    static int hashGXID(PropagationContext pctx) {
	otid_t otid = pctx.current.otid;
	int len = otid.tid.length - otid.bqual_length;
	int h = otid.tid[0];
	for (int cnt = 1; cnt < len; cnt++) {
	    h <<= 1;
	    h ^= otid.tid[cnt];
	}
	return h;
    }


    //txMap maps propagation contexts (by global transaction id) to JTATransaction objects
    Map txMap
	= Collections.synchronizedMap(new DynamicHashMap() {
		// Two PropagationContexts are equal when sameGXID says so; a non-context key never matches
		// anything, and two null keys match.
		protected boolean keyEquals(Object o1, Object o2) {
		    if ((o1 == null) || (o2 == null)) {
			if (o1 == o2) {
			    return true;
			} else {
			    return false;
			}
		    } else if (!(o1 instanceof PropagationContext)) {
			return false;
		    } else if (!(o2 instanceof PropagationContext)) {
			return false;
		    } else {
			return sameGXID((PropagationContext)o1,
					(PropagationContext)o2);
		    }
		}
		
		// Casts directly, so only PropagationContext keys may be put in or looked up.
		protected int keyHash(Object o1) {
		    return hashGXID((PropagationContext)o1);
		}
	    });
	

    private static final Category log = Category.getInstance(JTATransactionManager.class);


    /**
     * Removes whichever entry has the same global id as ctx, not only the identical object.
     */
    void removeTransaction(PropagationContext ctx) {
	txMap.remove(ctx);
    }


    /**
     * Synchronized because the get-then-put pair is not atomic under the synchronized map alone;
     * without it two threads receiving the same context could each create a JTATransaction.
     */
    private synchronized JTATransaction 
	getCreateTransaction(PropagationContext ctx) {
	JTATransaction tx = (JTATransaction)txMap.get(ctx);
	if (tx == null) {
	    tx = new JTATransaction(this, ctx, poa);
	    txMap.put(ctx, tx);
	} else {
            if (log.isDebugEnabled()) {
                log.debug(new StringBuffer().
		          append("found existing transaction ").
		          append(tx).
		          toString());
            }
	}
	return tx;
    }
    
	
    /**
     * Returns the stored context without creating a JTATransaction, so passing a context through a
     * thread that never calls JTA methods adds nothing to txMap.
     */
    PropagationContext getPropagationContext() {
	Object value = current.get();
	if (value == null) {
	    return null;
	} else if (value instanceof JTATransaction) {
	    JTATransaction tx = (JTATransaction)value;
	    return tx.getPropagationContextOrNull();
	} else if (value instanceof PropagationContext) {
	    return (PropagationContext)value;
	} else {
	    // impossible
	    throw new RuntimeException("internal error");
	}
    }


    void setCurrentTransaction(JTATransaction tx) {
	current.set(tx);
    }


    /**
     * A JTATransaction already on the thread for the same global transaction is kept rather than
     * replaced by the raw context, so its identity survives a remote round trip. A null pctx
     * replaces a held JTATransaction with null unless that transaction's own context is null.
     */
    void setPropagationContext(PropagationContext pctx) {
	Object now = current.get();
	if ((now == null) || (now instanceof PropagationContext)) {
	    //always set 
	    current.set(pctx);
	} else if (now instanceof JTATransaction) {
	    JTATransaction txnow = (JTATransaction)now;
	    if (!sameGXID(pctx, txnow.getPropagationContextNoCheck())) {
		//change if different
		current.set(pctx);
	    } // otherwise discard
	}
    }


    /**
     * Creates a new transaction and associates it with the current
     * thread.
     * @exception NotSupportedException might occur
     * if the thread is already associated with a transaction and the
     * Implmentation doesn't support nested transactions. 
     * @exception SystemException in cirumstances:
     * unanticipated
     */
    public void begin() throws NotSupportedException,
	SystemException {
	Control ctrl;		
	PropagationContext pctx;
	
	// Uses getTransaction rather than the unchecked form, so a committed or rolled back
	// transaction left on the thread is cleared and does not block a new begin.
	JTATransaction tx = (JTATransaction)getTransaction();
	if (tx != null) {
	    NotSupportedException ex =
		new NotSupportedException("Nested transactions not supported");
	    if (log.isDebugEnabled()) {
		log.debug("current transaction begun", tx.beginTrace);
		log.debug("Nested transactions not ", ex);
	    }
	    throw ex;
	}
	int timeout = getTransactionTimeout();
	ctrl = ((TransactionFactoryOperations)factory).create(timeout);
	try {
	    pctx = ((CoordinatorOperations)
		    ((ControlOperations)ctrl).get_coordinator()).
	      get_txcontext();
	    // Only the context is stored here; the JTATransaction is made lazily on the next lookup,
	    // which the debug branch forces in order to attach the begin trace.
	    setPropagationContext(pctx);
	    if (log.isDebugEnabled()) {
		tx = (JTATransaction)getTransaction();
		tx.beginTrace = new Throwable("TRACE");
	    }	
	} catch (Unavailable ex ) {
	    throw new SystemException("unable to establish transaction context");
	}
	// Reached only after the context is set; when the coordinator reports Unavailable the kernlet
	// is not notified.
	kernlet.transactionBegin();
    }


    /**
     * Commits the currently running transaction associated with
     * current thread. 
     * @exception RollbackException 
     * @exception HeuristicMixedException 
     * @exception HeuristicRollbackException 
     * @exception SecurityException might be thrown if the caller doesnt
     * have required rights to perform this operation.
     * @exception IllegalStateException is thrown if there are no current
     * transactions associated with the client's thread. 
     * @exception SystemException thrown anomous
     */
    public void commit()
        throws RollbackException, 
	HeuristicMixedException,
	HeuristicRollbackException, 
	SecurityException,
	IllegalStateException,
	SystemException {
	
	// Uses the unchecked lookup, so commit is attempted even on a finished transaction; the
	// finally clears the thread association whether commit succeeds or throws.
	JTATransaction current = getTransactionNoCheck();

	if (current == null) {
	    throw new IllegalStateException(
                       "No transaction associated with current thread");    
        }
        try {
            current.commit();
	} finally {
	    setCurrentTransaction(null);
	}
    }


    /**
     * Obtain the status of the transaction associated with the current thread
     * @return int the transaction status constant as defined in 
     *         javax.transaction.Status.
     * @exceiption SystemException if the transaction manager is unable to
     * determine the status of the current tx.
     */
    public int getStatus() throws SystemException {
	Transaction current = getTransactionNoCheck();

	if (current == null) { 
	    return Status.STATUS_NO_TRANSACTION;  
	}
	int status = current.getStatus();
	// Terminal statuses are reported as STATUS_NO_TRANSACTION and also drop the thread association
	// as a side effect.
	switch (status) {
	case Status.STATUS_COMMITTED:
	case Status.STATUS_ROLLEDBACK:
	case Status.STATUS_UNKNOWN:
	case Status.STATUS_NO_TRANSACTION:
	    setCurrentTransaction(null);
	    return Status.STATUS_NO_TRANSACTION;
	default:
	    return status;
	}
    }


    /**
     * Obtain the transaction associated with current thread. 
     */
    public Transaction getTransaction() throws SystemException {

	Transaction trans = getTransactionNoCheck();
	if (trans != null) {
	    // The same four terminal statuses make the result null and clear the thread slot; every
	    // other status returns the transaction unchanged.
	    switch (trans.getStatus()) {
	    case Status.STATUS_COMMITTED:
	    case Status.STATUS_ROLLEDBACK:
	    case Status.STATUS_UNKNOWN:
	    case Status.STATUS_NO_TRANSACTION:
		trans = null;
		setCurrentTransaction(null);
		break;
	    }
	}
	if (log.isDebugEnabled()) {
	    log.debug(new StringBuffer().
		      append("getTransaction ").
		      append(trans).
		      toString());
	}
	return trans;
    }


    /**
     * Resume the given transaction and associate it with the current thread
     * @param tobj the transaction to resume
     * @exception InvalidTransactionException The parameter contains an invalid
     * TX reference
     * @exception IllegalStateException thrown in circumstances specified 
     * @exception SystemException thrown in other failures
     */
    public void resume(Transaction tobj) 
	throws InvalidTransactionException,
	IllegalStateException,
	SystemException {
	
	if (log.isDebugEnabled()) {
	    log.debug(new StringBuffer().
		      append("resuming ").append(tobj).toString());
	}
	// getTransaction first clears a finished transaction, so only a live one makes resume throw.
	Transaction current = getTransaction();
	if (current != null) {
	    throw new IllegalStateException(
               "current thread already associated with a transaction");    
	}
	// Only this package's JTATransaction is accepted; a null tobj also fails instanceof and gets
	// InvalidTransactionException.
	if (!(tobj instanceof JTATransaction)) {
	    throw new InvalidTransactionException("foreign Transaction object");
	}
	JTATransaction transaction = (JTATransaction)tobj;   
	setCurrentTransaction(transaction);
    }


    /**
     * Rolls back the transaction associated with current thread.
     */
    public void rollback() throws IllegalStateException,
	SecurityException,
	SystemException {
	// Mirrors commit: the unchecked lookup is used and the association is cleared even if rollback
	// throws.
	JTATransaction current = getTransactionNoCheck();

	if (current == null) {
            throw new IllegalStateException("No transaction associated with " + 
                                            "current thread");    
        }
        try {
            current.rollback();
	} finally {
	    setCurrentTransaction(null);
	}
    }


    /**
     * Modify the transaction state to the rollback only mode. 
     * That is, the only acnestor to roll back this transaction.
     *@exception IllegalStateException 
     */
    public void setRollbackOnly() throws IllegalStateException,
	SystemException {
	
	if (log.isDebugEnabled()) {
	    log.debug("setRollbackOnly");
	}
	Transaction current = getTransactionNoCheck();

	if (current == null) {
	    throw new IllegalStateException("No transaction associated with " + 
					    "current thread");    
	}

	current.setRollbackOnly();
    }


    /**
     * Modify the timeout value that is associated with transactions started
     * by the current thread with the begin method.
     * @param the value of the timeout in seconds. If the value is zero, the 
     * transaction manager will set its default timeout.
     */
    public void setTransactionTimeout(int seconds) throws SystemException {
	// Zero is stored as null so the kernlet default applies; any other value, including a negative
	// one, is stored as given.
	timeout.set(((seconds == 0) ? null : new Integer(seconds)));
    }


    int getTransactionTimeout() throws SystemException {
	Integer val = (Integer) timeout.get();
	if (val == null) {
	    return kernlet.getDefaultTransactionTimeout();
	}
	return val.intValue();
    }


    /**
     * Suspend the association between the target transaction and the 
     * current thread.
     * @return Transaction the suspended JTA transaction
     * @exception SystemException
     */
    public Transaction suspend() throws SystemException {

	// The cast holds because getTransaction only returns objects taken from getTransactionNoCheck;
	// the returned object can later be passed to resume.
	JTATransaction current = (JTATransaction)getTransaction();
        if (log.isDebugEnabled()) {
            log.debug(new StringBuffer().
		      append("suspend ").append(current).toString());
        }
	if (current == null) {
	    return null;
	}
	setCurrentTransaction(null);
	return current;
    }


    /**
     * Registers this object as both sender and receiver with the ORB; either failure is turned
     * into a RuntimeException.
     */
    public void identifyORB(ORB orb, TSIdentification tsi, Properties prop) {
	
	try {
	    ((TSIdentificationOperations)tsi).identify_sender(this);
	    ((TSIdentificationOperations)tsi).identify_receiver(this);
	} catch (NotAvailable ex) {
	    throw new RuntimeException("must support transaction identification");
	} catch (AlreadyIdentified ex) {
	    throw new RuntimeException("already identified");
	}
    }
    

    public void sending_request(int id, PropagationContextHolder pctxh) {
	// The outgoing request carries the thread's current context, or null when the thread has none.
	pctxh.value = getPropagationContext();	
    }


    public void received_reply(int id, PropagationContext pctx, Environment env) {
	getPropagationContext();
	// Contexts with neither coordinator nor terminator are treated as no transaction.
	setPropagationContext((isNullContext(pctx) ? null : pctx));
    }


    public void received_request(int id, PropagationContext pctx) {
	setPropagationContext(isNullContext(pctx) ? null : pctx);
    }


    public void sending_reply(int id, PropagationContextHolder pctxh) {
	pctxh.value = getPropagationContext();
    }
    

    public static boolean isNullContext(PropagationContext ctx) {
	// A context counts as null when it is null or has neither coordinator nor terminator; a
	// non-null ctx must have a non-null current field.
	return !((ctx != null) && ((ctx.current.coord != null) || (ctx.current.term != null)));
    }
    
  
    /**
     * Forwards the outcome to the kernlet; called from outside this file.
     */
    void transactionRolledback() {
	kernlet.transactionRolledback();
    }


    void transactionCommitted() {
	kernlet.transactionCommitted();
    }


}
