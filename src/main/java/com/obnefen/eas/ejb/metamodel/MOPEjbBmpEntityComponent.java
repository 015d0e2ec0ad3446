/*
 * Bean-managed-persistence entity component that routes operations by selector and keeps a pool of
 * reusable bean instances. init must run first: it builds four selector-to-operation maps
 * (remote/local × instance/home) from getOperations(), then sizes the empty pool. createInstance
 * takes the most recently released bean from the pool or builds a new one, running the
 * set-entity-context callback through the MOP. releaseInstance puts a bean back while the pool is
 * below its maximum. The pool list is locked on itself, and the create/remove counters are locked
 * on the component, so the two use separate locks.
 */
package com.obnefen.eas.ejb.metamodel;

import com.obnefen.eas.api.metamodel.EjbOperation;
import com.obnefen.eas.api.metamodel.impl.DefaultEjbBmpEntityComponent;
import com.obnefen.eas.ejb.api.EjbInvocationBlock;
import com.obnefen.eas.ejb.api.MOP;
import com.obnefen.util.IdentityHashMap;

import java.rmi.Remote;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.ejb.EJBHome;
import javax.ejb.EJBLocalHome;
import javax.ejb.EnterpriseBean;
import javax.ejb.EntityBean;
import javax.naming.Context;

import org.apache.log4j.Category;

