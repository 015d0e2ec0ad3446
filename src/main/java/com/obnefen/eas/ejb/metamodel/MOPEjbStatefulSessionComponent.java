/*
 * Describes a stateful session bean component to the MOP runtime and holds its state: the home
 * objects, the naming context, the callback operations and the create and remove counters. init
 * must run after the operations exist, because it builds four maps that route each selector to its
 * operation by remote or local view and by home or instance side. The lookup methods only read
 * those maps, so they throw NullPointerException if called before init. createInstance builds a
 * bean and hands it the shared session context through the set-session-context callback.
 */
package com.obnefen.eas.ejb.metamodel;

import com.obnefen.eas.api.metamodel.EjbOperation;
import com.obnefen.eas.api.metamodel.impl.DefaultEjbStatefulSessionComponent;
import com.obnefen.eas.ejb.api.EjbInvocationBlock;
import com.obnefen.eas.ejb.api.MOP;

import java.rmi.Remote;
import java.util.Map;

import javax.ejb.EJBHome;
import javax.ejb.EJBLocalHome;
import javax.ejb.EnterpriseBean;
import javax.ejb.SessionBean;
import javax.naming.Context;

import org.apache.log4j.Category;

public class MOPEjbStatefulSessionComponent extends DefaultEjbStatefulSessionComponent implements MOPEjbSessionComponent {

	private final static Category log = Category.getInstance(MOPEjbStatefulSessionComponent.class.getName());

	protected EJBHome homeStub;
	protected EJBLocalHome localHome;
	protected Context javaCompContxt;
	protected MOP mop;

	/**
	 * Selector-to-operation tables filled by initOperationLookup and read by the lookup methods.
	 */
	protected Map remoteInstanceOperations;
	protected Map remoteHomeOperations;
	protected Map localInstanceOperations;
	protected Map localHomeOperations;

	/**
	 * createInstance invokes the set-session-context operation for every new bean, so it must be
	 * set before any instance is created.
	 */
	protected MOPEjbInstanceAPICallbackOperation mopEjbSetSessionContextOperation;
	protected MOPEjbInstanceAPICallbackOperation mopEjbActivateOperation;
	protected MOPEjbInstanceAPICallbackOperation mopEjbPassivateOperation;
	protected MOPEjbAfterCompletionOperation mopEjbAfterCompletionOperation;
	
	/**
	 * Guarded by this object's lock through the synchronized accessors below.
	 */
	protected long createCount;
	protected long removeCount;

	/**
	 * The wrapped cluster implementation for the remote home stub, if any.
	 */
	protected Remote clusterHomeStub;

	public boolean isStateless() {
		return false;
	}

	public boolean isStateful() {
		return true;
	}

	public void setMOPEjbSetSessionContextOperation(MOPEjbInstanceAPICallbackOperation op) {
		mopEjbSetSessionContextOperation = op;
	}

	public MOPEjbInstanceAPICallbackOperation getMOPEjbSetSessionContextOperation() {
		return mopEjbSetSessionContextOperation;
	}

	public void setMOPEjbActivateOperation(MOPEjbInstanceAPICallbackOperation op) {
		mopEjbActivateOperation = op;
	}

	public MOPEjbInstanceAPICallbackOperation getMOPEjbActivateOperation() {
		return mopEjbActivateOperation;
	}

	public void setMOPEjbPassivateOperation(MOPEjbInstanceAPICallbackOperation op) {
		mopEjbPassivateOperation = op;
	}

	public MOPEjbInstanceAPICallbackOperation getMOPEjbPassivateOperation() {
		return mopEjbPassivateOperation;
	}

	public void setMOPEjbAfterCompletionOperation(MOPEjbAfterCompletionOperation op) {
		mopEjbAfterCompletionOperation = op;
	}

	public MOPEjbAfterCompletionOperation getMOPEjbAfterCompletionOperation() {
		return mopEjbAfterCompletionOperation;
	}

	public void setMOP(MOP mop) {
		this.mop = mop;
	}

	public MOP getMOP() {
		return mop;
	}

	public void init() {
		initOperationLookup();
	}

