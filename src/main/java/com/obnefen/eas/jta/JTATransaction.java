/*
 * Adapts a CORBA CosTransactions transaction, held as a PropagationContext, to the JTA Transaction
 * interface. commit, rollback, setRollbackOnly and getStatus forward to the context's terminator
 * or coordinator, and translate CORBA exceptions into JTA ones. Each outcome is reported to the
 * manager, which then drops the transaction. XA resources are grouped into one manager per
 * resource manager, and branches are registered as CORBA resources with the coordinator, using
 * Xids built from the context's otid. JTA synchronizations share one servant registered once with
 * the coordinator; its callbacks move the local state from active to done, and after that
 * getStatus answers from a cached status.
 */
package com.obnefen.eas.jta;

import com.obnefen.eas.api.resource.OnePhaseXAResource;
import com.obnefen.util.corba.POAObject;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.List;

import javax.transaction.HeuristicMixedException;
import javax.transaction.HeuristicRollbackException;
import javax.transaction.RollbackException;
import javax.transaction.Synchronization;
import javax.transaction.SystemException;
import javax.transaction.xa.XAResource;
import javax.transaction.xa.Xid;

import org.apache.log4j.Category;
import org.omg.CORBA.INTERNAL;
import org.omg.CORBA.INVALID_TRANSACTION;
import org.omg.CORBA.OBJECT_NOT_EXIST;
import org.omg.CORBA.TRANSACTION_REQUIRED;
import org.omg.CORBA.TRANSACTION_ROLLEDBACK;
import org.omg.CosTransactions.Coordinator;
import org.omg.CosTransactions.CoordinatorOperations;
import org.omg.CosTransactions.Inactive;
import org.omg.CosTransactions.PropagationContext;
import org.omg.CosTransactions.Status;
import org.omg.CosTransactions.SynchronizationPOA;
import org.omg.CosTransactions.SynchronizationUnavailable;
import org.omg.CosTransactions.Terminator;
import org.omg.CosTransactions.TerminatorOperations;
import org.omg.CosTransactions.otid_t;
import org.omg.PortableServer.POA;