public class MOPEjbBmpEntityComponent
                extends DefaultEjbBmpEntityComponent 
                        implements MOPEjbEntityComponent {
                                  
    private static final Category log = Category.getInstance(MOPEjbBmpEntityComponent.class.getName());
                                   
    protected Context javaCompContxt;
    protected MOP mop;
    /**
     * Free bean instances, used as a stack: beans are taken from and trimmed at the end. Every
     * access after init synchronizes on this list, and it stays null until initSharedInstancePool
     * runs.
     */
    protected List instances;
   
    /**
     * Selector-to-operation tables filled only by initOperationLookup; the four lookup methods
     * read them and fail with a NullPointerException if init has not run.
     */
    protected Map remoteInstanceOperations;
    protected Map remoteHomeOperations;
    protected Map localInstanceOperations;
    protected Map localHomeOperations;
    
    /**
     * Invoked on every newly built bean in createPooledInstance, so it must be set, along with the
     * MOP, before the first createInstance call.
     */
    protected MOPEjbInstanceAPICallbackOperation mopEjbSetEntityContextOperation;
    protected MOPEjbInstanceAPICallbackOperation mopEjbUnsetEntityContextOperation;
    
    protected MOPEjbInstanceAPICallbackOperation mopEjbLoadOperation;
    protected MOPEjbInstanceAPICallbackOperation mopEjbStoreOperation;
    
    protected MOPEjbInstanceAPICallbackOperation mopEjbActivateOperation;
    protected MOPEjbInstanceAPICallbackOperation mopEjbPassivateOperation;
        
    /**
     * Guarded by the component's own monitor through the synchronized accessors, not by the pool
     * lock.
     */
    protected long createCount;
    protected long removeCount;
    
    protected Remote clusterHomeStub;
    protected EJBHome homeStub;
    protected EJBLocalHome localHome;
    
    public boolean isBeanManagedPersistence() {
        return true;
    }
            
    public boolean isContainerManagedPersistence() {
        return false;
    }

    
    public void setMOPEjbSetEntityContextOperation(MOPEjbInstanceAPICallbackOperation op) {
        mopEjbSetEntityContextOperation = op;
    }
    
    public MOPEjbInstanceAPICallbackOperation getMOPEjbSetEntityContextOperation() {
        return mopEjbSetEntityContextOperation;
    }
    
    public void setMOPEjbUnsetEntityContextOperation(MOPEjbInstanceAPICallbackOperation op) {
        mopEjbUnsetEntityContextOperation = op;
    }
    
    public MOPEjbInstanceAPICallbackOperation getMOPEjbUnsetEntityContextOperation() {
        return mopEjbUnsetEntityContextOperation;
    }
    
    
    public void setMOPEjbLoadOperation(MOPEjbInstanceAPICallbackOperation op) {
        mopEjbLoadOperation = op;
    }
    
    public MOPEjbInstanceAPICallbackOperation getMOPEjbLoadOperation() {
        return mopEjbLoadOperation;
    }
    
    
    public void setMOPEjbStoreOperation(MOPEjbInstanceAPICallbackOperation op) {
        mopEjbStoreOperation = op;
    }
    
    public MOPEjbInstanceAPICallbackOperation getMOPEjbStoreOperation() {
        return mopEjbStoreOperation;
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
    
        
    /**
     * Order matters: operation maps first, then the pool, and both must exist before any lookup,
     * createInstance or releaseInstance call.
     */
    public void init() throws Throwable {
        initOperationLookup();
        initSharedInstancePool();
    }
    
    
    /**
     * Each non-callback operation is stored by selector. API operations go into both the remote
     * and the local map of their kind, other operations go into one map picked by
     * isRemoteOperation, and callback operations are skipped except the timeout callback. A later
     * operation with the same selector replaces the earlier one in a map.
     */
    protected void initOperationLookup() {
        remoteInstanceOperations = new IdentityHashMap();
        remoteHomeOperations = new IdentityHashMap();
        localInstanceOperations = new IdentityHashMap();
        localHomeOperations = new IdentityHashMap();
            
        MOPEjbOperation op;
        EjbOperation [] operations = getOperations();
        for (int n = 0; n < operations.length; n++) {
            op = (MOPEjbOperation) operations[n];
            
            if(!op.isAPICallbackOperation()){
                boolean isRemote = op.isRemoteOperation();
                boolean isAPIOperation = op.isAPIOperation();
                
                if (op.isInstanceOperation()) {
                    if (log.isDebugEnabled())
                        log.debug(new StringBuffer("initOperationLookup instance-op <")
                            .append(getName()).append(", remote=").append(isRemote)
                                .append(", api=").append(isAPIOperation).append(">: ").append(op).toString());
                                
                    if (isAPIOperation) {
                        remoteInstanceOperations.put(op.getSelector(), op);
                        localInstanceOperations.put(op.getSelector(), op);
                    } else if (isRemote)
                        remoteInstanceOperations.put(op.getSelector(), op);
                    else
                        localInstanceOperations.put(op.getSelector(), op);
                            
                } else {
                    if (log.isDebugEnabled())
                        log.debug(new StringBuffer("initOperationLookup home-op <")
                            .append(getName()).append(", remote=").append(isRemote)
                                .append(", api=").append(isAPIOperation).append(">: ").append(op).toString());
                            
                    if (isAPIOperation) {
                        remoteHomeOperations.put(op.getSelector(), op);
                        localHomeOperations.put(op.getSelector(), op);
                    } else if (isRemote)
                        remoteHomeOperations.put(op.getSelector(), op);
                    else
                        localHomeOperations.put(op.getSelector(), op);
                }
            }else if(MOPEjbTimeoutOperation.SELECTOR == op.getSelector()){
                localInstanceOperations.put(op.getSelector(), op);
            }
        }
    }
    
    
    /**
     * Picks the remote or local home map. An unknown selector returns null rather than throwing.
     */
    public MOPEjbHomeOperation lookupHomeOperation(final String selector,final boolean isRemote) {
        if (isRemote)
            return lookupRemoteHomeOperation(selector);
        else
            return lookupLocalHomeOperation(selector);
    }
    
    public MOPEjbInstanceOperation lookupInstanceOperation(final String selector,final boolean isRemote) {
        if (isRemote)
            return lookupRemoteInstanceOperation(selector);
        else
            return lookupLocalInstanceOperation(selector);
    }
    

    /**
     * Returns null when the selector was never registered for remote home calls.
     */
    public MOPEjbHomeOperation lookupRemoteHomeOperation(final String selector) {
        return (MOPEjbHomeOperation) remoteHomeOperations.get(selector);
    }
    
    public MOPEjbInstanceOperation lookupRemoteInstanceOperation(final String selector) {
        return (MOPEjbInstanceOperation) remoteInstanceOperations.get(selector);
    }
    
    public MOPEjbHomeOperation lookupLocalHomeOperation(final String selector) {
        return (MOPEjbHomeOperation) localHomeOperations.get(selector);
    }
    
    public MOPEjbInstanceOperation lookupLocalInstanceOperation(final String selector) {
        return (MOPEjbInstanceOperation) localInstanceOperations.get(selector);
    }
       
    
    /**
     * Raises the maximum to the default when it is smaller; for example, max 5 and default 10
     * become max 10, and the list is created with capacity 10. The list starts empty, and beans
     * are made lazily by createInstance.
     */
    protected void initSharedInstancePool() throws Throwable {
        if(getMaxPoolSize() < getDefaultPoolSize()){
            // Calls the superclass setter directly, which skips this class's trimming override.
            super.setMaxPoolSize(getDefaultPoolSize());
        }
        
        instances = new ArrayList(getMaxPoolSize());
        
        if (log.isDebugEnabled())
            log.debug(new StringBuffer("creating shared instances - poolsize=")
            .append(getDefaultPoolSize()).toString());
        
    }
    
    /**
     * Only the take from the pool is done under the lock. A new bean is built outside it, so a
     * slow constructor or callback does not block other threads. A pooled bean already had its
     * entity context set when it was first built, so it is returned as is.
     */
    public EnterpriseBean createInstance() throws Throwable {
        if (log.isDebugEnabled())
            log.debug(new StringBuffer("createInstance(): pool.size=")
            .append(instances.size()).toString());
        
        EntityBean result = null;
        synchronized(instances) {
            final int size = instances.size();
            if(size > 0){
                result = (EntityBean) instances.remove(size - 1);
                if (log.isDebugEnabled())
                    log.debug("createInstance - take from pool");
                    
                return result;
            }
        }
        
        // when we're here, we didnt find a free object, create a new one
        result = (EntityBean) createPooledInstance();
        if (log.isDebugEnabled())
            log.debug("createInstance - create new");
        
        return result;
    }
    
    
    /**
     * The transaction manager is told the component is destroyed before the null check, even when
     * the bean goes back to the pool. A bean is kept only while the pool is below its maximum; for
     * example, with max 10 and size 10 the bean is dropped.
     */
    public void releaseInstance(final EnterpriseBean instance) {
        mop.getComponentTransactionManager().componentDestroyed(instance);
        
        if (instance != null) {
            synchronized (instances) {
                if (log.isDebugEnabled())
                    log.debug(new StringBuffer("releaseInstance() - poolsize=")
                        .append(instances.size()).append(" ejb=").append(instance).toString());
                         
                if(instances.size() < getMaxPoolSize()){
                    instances.add(instance);
                }//else discard the object
            }
        } else {
            log.warn("releaseInstance() called with null");
        }
    }

    /**
     * Unlike releaseInstance, the bean is never returned to the pool.
     */
    public void removeInstance(EnterpriseBean instance){
        mop.getComponentTransactionManager().componentDestroyed(instance);
    }
    
    /**
     * Builds the bean with a no-argument newInstance on the implementation class and passes it the
     * MOP's shared entity context. If the callback failed, the system exception is thrown first,
     * and otherwise the user exception.
     */
    protected Object createPooledInstance() throws Throwable {
        final EntityBean result = (EntityBean) implementationClass.newInstance();

        // set entity context
        EjbInvocationBlock ib = mop.invokeCallback(this, 
                                                  null,
                                                  result,
                                                  mopEjbSetEntityContextOperation,
                                                  new Object[] {mop.getSharedEntityContext()});
        // A failed block with neither exception set falls through and the bean is returned.
        if (ib.failed()) {
            if (ib.getSystemException() != null)
                throw ib.getSystemException();
                
            if (ib.getUserException() != null)
                throw ib.getUserException();
        }
            
        return result;
    }
    
    
    // override: shrink pool if necessary
    public void setMaxPoolSize(int maxPoolSize) {
        // Stores the new limit and trims the pool from the end; for example, size 8 with a new max
        // of 5 removes 3 beans. Before init the list is null, so only the limit is stored.
        super.setMaxPoolSize(maxPoolSize);
        
        if (instances == null)
            return;
        
        synchronized (instances) {
            while (instances.size() > maxPoolSize)
                instances.remove(instances.size() - 1);
        }
    }
            
    
    public void setMOP(MOP mop) {
        this.mop = mop;
    }
    
    public MOP getMOP() {
        return mop;
    }  
    
    
    public void setJavaCompContext(Context ctx) {
        javaCompContxt = ctx;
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
    
    public void setEjbLocalHomeObject(final EJBLocalHome lh) {
        this.localHome = lh;
    }
    
    public EJBLocalHome getEjbLocalHomeObject() {
        return localHome;
    }
        
    
    
    /**
     * Both counters are read and incremented under the component's monitor, so increments from
     * concurrent threads are not lost.
     */
    public synchronized long getCreateCount() {
        return createCount;
    }
    
    public synchronized void incrementCreateCount() {
        ++createCount;
    }
    
    
    public synchronized long getRemoveCount() {
        return removeCount;
    }
    
    public synchronized void incrementRemoveCount() {
        ++removeCount;
    }
    
    
    public void setClusteredHomeStub(Remote clusterHomeStub) {
        this.clusterHomeStub = clusterHomeStub;
    }
    
    public Remote getClusteredHomeStub() {
        return clusterHomeStub;
    }
}
