/*
 * Manages a pool of message-driven bean instances for one component and finds its instance
 * operations by selector. init() must run first: it fills the selector-to-operation map and
 * creates the empty instance queue, so lookups and pool calls made before it hit null fields.
 * createInstance() makes instances lazily through the MOP. Each new instance first receives the
 * shared message-driven context and then its create callback. Instances go back with
 * releaseInstance() or are dropped with removeInstance(). The live-instance count is guarded by
 * the queue's lock, while the create and remove counters use this object's monitor.
 */
package com.obnefen.eas.ejb.metamodel;

import com.obnefen.eas.api.metamodel.EjbOperation;
import com.obnefen.eas.api.metamodel.impl.DefaultEjbMessageDrivenComponent;
import com.obnefen.eas.ejb.api.EjbInvocationBlock;
import com.obnefen.eas.ejb.api.MOP;
import com.obnefen.util.IdentityHashMap;
import com.obnefen.util.SharedQueue;

import java.rmi.Remote;
import java.util.Map;

import javax.ejb.EJBHome;
import javax.ejb.EJBLocalHome;
import javax.ejb.EnterpriseBean;
import javax.ejb.MessageDrivenBean;
import javax.naming.Context;

import org.apache.log4j.Category;

public class MOPEjbMessageDrivenBeanComponent extends DefaultEjbMessageDrivenComponent implements MOPEjbMDBComponent {
	
	/* Constants */
	
	private final static Category log = Category.getInstance(MOPEjbMessageDrivenBeanComponent.class);
	
	/* Interned Strings. */
	
	private final static String SEL_CREATE = "create()".intern();
	private final static String ON_MESSAGE_SELECTOR = "onMessage(javax.jms.Message)".intern();
	
	/**
	 * A message-driven component always reports itself as stateless and never as stateful.
	 */
	public boolean isStateless() {
		return true;
	}

	public boolean isStateful() {
		return false;
	}	

	/**
	 * createPooledInstance() passes this to the MOP as the create callback for each new instance,
	 * after the context has been set.
	 */
	public void setCreateOperation(MOPEjbMDBCreateOperation op) {
		this.createOperation = op;
	}	

	/**
	 * createPooledInstance() runs this callback first on each new instance, with the MOP's shared
	 * message-driven context as its only argument.
	 */
	public void setMOPEjbSetMessageDrivenContextOperation(MOPEjbInstanceAPICallbackOperation op) {
		this.mopEjbSetMessageDrivenContextOperation = op;
	}	
	
	public MOPEjbInstanceAPICallbackOperation getMOPEjbSetMessageDrivenContextOperation() {
		return this.mopEjbSetMessageDrivenContextOperation;
	}		
	
	/**
	 * The MOP runs every callback and supplies the transaction manager and the shared context, so
	 * it is needed before any instance is created or released.
	 */
	public void setMOP(MOP mop) {
		this.mop = mop;
	}
	
	public MOP getMOP() {
		return this.mop;
	}		
	
	/* Lifecycle Methods */
	
	public void init() throws Throwable {
		// The lookup map is built before the pool, and both must exist before any invocation
		// reaches this component.
		this.initOperationLookup();
		this.initSharedInstancePool();
	}	
	
	protected void initOperationLookup() {		
		// The map is rebuilt from scratch on each call, so a repeated init() discards earlier
		// entries, and a later operation with the same selector replaces an earlier one.
		operationMap = new IdentityHashMap();			
		EjbOperation[] ops = getOperations();
		for(int n=0; n<ops.length; n++) {		
			// The cast requires every declared operation to be a MOPEjbOperation; any other type
			// throws ClassCastException and aborts init().
			MOPEjbOperation op = (MOPEjbOperation) ops[n];		
			operationMap.put(op.getSelector(), op);				
		}
	}			
	
	protected void initSharedInstancePool() throws Throwable {				
		
		if( log.isDebugEnabled() ) {
			log.debug(new StringBuffer().append("initSharedInstancePool: defaultPoolSize=")
				.append(getDefaultPoolSize()).toString());
		}
		
		// make sure max pool size >= default pool size
		if( getMaxPoolSize() < getDefaultPoolSize() ) {
			// This calls the superclass setter directly, so the raise skips the override below,
			// which would otherwise lift the value to the max concurrent instances; for example, a
			// max of 5 with a default of 8 becomes 8.
			super.setMaxPoolSize(getDefaultPoolSize());
		}
		
		// instances are created lazily in createInstance()
		instanceQueue = new SharedQueue();
	}

	
	/* Operation Lookup Methods */
	