public class JTATransaction 
	implements 	javax.transaction.Transaction
{
	/**
	 * Shared with the nested servant classes, which log through it.
	 */
	static Category log = Category.getInstance(JTATransaction.class.getName());
	/**
	 * Never null, as the constructor checks; equality, Xids, the terminator and the coordinator
	 * all come from it.
	 */
	private final PropagationContext ctx;
	/**
	 * One XAResourceManager per distinct resource manager, in creation order;
	 * delistDanglingXAResources walks it in that order.
	 */
	private final ArrayList resourceManagers = new ArrayList(1);
	/**
	 * Used to activate the synchronization object and the branch resource objects that are passed
	 * to the coordinator.
	 */
	private POA poa;
	private JTATransactionManager manager;

	/**
	 * Only ctx is checked; manager and poa are stored as given.
	 */
	JTATransaction(JTATransactionManager manager, PropagationContext ctx, POA poa) {
		if (ctx==null) {
			throw new NullPointerException("argument is null");
		}
		this.ctx = ctx;
		this.poa = poa;
				this.manager = manager;
	}
	
	/**
	 * Built lazily with branch 0 and cached, so every caller of getXid sees the same instance.
	 */
	private Xid _xid = null;
	/**
	 * Next qualifier for getXidWithNewBranchQualifier; it starts at 1 so that 0 stays with the
	 * main Xid, and the post-increment hands out 1, 2, 3 on successive calls.
	 */
	private int branch = 1;

	
	Xid getXid() {
		if (_xid==null) {
			PropagationContext pctx = getPropagationContextNoCheck();
			_xid = makeXid(pctx.current.otid,0);
		}
		return _xid;
	}
	
	/**
	 * Each call uses up one branch number, even if the returned Xid is discarded.
	 */
	Xid getXidWithNewBranchQualifier() {
		PropagationContext pctx = getPropagationContextNoCheck();
		return makeXid(pctx.current.otid,branch++);
	}
	
	/**
	 * Global id bytes, computed on the first custom-class Xid and then reused by every later one.
	 */
	byte[] gtxid = null;
	
	/**
	 * Without a configured Xid class, returns the built-in XID for otid and branch; otherwise
	 * calls the loaded class's constructor with formatID, a 64-byte global id and a 64-byte
	 * qualifier.
	 */
	Xid makeXid(final otid_t otid, final int branch) {
		// The volatile static flag is set under the class lock once the lookup is done, and is
		// checked before taking the lock, so the custom Xid class is looked up only once and later
		// calls do not lock. A failed load is not retried, and every later call falls back to XID.
		if (!initialized) {
			synchronized (JTATransaction.class) {
				if (!initialized) {
					// The class named by this system property is loaded and initialized through
					// the current thread's context class loader.
					String xidClassName = System.getProperty("obnefen.jta.xidClass");
					if (xidClassName!=null) {
						try {
							Class clz = Class.forName(xidClassName,true,Thread.currentThread().getContextClassLoader());
							// getConstructor finds only a public (int, byte[], byte[])
							// constructor.
							xidConstructor = clz.getConstructor(new Class[]{int.class,byte[].class,byte[].class});
						} catch (ClassNotFoundException e) {
							log.warn("cannot load Xid class",e);
						} catch (NoSuchMethodException e) {
							log.warn("Xid class has not constructor with signature (int,byte[],byte[])",e);					
						}
					}
					// Set even after a failed load, so the lookup is never repeated.
					initialized = true;
				}
			}
		}
		if (xidConstructor==null) {
			return new XID(otid,branch);
		}
		
		// The global id is built once per transaction and shared by every branch Xid. It is the
		// first tid.length - bqual_length bytes of tid, truncated or zero-padded to 64.
		if (gtxid==null) {
			// Example: a tid of 20 bytes with bqual_length 4 copies the first 16 bytes, and bytes
			// 16 to 63 stay zero.
			gtxid =  new byte[64];
			System.arraycopy(		
					otid.tid,0,
					gtxid,0,
					Math.min(otid.tid.length - otid.bqual_length,64)
				);
		}
				
		// The branch number is stored big-endian in the first four bytes and the rest stay zero;
		// for example, branch 258 gives 00 00 01 02.
		byte[] bqual = new byte[64];
		bqual[0] = (byte)(branch>>>24);
		bqual[1] = (byte)(branch>>>16);
		bqual[2] = (byte)(branch>>>8);
		bqual[3] = (byte)(branch);
		
		// The same gtxid array is passed to every Xid of this transaction.
		try {
			return (Xid)xidConstructor.newInstance(new Object[]{
					new Integer(otid.formatID),gtxid,bqual
				});
		} catch (Throwable e) {
			// On failure the caller receives an exception, not a null Xid.
			log.error(new StringBuffer("cannot instantiate XID from ").append(xidConstructor).toString(), e);
			throw new RuntimeException("cannot instantiate XID from " + xidConstructor, e);
		}
	}
	
	
	/**
	 * A hash mismatch rejects early; hashCode may call the remote coordinator, and only equal
	 * hashes go on to compare the contexts.
	 */
	public boolean equals(Object other) {
		if (this==other) {
			return true;
		}
		if (other instanceof JTATransaction) {
			JTATransaction tx = (JTATransaction)other;
			if (hashCode() != tx.hashCode()) {
				return false;
			}
			return Util.equal(ctx,tx.ctx);
		}
		return false;
	}
	
	/**
	 * -1 means not yet computed; -2 is cached once the coordinator no longer exists. A
	 * hash_transaction result of -1 is fetched again on each call.
	 */
	private int hash_code = -1;
	public int hashCode() {
		if (hash_code==-1) {
			try {
				hash_code = ((CoordinatorOperations)getCoordinator()).hash_transaction();
			} catch (OBJECT_NOT_EXIST exist) {				
				hash_code = -2;
			}
		}
		return hash_code;
	}

	/**
	 * Goes through getXid, so the first call may trigger the Xid class lookup.
	 */
	public String toString() {		
		return getXid().toString();
	}
	
	private Terminator getTerminator() {
		return ctx.current.term;		
	}

	private Coordinator getCoordinator() {
		return ctx.current.coord;		
	}
	
	PropagationContext getPropagationContextNoCheck() {
		return ctx;
	}
	
	
	/**
	 * Returns null once commit, rollback or after_completion has set the state to done.
	 */
	PropagationContext getPropagationContextOrNull() {
		if (state==STATE_DONE) {
			return null;
		}
		return ctx;
	}
	
	
	/**
	 * With no synchronization registered, dangling resources are delisted here with TMSUCCESS;
	 * otherwise the servant's before_completion delists them. commit(true) asks the terminator to
	 * report heuristic outcomes.
	 */
	public void commit() 
		throws RollbackException, HeuristicMixedException, 
			   HeuristicRollbackException, SecurityException, SystemException 
	{
		if (!hasSynchronization()) {
			delistDanglingXAResources(XAResource.TMSUCCESS);			
		}
		int state = this.state;
		try {
			((TerminatorOperations)getTerminator()).commit(true);
			if (log.isDebugEnabled()) {
				log.debug("commit() successful");
			}
			manager.transactionCommitted();
		} catch (OBJECT_NOT_EXIST exist) {
			throw new IllegalStateException("no transaction");
		} catch (org.omg.CosTransactions.HeuristicMixed ex) {
			// A heuristic outcome still counts as committed for the manager before the JTA
			// exception is thrown.
			manager.transactionCommitted();
			throw new HeuristicMixedException(ex.getMessage());
		} catch (org.omg.CosTransactions.HeuristicHazard ex) {
			// HeuristicHazard is reported to the caller as HeuristicRollbackException.
			manager.transactionCommitted();
			throw new HeuristicRollbackException(ex.getMessage());
		} catch (TRANSACTION_ROLLEDBACK ex) {
			if (log.isDebugEnabled()) {
				log.debug("commit failed",ex);
			}
			manager.transactionRolledback();
			RollbackException exx = new RollbackException(ex.getMessage());
			exx.initCause(ex);
			throw exx;
		} catch (INVALID_TRANSACTION ex) {
			IllegalStateException iex = new IllegalStateException(ex.getMessage());
			iex.initCause(ex);
			throw iex;
		} catch (org.omg.CORBA.SystemException ex) {
			SystemException sex = new SystemException("unhandled exception " + ex);
			// Any exception from initCause is swallowed, so the SystemException is still thrown.
			try {
				sex.initCause(ex);
			} catch (Exception ee) {				
			}
			throw sex;
		} finally {
			// Runs on every outcome, exceptions included, so later getStatus calls return the
			// cached no-transaction status without contacting the coordinator.
			manager.removeTransaction(getPropagationContextNoCheck());				
			this.state = STATE_DONE;
			tx_status = javax.transaction.Status.STATUS_NO_TRANSACTION;
		}
	}
	
	/**
	 * True once the first registerSynchronization call has created the servant.
	 */
	private boolean hasSynchronization() {
		if (syncServant!=null) {
			return true;
		}
		return false;
	}
	
	public void rollback() throws IllegalStateException, SystemException
	{
		// Unlike commit, this always delists dangling resources, with TMFAIL, whether or not
		// synchronizations exist.
		delistDanglingXAResources(XAResource.TMFAIL);
		try {
			((TerminatorOperations)getTerminator()).rollback();
			manager.transactionRolledback();
		} catch (OBJECT_NOT_EXIST exist) {
			throw new IllegalStateException("no transaction");
		} catch (TRANSACTION_REQUIRED ex) {
			throw new IllegalStateException(ex.getMessage());
		} catch (INVALID_TRANSACTION ex) {
			throw new IllegalStateException(ex.getMessage());
		} catch (org.omg.CORBA.SystemException ex) {
			throw new SystemException("unhandled exception " + ex);
		} finally {
			manager.removeTransaction(getPropagationContextNoCheck());				
			state = STATE_DONE;
			tx_status = javax.transaction.Status.STATUS_NO_TRANSACTION;
		}
	}
	
	/**
	 * Visits each manager in list order; the first exception stops the loop, and later managers
	 * are left as they are.
	 */
	private void delistDanglingXAResources(int flag) throws IllegalStateException, SystemException {
		for (int i = 0; i < resourceManagers.size(); i++) {
			XAResourceManager mgr = (XAResourceManager)resourceManagers.get(i);
			mgr.delistDanglingResources(flag);
		}		
	}
	
	public void setRollbackOnly() throws IllegalStateException, SystemException {
		if (log.isDebugEnabled())
		{
			log.debug("setRollbackOnly");
		}
	
		// During before_completion only the local status is marked; the servant checks it after
		// its loop and throws INVALID_TRANSACTION to the coordinator.
		if (state==STATE_IN_BEFORE_COMPLETION) {
			tx_status = Status._StatusMarkedRollback;
			return;
		}
		
		// The JTA value from getStatus is compared with a CosTransactions constant; both
		// numberings use 1 for marked rollback, so an already-marked transaction makes no remote
		// call.
		if (getStatus() == Status._StatusMarkedRollback) {
			return;
		}
		
		try {
			((CoordinatorOperations)getCoordinator()).rollback_only();
			return;
		} catch (OBJECT_NOT_EXIST exist) {
			throw new IllegalStateException("no transaction");
		} catch (Inactive inactive) {
			throw new IllegalStateException("transaction inactive");
		} catch (TRANSACTION_REQUIRED ex) {
			throw new IllegalStateException(ex.getMessage());
		} catch (INVALID_TRANSACTION ex) {
			throw new IllegalStateException(ex.getMessage());
		} catch (org.omg.CORBA.SystemException ex) {			
			throw new SystemException("unhandled exception " + ex);
		}

	}

	/**
	 * Maps each CosTransactions status to the JTA constant of the same meaning; a value outside
	 * the enumeration raises a RuntimeException.
	 */
	private static int getStatusValue(org.omg.CosTransactions.Status _status) {
		switch (_status.value()) {		
		case org.omg.CosTransactions.Status._StatusActive:
			return javax.transaction.Status.STATUS_ACTIVE;
		case org.omg.CosTransactions.Status._StatusCommitted:
			return javax.transaction.Status.STATUS_COMMITTED;		
		case org.omg.CosTransactions.Status._StatusCommitting:
			return javax.transaction.Status.STATUS_COMMITTING;		
		case org.omg.CosTransactions.Status._StatusMarkedRollback:
			return javax.transaction.Status.STATUS_MARKED_ROLLBACK;		
		case org.omg.CosTransactions.Status._StatusNoTransaction:
			return javax.transaction.Status.STATUS_NO_TRANSACTION;		
		case org.omg.CosTransactions.Status._StatusPrepared:
			return javax.transaction.Status.STATUS_PREPARED;		
		case org.omg.CosTransactions.Status._StatusPreparing:
			return javax.transaction.Status.STATUS_PREPARING;		
		case org.omg.CosTransactions.Status._StatusRolledBack:
			return javax.transaction.Status.STATUS_ROLLEDBACK;		
		case org.omg.CosTransactions.Status._StatusRollingBack:
			return javax.transaction.Status.STATUS_ROLLING_BACK;		
		case org.omg.CosTransactions.Status._StatusUnknown:
			return javax.transaction.Status.STATUS_UNKNOWN;		
		default:
			throw new RuntimeException("unknows status");	
		}
	}
	
	/**
	 * Only in the active state is the coordinator asked; in any other state the cached tx_status,
	 * written by the callbacks or by commit and rollback, is returned.
	 */
	public int getStatus() throws SystemException {
		try {
			if (state!=STATE_ACTIVE) {
				return tx_status;
			}
			org.omg.CosTransactions.Status _status = ((CoordinatorOperations)getCoordinator()).get_status();
			return getStatusValue(_status);
		} catch (OBJECT_NOT_EXIST exist) {
			return javax.transaction.Status.STATUS_NO_TRANSACTION;
		} catch (org.omg.CORBA.SystemException ex) {
			throw new SystemException(ex.getMessage());
		}
	}
		
	/**
	 * Created by the first registerSynchronization call; once it exists, commit leaves delisting
	 * to before_completion.
	 */
	private SynchronizationServant syncServant = null;
	
	
	/**
	 * The first call exports one CORBA Synchronization and registers it with the coordinator;
	 * later calls only append to the servant's list.
	 */
	public synchronized void registerSynchronization( Synchronization sync)
		throws RollbackException, IllegalStateException, SystemException
	{
		if (syncServant==null) {		
			syncServant = new SynchronizationServant(this,poa);
			SynchronizationImpl remoteSync = syncServant.getObject();		
			try {
				// Recorded before the remote registration, so finalize unexports it even if the
				// registration fails.
				corba_objects.add(remoteSync);
				((CoordinatorOperations)getCoordinator()).register_synchronization(remoteSync);			
			} catch (OBJECT_NOT_EXIST exist) {
				throw new IllegalStateException("no transaction");
			} catch (Inactive inactive) {
				throw new IllegalStateException("transaction not active");
			} catch (SynchronizationUnavailable unavailable) {
				throw new SystemException("synchronization not supported");
			} catch (TRANSACTION_ROLLEDBACK ex) {
				RollbackException exx = new RollbackException(ex.getMessage());	
				exx.initCause(ex);
				throw exx;
			}
		} else {
			// further synchronizations are only accepted while the transaction
			// is active or marked for rollback
			int status = getStatus();
			if (!(status == javax.transaction.Status.STATUS_MARKED_ROLLBACK || 
				  status == javax.transaction.Status.STATUS_ACTIVE)) {
				throw new IllegalStateException("bad tx state for operation");
			}
		}
		// Callbacks later run in registration order.
		syncServant.addSynchronization(sync);
	}
	
	/**
	 * CORBA-facing object that is registered with the coordinator; it forwards both callbacks to
	 * the servant.
	 */
	static final class SynchronizationImpl	
		extends POAObject
		implements org.omg.CosTransactions.Synchronization 
	{		
		private SynchronizationServant sync;

		SynchronizationImpl(SynchronizationServant servant,POA poa) {
			super(servant,poa);
			this.sync = servant;
		}
				
		public void after_completion(Status status) {
			sync.after_completion(status);
		}

		public void before_completion() {
			sync.before_completion();
		}		
	}
	
	/**
	 * Holds the JTA synchronizations and runs them on the coordinator's callbacks, writing the
	 * outer transaction's state and tx_status fields directly.
	 */
	static final class SynchronizationServant
		extends SynchronizationPOA 
	{		
		/**
		 * Set to null after after_completion, so a repeated callback throws INTERNAL.
		 */
		private ArrayList synchronizers;
		private POA _poa;
		private SynchronizationImpl impl;
		final JTATransaction transaction;

		SynchronizationServant(JTATransaction transaction,POA poa) {
			this.transaction = transaction;
			synchronizers = new ArrayList();
			impl = null;
			_poa = poa;
		}
		
		/**
		 * Creates the exported object once and returns the same one on later calls.
		 */
		SynchronizationImpl getObject() {
			if (impl==null) {
				impl = new SynchronizationImpl(this,_poa);			
			}
			return impl;
		}
		
		void addSynchronization(Synchronization sync) {
			synchronizers.add(sync);			
		}
		
		
		/**
		 * The finally block marks the transaction done and removes it from the manager, even if
		 * the callback loop throws.
		 */
		public void after_completion(Status status) {
			try {
				transaction.state = STATE_IN_AFTER_COMPLETION;
				after_completion0(status);
			} finally {
				transaction.state = STATE_DONE;
				transaction.tx_status = javax.transaction.Status.STATUS_NO_TRANSACTION;
				transaction.manager.removeTransaction(transaction.getPropagationContextNoCheck());
			}		
		}
		
		/**
		 * tx_status receives the JTA form of the outcome, and each synchronization is given that
		 * value; an exception from one synchronization is logged and the rest still run.
		 */
		public void after_completion0(Status status) {		
			transaction.tx_status = getStatusValue(status);
				if (synchronizers==null) {
					throw new INTERNAL("after_completion called multiple times");
				}
				try {
					for (int i = 0; i < synchronizers.size(); i++) {
						javax.transaction.Synchronization sync = (javax.transaction.Synchronization)synchronizers.get(i);
						try {
							sync.afterCompletion(transaction.tx_status);
						} catch (Exception ex) {
							log.error("exception in afterCompletion", ex);
						}
					}
				} finally {
					// In a finally block, so the remote object is unexported even if the loop
					// fails.
					if (impl!=null) {
						//TODO - should it not be enough to have only one POAObject tie to the servant?
						impl.unexport();
					}					
					synchronizers = null;
				}
		}
		
		/**
		 * The flag follows tx_status: active gives TMSUCCESS, and anything else, such as marked
		 * rollback after a failed beforeCompletion, gives TMFAIL. Errors are only logged, so
		 * completion goes on.
		 */
		public void delist_dangling_resources() {
				try {
					transaction.delistDanglingXAResources(transaction.tx_status==javax.transaction.Status.STATUS_ACTIVE ? XAResource.TMSUCCESS : XAResource.TMFAIL);
				} catch (IllegalStateException e) {
					log.error("unable to delist dangling resources", e);
				} catch (SystemException e) {
					log.error("unable to delist dangling resources", e);
				}			
		}
		
		/**
		 * While this runs, a setRollbackOnly call from a synchronization only changes tx_status.
		 * Dangling resources are delisted in every case, and a resulting marked-rollback status is
		 * raised to the coordinator as INVALID_TRANSACTION, with the first failure as its cause.
		 */
		public void before_completion() {
			Throwable rollback_cause = null;
			try {
				transaction.state = STATE_IN_BEFORE_COMPLETION;
				transaction.tx_status = javax.transaction.Status.STATUS_ACTIVE;
				rollback_cause = before_completion0();
				
			} finally {
				delist_dangling_resources();
				// From here on the state is no longer active, so getStatus returns the cached
				// tx_status.
				transaction.state = STATE_AFTER_BEFORE_COMPLETION;
			}
			if (transaction.tx_status == javax.transaction.Status.STATUS_MARKED_ROLLBACK) {
				INVALID_TRANSACTION exx = new INVALID_TRANSACTION("marked rollback in before_completion");
				if (rollback_cause!=null) {				
					exx.initCause(rollback_cause);
				}
				throw exx;
			}
		}
			
		/**
		 * This transaction is made current on the manager while the callbacks run, and the
		 * previous context is restored in finally. The first failing synchronization marks
		 * rollback and is returned, and the ones after it are not called.
		 */
		public Throwable before_completion0() {
				if (synchronizers==null) {
					throw new INTERNAL("before_completion called repeatedly");
				}				
				PropagationContext ctx = transaction.manager.getPropagationContext();
				transaction.manager.setCurrentTransaction(transaction);
				
				try {
					for (int i = 0; i < synchronizers.size(); i++) {
						javax.transaction.Synchronization sync = (javax.transaction.Synchronization)synchronizers.get(i);
						try {
							sync.beforeCompletion();
						} catch (Throwable ex) {						
							log.debug("exception in beforeCompletion",ex);							
							transaction.tx_status = javax.transaction.Status.STATUS_MARKED_ROLLBACK;
							return ex;
						}
					}
					return null;
				} finally {
					transaction.manager.setPropagationContext(ctx);					
				}
		}
	}
		
	/**
	 * Every exported POAObject of this transaction, whether the synchronization object or a branch
	 * resource, so that finalize can unexport it.
	 */
	List corba_objects = new ArrayList();
	
	/**
	 * When the transaction is garbage-collected, unexports each recorded object in turn.
	 */
	protected void finalize() throws java.lang.Throwable {
		super.finalize();
		for (int i = 0; i < corba_objects.size(); i++) {
			POAObject obj = (POAObject)corba_objects.get(i);
			obj.unexport();
		}
	}
	
	
	/**
	 * Local lifecycle, separate from tx_status: active, then inside before_completion, then after
	 * it, then inside after_completion, then done; commit and rollback go straight to done.
	 */
	static final int STATE_ACTIVE = 0;
	static final int STATE_IN_BEFORE_COMPLETION = 1;	
	static final int STATE_AFTER_BEFORE_COMPLETION = 2;	
	static final int STATE_IN_AFTER_COMPLETION = 3;	
	static final int STATE_DONE = 4;	
	private int state = STATE_ACTIVE;	
	/**
	 * Holds JTA codes; the CosTransactions active constant used as the start value is 0, the same
	 * as STATUS_ACTIVE.
	 */
	private int tx_status = Status._StatusActive;
	Throwable beginTrace;

	
	
	/**
	 * First looks for a manager that already holds this resource, then for one whose isSameRM
	 * matches, and only then creates a one-phase or two-phase manager by the resource's type. With
	 * create false, no match gives null.
	 */
	private XAResourceManager getXAResourceManager(XAResource res, boolean create) throws SystemException {
		for (int i = 0; i < resourceManagers.size(); i++) {
			XAResourceManager mgr = (XAResourceManager)resourceManagers.get(i);
			if (mgr.hasResource(res)) {
				return mgr;
			}
		}
		for (int i = 0; i < resourceManagers.size(); i++) {
			XAResourceManager mgr = (XAResourceManager)resourceManagers.get(i);
			if (mgr.isSameRM(res)) {			
				return mgr;
			}
		}
		if (create) {
			XAResourceManager mgr;
			if (res instanceof OnePhaseXAResource) {
				if (log.isDebugEnabled()) {
					log.debug(new StringBuffer("resource ").append(res).append("; is OnePhaseXAResource").toString());
				}
				mgr = new OnePhaseXAResourceManager(this);
			} else {
				if (log.isDebugEnabled()) {
					log.debug(new StringBuffer("resource ").append(res).append("; is TwoPhaseXAResource").toString());
				}
				mgr = new TwoPhaseXAResourceManager(this);
			}
			resourceManagers.add(mgr);
			return mgr;
		} else {
			return null;
		}
	}
	
	
	/**
	 * Synchronized and delegates; enlistResource0 is also synchronized, and the lock is reentrant.
	 */
	public synchronized boolean enlistResource(XAResource xaRes) 
		throws	RollbackException, IllegalStateException, SystemException 
	{
		return enlistResource0(xaRes);
	}
	
	public synchronized boolean enlistResource0(XAResource xaRes) 
		throws	RollbackException, IllegalStateException, SystemException 
	{		
		if (log.isDebugEnabled()) {
			log.debug(new StringBuffer("enlistResource ").append(xaRes).toString());
		}
		// Only marked rollback is rejected here; other statuses go on to the resource manager.
		int status = getStatus();
			if (status == Status._StatusMarkedRollback) {
				throw new RollbackException("transaction marked for roll-back");
			}

			XAResourceManager mgr = getXAResourceManager(xaRes,true);						
			mgr.enlistResource(xaRes);
			return true;
	}
	
	
	
	public synchronized boolean delistResource(XAResource xaRes, int flag) 
		throws IllegalStateException, SystemException 
	{
		return delistResource0(xaRes,flag);
	}
	
	/**
	 * Delisting is allowed only while the status is active or marked rollback, and only for a
	 * resource that some manager already knows.
	 */
	public synchronized boolean delistResource0(XAResource xaRes, int flag) 
		throws IllegalStateException, SystemException 
	{
		if (log.isDebugEnabled()) {
			log.debug(
				new StringBuffer("delistResource ").append(xaRes).append(" flag=").append( 
						flag==XAResource.TMSUCCESS ? "TMSUCCESS" 
					  : flag==XAResource.TMSUSPEND ? "TMSUSPEND" 
					  : flag==XAResource.TMFAIL ? "TMFAIL" 					 		
					  : "OTHER code=" + flag).toString()
			);			
		}

		int status = getStatus();

		if (status==Status._StatusActive || status==Status._StatusMarkedRollback) {
			XAResourceManager mgr = getXAResourceManager(xaRes,false);
			if (mgr==null) {
				throw new IllegalStateException("no such resource");
			}
			mgr.delistResource(xaRes,flag);
			return true;
		} else {
			throw new IllegalStateException("transaction is not active");
		}
	}
	
	/**
	 * Uses the numbering shared by the JTA and CosTransactions statuses; out-of-range values give
	 * "?" plus the number, such as "?12".
	 */
	public static String statusName(int st) {
		switch (st) {
		case 0 : return "active";
		case 1 : return "marked rollback";
		case 2 : return "prepared";
		case 3 : return "committed";
		case 4 : return "rolledback";
		case 5 : return "unknown";
		case 6 : return "no transaction";
		case 7 : return "preparing";
		case 8 : return "comitting";
		case 9 : return "rolling back";
		default : return "?" + st;
		}
	}

	/**
	 * Volatile, so the unlocked check in makeXid sees the write made under the class lock.
	 */
	static volatile boolean initialized = false;
	/**
	 * Stays null when the property is unset or loading failed, and makeXid then builds the
	 * built-in XID.
	 */
	static Constructor xidConstructor = null;
	XATransactionBranch mainBranch = null;
	
	
	/**
	 * The branch with qualifier 0; it is created and registered with the coordinator on the first
	 * call only.
	 */
	XATransactionBranch getMainBranch() throws SystemException {
		if (mainBranch==null) {
			if (log.isDebugEnabled()) {
				log.debug(new StringBuffer("getting main branch for ").append(getXid()).toString());
			}			
			mainBranch = new XATransactionBranch(getXid());
			registerBranch(mainBranch);		
		}
		return mainBranch;
	}
	
	/**
	 * Every call creates a branch with a fresh qualifier and registers it; debug logging includes
	 * a stack trace of the caller.
	 */
	XATransactionBranch getNewBranch() throws SystemException {
		Xid xid = getXidWithNewBranchQualifier();
		XATransactionBranch mgr = new XATransactionBranch(xid);
		registerBranch(mgr);
		if (log.isDebugEnabled()) {
			log.debug(new StringBuffer("getting new branch: ").append(xid).toString(),new Throwable("TRACE"));
		}
		return mgr;
	}

	/**
	 * The resource is exported and recorded for finalize before it is registered with the
	 * coordinator; CORBA failures are mapped to IllegalStateException or SystemException.
	 */
	void registerBranch(XATransactionBranch mgr) throws IllegalStateException, SystemException
	{
		try {
			org.omg.CosTransactions.Coordinator coor = this.getCoordinator();
			org.omg.CosTransactions.Resource res = mgr.getObject(poa);					
			corba_objects.add(res);
			
			((CoordinatorOperations)coor).register_resource(res);
			
		} catch (OBJECT_NOT_EXIST exist) {
			throw new IllegalStateException("no transaction");
		} catch (TRANSACTION_ROLLEDBACK ex) {
			IllegalStateException exx = new IllegalStateException(ex.getMessage());
			exx.initCause(ex);
			throw exx;
		} catch (Inactive inactive) {
			throw new IllegalStateException("transaction not active");
		} catch (org.omg.CORBA.SystemException ex) {
			throw new SystemException(ex.toString());
		}
	}	
}
