/*
 * Keeps a pool of ready stateless session bean instances and four selector-to-operation tables for
 * one bean type, and builds new instances through MOP callbacks when the pool is empty. init()
 * must run first: initOperationLookup fills the remote and local home and instance tables from
 * getOperations(), and initSharedInstancePool sizes the pool and, only when an idle timeout is
 * set, a parallel list of release times. createInstance takes from the end of the pool,
 * releaseInstance adds to the end up to the maximum size, and setMaxPoolSize trims it; all three
 * lock on the instances list. The other members hold per-bean state set from outside: callbacks,
 * the MOP, home objects, the naming context and create/remove counters.
 */
package com.obnefen.eas.ejb.metamodel;

import com.obnefen.eas.api.comm.ObjectID;
import com.obnefen.eas.api.metamodel.EjbMOPStatelessSessionComponent;
import com.obnefen.eas.api.metamodel.EjbOperation;
import com.obnefen.eas.api.metamodel.impl.DefaultEjbStatelessSessionComponent;
import com.obnefen.eas.ejb.api.EjbID;
import com.obnefen.eas.ejb.api.EjbInvocationBlock;
import com.obnefen.eas.ejb.api.InstanceMetaObject;
import com.obnefen.eas.ejb.api.MOP;
import com.obnefen.util.IdentityHashMap;

import java.rmi.Remote;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.ejb.EJBHome;
import javax.ejb.EJBLocalHome;
import javax.ejb.EnterpriseBean;
import javax.ejb.SessionBean;
import javax.naming.Context;

import org.apache.log4j.Category;

/**
 * Obnefen metamodel-based container-level component class for
 * Stateless Session Beans.
 * 
 * Its main functions are to maintain an instance-pool
 * and to perform instance-related I/O on behalf of its
 * invocation blocks.
 * 
 */