	protected void initOperationLookup() {

		// New maps are built on each call, so calling init again rebuilds the tables rather than
		// adding to them.
		remoteInstanceOperations = new com.obnefen.util.IdentityHashMap();
		remoteHomeOperations = new com.obnefen.util.IdentityHashMap();
		localInstanceOperations = new com.obnefen.util.IdentityHashMap();
		localHomeOperations = new com.obnefen.util.IdentityHashMap();

		EjbOperation[] ops = getOperations();

		for (int n = 0; n < ops.length; n++) {

			MOPEjbOperation op = (MOPEjbOperation) ops[n];

			// Callback operations go into none of the four maps, so a lookup never returns one.
			if (!op.isAPICallbackOperation()) {

				boolean isRemote = op.isRemoteOperation();
				boolean isAPIOperation = op.isAPIOperation();

				if (op.isInstanceOperation()) {

					if (log.isDebugEnabled()) {
						log.debug("initOperationLookup instance-op <" + getName() + ", remote=" + isRemote + ", api=" + isAPIOperation + ">: " + op);
					}

					// An API operation is reachable from both views, while any other operation
					// goes only into its own view's map. For example, a remote non-API instance
					// operation lands only in remoteInstanceOperations, so
					// lookupInstanceOperation(selector, false) returns null for it. A later
					// operation with the same selector replaces the earlier one.
					if (isAPIOperation) {
						remoteInstanceOperations.put(op.getSelector(), op);
						localInstanceOperations.put(op.getSelector(), op);
					} else {
						if (isRemote) {
							remoteInstanceOperations.put(op.getSelector(), op);
						} else {
							localInstanceOperations.put(op.getSelector(), op);
						}
					}

				} else {

					if (log.isDebugEnabled()) {
						log.debug("initOperationLookup home-op <" + getName() + ", remote=" + isRemote + ", api=" + isAPIOperation + ">: " + op);
					}

					if (isAPIOperation) {
						remoteHomeOperations.put(op.getSelector(), op);
						localHomeOperations.put(op.getSelector(), op);
					} else {
						if (isRemote) {
							remoteHomeOperations.put(op.getSelector(), op);
						} else {
							localHomeOperations.put(op.getSelector(), op);
						}
					}
				}
			}
		}
	}

	/**
	 * Picks the remote or local home map and returns null for an unknown selector.
	 */
	public MOPEjbHomeOperation lookupHomeOperation(String selector, boolean isRemote) {
		if (isRemote) {
			return lookupRemoteHomeOperation(selector);
		} else {
			return lookupLocalHomeOperation(selector);
		}
	}

	public MOPEjbInstanceOperation lookupInstanceOperation(String selector, boolean isRemote) {
		if (isRemote) {
			return lookupRemoteInstanceOperation(selector);
		} else {
			return lookupLocalInstanceOperation(selector);
		}
	}

	public MOPEjbHomeOperation lookupRemoteHomeOperation(String selector) {
		return (MOPEjbHomeOperation) remoteHomeOperations.get(selector);
	}

	public MOPEjbInstanceOperation lookupRemoteInstanceOperation(String selector) {
		return (MOPEjbInstanceOperation) remoteInstanceOperations.get(selector);
	}

	public MOPEjbHomeOperation lookupLocalHomeOperation(String selector) {
		return (MOPEjbHomeOperation) localHomeOperations.get(selector);
	}

	public MOPEjbInstanceOperation lookupLocalInstanceOperation(String selector) {
		return (MOPEjbInstanceOperation) localInstanceOperations.get(selector);
	}

	/**
	 * Needs an implementation class that newInstance can build. The callback gets no bean ID,
	 * because the bean has none yet. When the block fails, its system exception is thrown in
	 * preference to its user exception. A failed block that carries neither still returns the
	 * bean.
	 */
	public EnterpriseBean createInstance() throws Throwable {
		SessionBean result = (SessionBean) implementationClass.newInstance();
		EjbInvocationBlock ib = mop.invokeCallback(this, null, result, mopEjbSetSessionContextOperation, new Object[] { mop.getSharedSessionContext() });

		if (ib.failed()) {
			if (ib.getSystemException() != null) {
				throw ib.getSystemException();
			}
			if (ib.getUserException() != null) {
				throw ib.getUserException();
			}
		}

		return result;
	}

	/**
	 * Releasing and removing do the same thing here: each one tells the component transaction
	 * manager that the bean is destroyed.
	 */
	public void releaseInstance(EnterpriseBean ejb) {
		mop.getComponentTransactionManager().componentDestroyed(ejb);
	}

	public void removeInstance(EnterpriseBean ejb) {
		mop.getComponentTransactionManager().componentDestroyed(ejb);
	}

	/**
	 * The pool size is fixed at 0, and the setter below ignores its argument.
	 */
	public int getMaxPoolSize() {
		return 0;
	}
	public void setMaxPoolSize(int size) {
	}

	public void setJavaCompContext(Context ctx) {
		this.javaCompContxt = ctx;
	}

	public Context getJavaCompContext() {
		return javaCompContxt;
	}

	public void setEjbHomeObject(EJBHome home) {
		this.homeStub = home;
	}

	public EJBHome getEjbHomeObject() {
		return homeStub;
	}

	public void setEjbLocalHomeObject(EJBLocalHome lh) {
		this.localHome = lh;
	}

	public EJBLocalHome getEjbLocalHomeObject() {
		return localHome;
	}

	public synchronized long getCreateCount() {
		return createCount;
	}

	/**
	 * Synchronized so that increments from concurrent invocations are not lost.
	 */
	public synchronized void incrementCreateCount() {
		createCount++;
	}

	public synchronized long getRemoveCount() {
		return removeCount;
	}

	public synchronized void incrementRemoveCount() {
		removeCount++;
	}
	
	public void setClusteredHomeStub(Remote clusterHomeStub) {
		this.clusterHomeStub = clusterHomeStub;
	}

	public Remote getClusteredHomeStub() {
		return clusterHomeStub;
	}
}