	public MOPEjbHomeOperation lookupHomeOperation(String selector, boolean isRemote) {
		// Message-driven beans have no home operations here, so this always returns null and
		// ignores the isRemote flag.
		return null;
	}	
	
	
	/**
	 * This is the only lookup that uses the map. It returns null for an unknown selector and needs
	 * initOperationLookup() to have run first, because the map is null before that.
	 */
	public MOPEjbInstanceOperation lookupInstanceOperation(String selector, boolean isRemote) {		
		if (log.isDebugEnabled())
			log.debug(new StringBuffer()
				.append("lookupInstanceOperation: ")
				.append(operationMap.size()).append("  ")
				.append(selector).append(" -> ")
				.append(operationMap.get(selector))
				.toString());
		
		// The cast assumes the operation stored under this selector is an instance operation; any
		// other MOPEjbOperation here would throw ClassCastException.
		return (MOPEjbInstanceOperation) operationMap.get(selector);
	}	
	
	
	/**
	 * The remote and local variants always return null, so only lookupInstanceOperation() resolves
	 * operations for this component.
	 */
	public MOPEjbHomeOperation lookupRemoteHomeOperation(String selector) {
		return null;
	}
	public MOPEjbInstanceOperation lookupRemoteInstanceOperation(String selector) {
		return null;
	}
	public MOPEjbHomeOperation lookupLocalHomeOperation(String selector) {
		return null;
	}		
	public MOPEjbInstanceOperation lookupLocalInstanceOperation(String selector) {
		return null;
	}	

	
	/* Keeps the pool size at least at the max concurrent instances
	 * and trims the queue down to the new size.
	 */	

	public void setMaxPoolSize(int size) {
		// The limit is raised to at least the max concurrent instances; for example, with 10
		// concurrent instances, setMaxPoolSize(4) stores 10.
		if( size < getMaxConcurrentInstances() ) {
			size = getMaxConcurrentInstances();
		}
		super.setMaxPoolSize(size);
		
		// Before initSharedInstancePool() there is no queue to trim, so only the limit is stored.
		if (instanceQueue == null)
			return;			
		
		synchronized (instanceQueue) {
			// Idle instances are dropped from the head until the queue fits the new size, and
			// instanceCount is left unchanged here.
			while (instanceQueue.size() > size)
				instanceQueue.dequeue();
		}
	}			
	
	/* Public Instance Pool Methods */		
	
	public EnterpriseBean createInstance() throws Throwable {
		// A new instance is created only when none is idle and fewer than the max concurrent
		// instances exist; for example, with a limit of 3 and a count of 3, nothing is created and
		// the caller takes whatever the queue yields.
		synchronized (instanceQueue) {
			if (instanceQueue.size() == 0 && instanceCount < getMaxConcurrentInstances()) {
				instanceQueue.enqueue(createPooledInstance());
				instanceCount++;
			}
		}
		// The dequeue runs outside the lock, so another caller may take the instance that was just
		// enqueued. A failure in createPooledInstance() propagates before the count is
		// incremented.
		return (EnterpriseBean) instanceQueue.dequeue();
	}	
	
	public void releaseInstance(EnterpriseBean ejb) {
		
		// The transaction manager is notified before the null check, so it also receives null
		// arguments.
		mop.getComponentTransactionManager().componentDestroyed(ejb);
	
		if (ejb != null) {
			synchronized (instanceQueue) {
				// The returned instance goes back on the queue for reuse, and the count stays the
				// same because the instance still exists.
				instanceQueue.enqueue(ejb);
			}
		} else {
			log.warn("releaseInstance() called with null arg");
		}
	}	
	