public class MOPEjbStatelessSessionComponent
    extends DefaultEjbStatelessSessionComponent
    implements MOPEjbSessionComponent, EjbMOPStatelessSessionComponent
{
    /**
     * Shared by all instances of this class; debug messages are built only after isDebugEnabled()
     * is checked.
     */
    private final static Category log =
        Category.getInstance(MOPEjbStatelessSessionComponent.class.getName());

    /** @see #createPooledInstance */
    private static final String SEL_CREATE = "create()".intern();

    // -----------------------------------------------------------------------
    //      Class State (aka. Per Bean 'Descriptor')
    // -----------------------------------------------------------------------

    /** @see #setMOPEjbSetSessionContextOperation */
    protected MOPEjbInstanceAPICallbackOperation mopEjbSetSessionContextOperation;

    /** @see #setMOPEjbActivateOperation */
    protected MOPEjbInstanceAPICallbackOperation mopEjbActivateOperation;

    /** @see #setMOPEjbPassivateOperation */
    protected MOPEjbInstanceAPICallbackOperation mopEjbPassivateOperation;

    /** @see #setMOP */
    protected MOP mop;

    /** @see #createInstance */
    protected List instances;

    /** @see #createInstance */
    protected List instanceTimes;

    /** @see #lookupRemoteInstanceOperation */
    protected Map remoteInstanceOperations;

    /** @see #lookupRemoteHomeOperation */
    protected Map remoteHomeOperations;

    /** @see #lookupLocalInstanceOperation */
    protected Map localInstanceOperations;

    /** @see #lookupLocalHomeOperation */
    protected Map localHomeOperations;

    // -----------------------------------------------------------------------
    //      Instance State
    // -----------------------------------------------------------------------

    /** @see #getJavaCompContext */
    protected Context javaCompContxt;

    /** @see #getCreateCount */
    protected long createCount;

    /** @see #getRemoveCount */
    protected long removeCount;

    /** @see #getSingletonInstanceMetaObject */
    protected InstanceMetaObject singletonMetaObject;

    /** @see #getSingletonEjbID */
    protected EjbID singletonEjbID;

    /** @see #getClusteredHomeStub */
    protected Remote clusterHomeStub;

    // -----------------------------------------------------------------------
    //      Other Per-Instance Data
    // -----------------------------------------------------------------------

    /** @see #getEjbHomeObject */
    protected EJBHome homeStub;

    /** @see #getEjbLocalHomeObject */
    protected EJBLocalHome localHome;

    // -----------------------------------------------------------------------
    //      EjbStatelessSessionComponent Implementation
    // -----------------------------------------------------------------------

    public boolean isStateless()
    {
        return true;
    }

    /**
     * Always false here, the opposite of isStateless(), so callers can branch on either.
     */
    public boolean isStateful()
    {
        return false;
    }

    // -----------------------------------------------------------------------
    //      MOPEjbSessionComponent Implementation
    // -----------------------------------------------------------------------

    public void setMOPEjbSetSessionContextOperation(MOPEjbInstanceAPICallbackOperation op)
    {
        // Used by createPooledInstance to hand each new bean the shared session context, so it
        // must be set before the first instance is created.
        this.mopEjbSetSessionContextOperation = op;
    }

    public MOPEjbInstanceAPICallbackOperation getMOPEjbSetSessionContextOperation()
    {
        return mopEjbSetSessionContextOperation;
    }

    public void setMOPEjbActivateOperation(MOPEjbInstanceAPICallbackOperation op)
    {
        this.mopEjbActivateOperation = op;
    }

    public MOPEjbInstanceAPICallbackOperation getMOPEjbActivateOperation()
    {
        return mopEjbActivateOperation;
    }

    public void setMOPEjbPassivateOperation(MOPEjbInstanceAPICallbackOperation op)
    {
        this.mopEjbPassivateOperation = op;
    }

    public MOPEjbInstanceAPICallbackOperation getMOPEjbPassivateOperation()
    {
        return mopEjbPassivateOperation;
    }

    public void setMOP(MOP mop)
    {
        // createPooledInstance, releaseInstance and removeInstance all dereference this MOP, so it
        // must be set before any of them run.
        this.mop = mop;
    }

    public MOP getMOP()
    {
        return mop;
    }

    // -----------------------------------------------------------------------
    //      Implementation
    // -----------------------------------------------------------------------

    public void init()
    throws Throwable
    {
        // Lookup tables are built before the pool; the pool setup itself does not use them, but
        // createPooledInstance does.
        initOperationLookup();
        initSharedInstancePool();
    }

    /**
     * To be called by init()
     */
    protected void initSharedInstancePool()
    throws Throwable

    {
        // Reads the configured sizes before any adjustment, so the logged default is the value
        // that may raise the maximum below.
        if (log.isDebugEnabled())
            log.debug("initSharedInstancePool: defaultPoolSize=" + this.getDefaultPoolSize());
        // A maximum smaller than the default is raised to it: default 10 with max 4 gives max 10.
        // The super call skips this class's override, which would try to shrink a pool that does
        // not exist yet.
        if (this.getMaxPoolSize() < this.getDefaultPoolSize()) {
            super.setMaxPoolSize(this.getDefaultPoolSize());
        }

        // The maximum only sets the initial capacity; the pool starts empty and fills through
        // releaseInstance.
        instances = new ArrayList(getMaxPoolSize());
        // With a zero idle timeout no release times are recorded and instanceTimes stays null; the
        // pool methods check getIdleTimeout() again before they touch it.
        if (getIdleTimeout() != 0) {
            instanceTimes = new ArrayList(getMaxPoolSize());
        }
    }

    /** To be called by init() */
    protected void initOperationLookup()
    {
        // All four tables are rebuilt from scratch, so calling this again replaces earlier entries
        // rather than merging with them.
        remoteInstanceOperations = new IdentityHashMap();
        remoteHomeOperations = new IdentityHashMap();
        localInstanceOperations = new IdentityHashMap();
        localHomeOperations = new IdentityHashMap();

        EjbOperation[] ops = this.getOperations();

        for (int n=0; n < ops.length; n++)
        {
            // The cast requires every operation returned by getOperations() to be a
            // MOPEjbOperation; any other type fails with ClassCastException.
            MOPEjbOperation op = (MOPEjbOperation)ops[n];

            // Include all operations in the instance or home lookup
            // tables, except for the APICallbackOperations.

            if (!op.isAPICallbackOperation())
            {
                boolean isRemote = op.isRemoteOperation();
                boolean isAPIOperation = op.isAPIOperation();

                if (op.isInstanceOperation())
                {
                    if (log.isDebugEnabled())
                        log.debug("initOperationLookup instance-op <" +
                            this.getName() + ", remote=" + isRemote +
                            ", api=" + isAPIOperation + ">: " + op);

                    // API operations go into both the remote and the local table, so they can be
                    // found through either interface; other operations go only into the table
                    // matching isRemote.
                    if (isAPIOperation)
                    {
                        // Two operations with the same selector overwrite each other, and the one
                        // that comes later in the array is kept.
                        remoteInstanceOperations.put(op.getSelector(), op);
                        localInstanceOperations.put(op.getSelector(), op);
                    } else
                    if (isRemote)
                        remoteInstanceOperations.put(op.getSelector(), op);
                    else
                        localInstanceOperations.put(op.getSelector(), op);
                } else
                {
                    if (log.isDebugEnabled())
                        log.debug("initOperationLookup home-op <" +
                            this.getName() + ", remote=" + isRemote +
                            ", api=" + isAPIOperation + ">: " + op);

                    if (isAPIOperation)
                    {
                        remoteHomeOperations.put(op.getSelector(), op);
                        localHomeOperations.put(op.getSelector(), op);
                    } else
                    if (isRemote)
                        remoteHomeOperations.put(op.getSelector(), op);
                    else
                        localHomeOperations.put(op.getSelector(), op);
                }
            } else
            // Exclude all callback operations from the lookup tables, except for
            // the EjbTimeoutOperation.
            {
                // The == compares references, so it only matches a selector that is the same
                // String object as the interned SELECTOR. The timeout callback is stored only in
                // the local instance table, so it cannot be found through a remote lookup.
                if (MOPEjbTimeoutOperation.SELECTOR == op.getSelector())
                {
                    localInstanceOperations.put(op.getSelector(), op);
                }
            }
        }
    }

    /**
     * Sends the call to the remote or the local home table; null comes back when the selector is
     * not in that table.
     */
    public MOPEjbHomeOperation lookupHomeOperation(String selector, boolean isRemote)
    {
        if (isRemote)
            return lookupRemoteHomeOperation(selector);
        else
            return lookupLocalHomeOperation(selector);
    }

    /**
     * Same remote-or-local split as lookupHomeOperation, but for the instance tables.
     */
    public MOPEjbInstanceOperation lookupInstanceOperation(String selector, boolean isRemote)
    {
        if (isRemote)
            return lookupRemoteInstanceOperation(selector);
        else
            return lookupLocalInstanceOperation(selector);
    }

    public MOPEjbHomeOperation lookupRemoteHomeOperation(String selector)
    {
        // The cast assumes only home operations are stored in this table, which
        // initOperationLookup ensures by checking isInstanceOperation().
        return (MOPEjbHomeOperation)remoteHomeOperations.get(selector);
    }

    public MOPEjbInstanceOperation lookupRemoteInstanceOperation(String selector)
    {
        return (MOPEjbInstanceOperation)remoteInstanceOperations.get(selector);
    }

    public MOPEjbHomeOperation lookupLocalHomeOperation(String selector)
    {
        return (MOPEjbHomeOperation)localHomeOperations.get(selector);
    }

    public MOPEjbInstanceOperation lookupLocalInstanceOperation(String selector)
    {
        return (MOPEjbInstanceOperation)localInstanceOperations.get(selector);
    }

    // -----------------------------------------------------------------------
    //      EnterpriseBean (Not-instance related i/o)
    // -----------------------------------------------------------------------

    public EnterpriseBean createInstance()
    throws Throwable
    {
        // The time is read once before the lock is taken, so every pooled entry checked in this
        // call is compared against the same moment.
        long now = System.currentTimeMillis();

        synchronized (instances)
        {
            // Entries are taken from the end, newest first; each one checked is removed whether it
            // is returned or discarded, and the loop ends when one is returned or the pool is
            // empty.
            for (int size; (size = instances.size()) > 0;)
            {
                SessionBean sb = (SessionBean)instances.remove(size-1);
                if (getIdleTimeout() == 0)
                    return sb;

                // Pooled instances idle for longer than the timeout are discarded
                Long whenBeanWasReleased = (Long)instanceTimes.remove(size-1);
                // The timeout is in seconds and release times are in milliseconds. An entry
                // released at 10,000 ms with a 30 s timeout stays usable through 40,000 ms; at
                // 40,001 it is dropped and the next older entry is checked.
                if ((whenBeanWasReleased.longValue() + (1000L * getIdleTimeout())) >= now)
                    return sb;
            }
        }

        // Reached only when the pool had no usable entry; the new instance is built outside the
        // lock, so slow construction does not block other threads using the pool.
        return (SessionBean)createPooledInstance();
    }

    /**
     * Set the maximum size of the pool.
     * If the pool is too big, it is shrunk immediately.
     */
    public void setMaxPoolSize(int size)
    {
        // The new limit is stored first, so a releaseInstance racing with the trim below already
        // sees the smaller size.
        super.setMaxPoolSize(size);
        if (instances != null) {
            synchronized(instances) {
                // Trims from the end, dropping the most recently released instances first: a pool
                // of 5 with a new maximum of 3 loses its last two entries. Release times are
                // removed in step so both lists stay the same length.
                while (instances.size() > size) {
                    instances.remove(instances.size() - 1);
                    if (instanceTimes != null) {
                        instanceTimes.remove(instanceTimes.size() - 1);
                    }
                }
            }
        }
    }

    /** To be called when a MetaObject is done with an instance */
    public void releaseInstance(EnterpriseBean ejb)
    {
        // The transaction manager is told before the null check, so it is notified even when the
        // argument is null.
        mop.getComponentTransactionManager().componentDestroyed(ejb);
        if (ejb != null)
        {
            synchronized (instances)
            {
                // When the pool is already at its maximum, the instance is not added and is simply
                // not kept.
                if (instances.size() < getMaxPoolSize())
                {
                    instances.add(ejb);
                    if (getIdleTimeout() != 0)
                    {
                        // Adding a time for every added instance keeps instanceTimes aligned index
                        // by index with instances, which createInstance relies on when it removes
                        // both at size-1.
                        instanceTimes.add(new Long(System.currentTimeMillis()));
                    }
                }
            }
        } else
        {
            log.warn("releaseInstance() called with null arg");
        }
    }

    public void removeInstance(EnterpriseBean ejb)
    {
        // Unlike releaseInstance, the instance is never returned to the pool; only the transaction
        // manager is told.
        mop.getComponentTransactionManager().componentDestroyed(ejb);
    }

    // -----------------------------------------------------------------------
    //      InstanceMetaObject
    // -----------------------------------------------------------------------

    public void setSingletonInstanceMetaObject(InstanceMetaObject metaObject)
    {
        this.singletonMetaObject = metaObject;
    }

    public InstanceMetaObject getSingletonInstanceMetaObject()
    {
        return singletonMetaObject;
    }

    public void setSingletonEjbID(EjbID ejbID)
    {
        this.singletonEjbID = ejbID;
    }

    public EjbID getSingletonEjbID()
    {
        return singletonEjbID;
    }

    public ObjectID getSingletonObjectID()
    {
        // Returns the same EjbID object as getSingletonEjbID, typed as an ObjectID.
        return singletonEjbID;
    }

    // -----------------------------------------------------------------------
    //      Implementation
    // -----------------------------------------------------------------------

    /** To be called by createInstance */

    protected Object createPooledInstance()
    throws Throwable
    {
        // implementationClass is inherited; newInstance() needs an accessible no-argument
        // constructor and passes on any exception it throws.
        SessionBean result = (SessionBean)implementationClass.newInstance();

        EjbInvocationBlock ib;
        // The first callback runs with a null instance ID, passing the MOP's shared session
        // context as the only argument.
        ib = mop.invokeCallback(this, null, result, mopEjbSetSessionContextOperation,
            new Object[] { mop.getSharedSessionContext() });
        // If the block reports failure but carries neither exception, creation goes on to the
        // create callback.
        if (ib.failed())
        {
            if (ib.getSystemException() != null)
            {
                // Log full stack of system exceptions
                // since server-side programming failures
                // should not just disappear.
                Throwable ex = ib.getSystemException();
                // Only system exceptions from this first callback are logged with their stack
                // before being rethrown; user exceptions go to the caller without a log entry.
                log.error("Exception", ex);
                throw ex;
            } else
            if (ib.getUserException() != null)
            {
                // The cast requires the user exception to be an Exception; another Throwable would
                // raise ClassCastException here.
                throw (Exception)ib.getUserException();
            }
        }

        // The remote home's create() is preferred; the local home is tried only when no remote one
        // exists. If neither exists, null is passed as the operation.
        MOPEjbOperation createOperation = lookupRemoteHomeOperation(SEL_CREATE);
        if (createOperation == null)
            createOperation = lookupLocalHomeOperation(SEL_CREATE);

        // The create callback gets a fresh session instance ID from the MOP and no arguments.
        ib = mop.invokeCallback(this,
            mop.createSessionInstanceID(this),
            result, createOperation, MOPEjbOperation.NULL_ARG);

        // Failures here are rethrown as they are, with no log entry, system exception first.
        if (ib.failed())
        {
            if (ib.getSystemException() != null)
                throw ib.getSystemException();
            else
            if (ib.getUserException() != null)
                throw ib.getUserException();
        }
        // The bean returned has had its session context set and create() invoked; createInstance
        // returns it without adding it to the pool.
        return result;
    }

    // -----------------------------------------------------------------------
    //      EjbMOPStatelessSessionComponent
    // -----------------------------------------------------------------------

    public void setJavaCompContext(Context ctx)
    {
        this.javaCompContxt = ctx;
    }

    public Context getJavaCompContext()
    {
        return javaCompContxt;
    }

    public void setEjbHomeObject(EJBHome home)
    {
        this.homeStub = home;
    }

    public EJBHome getEjbHomeObject()
    {
        return homeStub;
    }

    public void setEjbLocalHomeObject(EJBLocalHome lh)
    {
        this.localHome = lh;
    }

    public EJBLocalHome getEjbLocalHomeObject()
    {
        return localHome;
    }

    // -----------------------------------------------------------------------

    public synchronized long getCreateCount()
    {
        // The counters use this object's monitor, separate from the pool's lock on the instances
        // list, so counting never waits on pool access.
        return createCount;
    }

    public synchronized void incrementCreateCount()
    {
        // The synchronized method makes the read-modify-write of the long atomic across threads.
        createCount++;
    }

    public synchronized long getRemoveCount()
    {
        return removeCount;
    }

    public synchronized void incrementRemoveCount()
    {
        removeCount++;
    }

    public void setClusteredHomeStub(Remote clusterHomeStub)
    {
        this.clusterHomeStub = clusterHomeStub;
    }

    public Remote getClusteredHomeStub()
    {
        return clusterHomeStub;
    }
}