	/**
	 * This forgets an instance without requeueing it; lowering the count lets createInstance()
	 * build a replacement later.
	 */
	public void removeInstance(EnterpriseBean ejb) {
		mop.getComponentTransactionManager().componentDestroyed(ejb); 		
		synchronized (instanceQueue) {
			instanceCount--;
		}
	}

	
	protected Object createPooledInstance() throws Throwable {
		// The implementation class needs an accessible no-argument constructor, and exceptions
		// from newInstance() propagate to createInstance().
		MessageDrivenBean result = (MessageDrivenBean) implementationClass.newInstance();	
		// The context is set first with no instance id, and create runs only afterwards, so the
		// bean can already use its context during create.
		EjbInvocationBlock ib = mop.invokeCallback(
				this,
				null,						// MDB is not identifiable, id <-> create()
				result,						// instance
				mopEjbSetMessageDrivenContextOperation,	// op
				new Object[] { 				// arg
					mop.getSharedMessageDrivenContext()
				});	
		if( ib.failed() ) {
			// A system exception is thrown ahead of a user exception, and a failed block that
			// carries neither lets creation continue.
			if( ib.getSystemException() != null ) throw (Exception) ib.getSystemException();
			if( ib.getUserException() != null ) throw (Exception) ib.getUserException();
		}
		// A fresh session instance id from the MOP identifies this create call.
		ib = mop.invokeCallback(
			this,
			mop.createSessionInstanceID(this),	// MDB is not identifiable, id <-> create()
			result,								// instance
			createOperation,					// op
			MOPEjbOperation.NULL_ARG
		);	
		if( ib.failed() ) {
			if( ib.getSystemException() != null ) throw ib.getSystemException();
			if( ib.getUserException() != null ) throw ib.getUserException();		
		}
		// The instance is returned only after both callbacks have run without a recorded
		// exception, ready to be queued.
		return result;
	}	
	
	/**
	 * @see com.obnefen.eas.ejb.metamodel.MOPEjbComponent#setJavaCompContext(javax.naming.Context)
	 */
	public void setJavaCompContext(Context ctx) {
		this.javaCompContxt = ctx;
	}

	/**
	 * @see com.obnefen.eas.ejb.metamodel.MOPEjbComponent#getJavaCompContext()
	 */
	public Context getJavaCompContext() {
		return this.javaCompContxt;
	}

	/**
	 * @see com.obnefen.eas.ejb.metamodel.MOPEjbComponent#setEjbHomeObject(javax.ejb.EJBHome)
	 */
	public void setEjbHomeObject(EJBHome home) {
		this.homeStub = home;
	}

	/**
	 * @see com.obnefen.eas.ejb.metamodel.MOPEjbComponent#getEjbHomeObject()
	 */
	public EJBHome getEjbHomeObject() {
		return this.homeStub;		
	}

	/**
	 * @see com.obnefen.eas.ejb.metamodel.MOPEjbComponent#setEjbLocalHomeObject(javax.ejb.EJBLocalHome)
	 */
	public void setEjbLocalHomeObject(EJBLocalHome lh) {
		this.localHome = lh;
	}

	/**
	 * @see com.obnefen.eas.ejb.metamodel.MOPEjbComponent#getEjbLocalHomeObject()
	 */
	public EJBLocalHome getEjbLocalHomeObject() {
		return this.localHome;
	}
	
	/**
	 * @return long
	 */
	public synchronized  long getCreateCount() {
		return createCount;
	}
	
	/**
	 * These counters are synchronized on this component, separately from the queue lock that
	 * guards instanceCount.
	 */
	public synchronized void incrementCreateCount() {
		this.createCount++;
	}	
	
	/**
	 * @return long
	 */
	public synchronized long getRemoveCount() {
		return removeCount;
	}	
	
	public synchronized void incrementRemoveCount() {
		this.removeCount++;
	}

	/**
	 * @param clusterHomeStub
	 */
	public void setClusteredHomeStub(Remote clusterHomeStub) {
		this.clusterHomeStub = clusterHomeStub;
	}

	public Remote getClusteredHomeStub() {
		return this.clusterHomeStub;
	}

	/* Attributes */
	
	protected SharedQueue instanceQueue;	
	/**
	 * Maps each selector to its operation; it is filled by initOperationLookup() and stays null
	 * until init().
	 */
	protected Map operationMap;
	protected MOPEjbMDBCreateOperation createOperation;
	protected MOPEjbOperation removeOperation;
	protected MOPEjbInstanceAPICallbackOperation mopEjbSetMessageDrivenContextOperation;
	protected Context javaCompContxt;
	protected MOP mop;	
	
	protected long createCount;	
	
	protected long removeCount;	
	
	// Number of pooled instances created and not yet removed.
	
	protected int instanceCount;	
	
	// Stub for the clustered home.
	
	protected Remote clusterHomeStub;
	protected EJBHome homeStub;
	protected EJBLocalHome localHome;
}
