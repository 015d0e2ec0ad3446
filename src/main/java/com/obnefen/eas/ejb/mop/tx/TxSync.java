/*
 * Holds the per-transaction state for container managed instances and acts as the JTA
 * Synchronization of one transaction. ensure registers each instance meta-object once, grouped by
 * component name, and fires afterBegin for business or remove operations. Before completion, each
 * registered lifecycle facet is called in grouped order and pending batch updates are then
 * flushed. afterCompletion passes the final status to each facet and removes the transaction from
 * the controller in every case. It also lazily creates a CMP cache and an optional batch update
 * manager, which a system property enables, and keeps a map from ejb id to local stub.
 */
package com.obnefen.eas.ejb.mop.tx;

import com.obnefen.eas.api.cmp.BatchUpdateManager;
import com.obnefen.eas.cmp.tablehandler.DefaultBatchUpdateManager;
import com.obnefen.eas.ejb.api.CMPCache;
import com.obnefen.eas.ejb.api.EjbID;
import com.obnefen.eas.ejb.api.EjbInvocationBlock;
import com.obnefen.eas.ejb.api.InstanceMetaObject;
import com.obnefen.eas.ejb.api.MetaObject;
import com.obnefen.eas.ejb.cmp.CMPCacheImpl;
import com.obnefen.eas.ejb.metamodel.MOPEjbOperation;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

import javax.ejb.EJBException;
import javax.transaction.Status;
import javax.transaction.Synchronization;
import javax.transaction.SystemException;
import javax.transaction.Transaction;

import org.apache.log4j.Category;

class TxSync implements Synchronization {
    private static final Category log = Category.getInstance(TxSync.class);
    /**
     * Guards executeBeforeCompletion so its work runs at most once, whether the container or the
     * transaction manager calls first.
     */
    private boolean beforeCompletionExecuted = false;
    private DefaultBatchUpdateManager batchManager;
    /**
     * Read once when the class loads; only the value true, in any letter case, enables batch
     * updates.
     */
    private static boolean BATCH_UPDATE_ENABLED;

    static {
        String enabled = System.getProperty("com.obnefen.cmp.batch_update_enabled", "false");
        BATCH_UPDATE_ENABLED = enabled.equalsIgnoreCase("true");
    }

    /**
     * A TreeMap keyed by component name, so sortIDs returns ids grouped by component in natural
     * string order, while each list keeps registration order.
     */
    private TreeMap idsByType = new TreeMap(); // ArrayList of ids for each component type
    /**
     * Maps ejb id to its registered instance meta-object; a key here is what stops ensure from
     * registering the same id twice.
     */
    private Map ejbid2metaobject = new HashMap();
    private Map pk2localStub = new HashMap(); // ejb id to local stub

    private CMPCache cmpCache;

    /* Keep a reference to transaction for mapping in the controller */
    private Transaction transaction;
    private ContainerManagedTxController controller;

    protected TxSync(ContainerManagedTxController ctrl, Transaction tx) {
        transaction = tx;
        controller = ctrl;
    }

    /**
     * Appends to the list for the id's component, creating that list on first use; registering a1
     * of Order, c1 of Customer, then a2 of Order gives Customer=[c1] and Order=[a1, a2].
     */
    void addSortedId(EjbID ejbid) {
        ArrayList ids = null;
        String componentName = ejbid.getComponentName();
        ids = (ArrayList) idsByType.get(componentName);
        if (ids == null) {
            ids = new ArrayList();
            idsByType.put(componentName, ids);
        }
        ids.add(ejbid);
    }

    /**
     * A component with no list is ignored; ArrayList.remove drops only the first equal id.
     */
    void removeSortedId(EjbID ejbid) {
        String componentName = ejbid.getComponentName();
        ArrayList ids = (ArrayList) idsByType.get(componentName);
        if (ids == null) {
            return; // return silently
        }
        ids.remove(ejbid);
    }

    /**
     * Flattens the grouped lists into one; for the example above the result is [c1, a1, a2], since
     * Customer sorts before Order.
     */
    ArrayList sortIDs() {
        ArrayList result = new ArrayList(ejbid2metaobject.size());
        Iterator i = idsByType.values().iterator();
        while (i.hasNext()) {
            ArrayList ids = (ArrayList) i.next();
            result.addAll(ids);
        }
        return result;
    }

    /**
     * Register mapping from ejb id to local stub.
     */
    public void registerLocalStub(EjbID ejbid, Object localStub) {
        pk2localStub.put(ejbid, localStub);
    }

    /**
     * Lookup the local stub from its ejb id
     */
    public Object lookupLocalStub(EjbID ejbid) {
        return pk2localStub.get(ejbid);
    }

    public CMPCache getCMPCache() {
        // Lazy initialized
        if (cmpCache == null) {
            // Created on first request and reused for the rest of this transaction.
            cmpCache = new CMPCacheImpl(transaction);
        }
        return cmpCache;
    }

    public BatchUpdateManager getBatchUpdateManager() {
        // Returns null when the property is off, when the transaction is not active, or when its
        // status cannot be read, so callers must handle null.
        if (!BATCH_UPDATE_ENABLED) {
            return null;
        }

        // Batches are only used within an active transaction.
        try {
            if (transaction.getStatus() != Status.STATUS_ACTIVE) {
                return null;
            }
        } catch (SystemException e) {
            log.warn("unable to get transaction status", e);
            return null;
        }

        // Created once per transaction; the before-completion step flushes it only if it was ever
        // created.
        if (batchManager == null) {
            batchManager = new DefaultBatchUpdateManager();
        }

        return batchManager;
    }

    /**
     * Register a meta-object for callback during tx synchronisation. Simply map the ejbid
     * (primarykey) to a meta-object.
     */
    protected void registerMetaObject(EjbID ejbid, InstanceMetaObject mo) {
        addSortedId(ejbid);
        ejbid2metaobject.put(ejbid, mo);
    }

    protected void unregisterMetaObject(EjbID ejbid) {
        removeSortedId(ejbid);
        ejbid2metaobject.remove(ejbid);
        if (log.isDebugEnabled()) {
            log.debug("unregisterMetaObject: " + ejbid);
        }
    }

    protected boolean isMetaObjectRegistered(EjbID ejbid) {
        return ejbid2metaobject.containsKey(ejbid);
    }

    protected void dispose() {
    }

    protected void ensure(EjbInvocationBlock ib) {
        EjbID id = ib.getEjbID();
        MetaObject mo = ib.getMetaObject();
        boolean isInstance = mo.isInstanceMetaObject();
        // Only instance meta-objects are tracked; because of the id check, a second invocation on
        // the same id in this transaction neither registers it again nor calls afterBegin again.
        if (isInstance) {
            InstanceMetaObject m = (InstanceMetaObject) mo;
            // register each instance only once per transaction
            if (!isMetaObjectRegistered(id)) {
                registerMetaObject(id, m);
                MOPEjbOperation op = ib.getEjbOperation();
                if (op.isBusinessOperation() || op.isRemoveOperation()) {
                    m.getLifeCycleFacet().afterBegin(ib);
                }
            }
        }
    }

    /**
     * Both entry points share the once-only guard, so whichever caller arrives first does the
     * work.
     */
    public void beforeContainerManagedCompletion() {
        executeBeforeCompletion();
    }

    public void beforeCompletion() {
        executeBeforeCompletion();
    }

    protected void executeBeforeCompletion() {
        if (beforeCompletionExecuted) {
            return; // already executed
        }
        // The flag is set before the work, so a later call returns at once even if this run
        // throws.
        beforeCompletionExecuted = true;

        if (log.isDebugEnabled()) {
            log.debug("executeBeforeCompletion begin");
        }
        boolean rollBackOnly = false;

        Iterator ids = sortIDs().iterator();
        while (ids.hasNext()) {
            // The status is read before each id; once it is marked rollback or rolling back, the
            // method returns, skipping the remaining callbacks and the batch flush.
            if (!rollBackOnly) {
                try {
                    int txstat = transaction.getStatus();
                    if (txstat == Status.STATUS_MARKED_ROLLBACK || txstat == Status.STATUS_ROLLING_BACK) {
                        rollBackOnly = true;
                    }
                } catch (Exception e) {
                    // unable to get status, continue as not rollback only
                }
            }
            if (rollBackOnly) {
                return;
            }

            EjbID id = (EjbID) ids.next();
            InstanceMetaObject mo = lookupInstanceMetaObject(id);
            if (mo != null) {
                try {
                    if (mo.getBaselevelInstance() != null) {
                        // rollBackOnly is false whenever this call is reached, since a true value
                        // returns above.
                        mo.getLifeCycleFacet().beforeCompletion(id, mo,
                                mo.getBaselevelInstance(), rollBackOnly);
                    } else {
                        if (log.isDebugEnabled()) {
                            log.debug("Skipping beforeCompletion since base level instance is null");
                        }
                    }
                } catch (Throwable e) {
                    // Any failure stops the loop: runtime exceptions are rethrown as they are, and
                    // others are wrapped in an EJBException that keeps the cause.
                    rollBackOnly = true;
                    if (e instanceof RuntimeException) {
                        throw (RuntimeException) e;
                    } else {
                        EJBException ejbex = new EJBException("failure in beforeCompletion");
                        ejbex.initCause(e);
                        throw ejbex;
                    }
                }
            } else {
                // An id with no meta-object, either here or among the mop's session instances, is
                // logged and skipped.
                log.warn("beforeCompletion - failed to find meta-object for id=" + id + ", tx=" + transaction);
                continue;
            }

        }
        // Flush pending batch updates; SQL errors are signalled as an ejb exception.
        //
        if ((batchManager != null) && !rollBackOnly) {
            // Batched updates are flushed only after every callback has run and only when no
            // rollback was seen; a SQLException is rethrown as an EJBException.
            try {
                batchManager.executeAndClose();
            } catch (SQLException ex) {
                // Translate
                throw new EJBException(ex.getMessage(), ex);
            }
        }

        if (log.isDebugEnabled()) {
            log.debug("beforeCompletion end");
        }
    }

    public void afterCompletion(int status) {
        if (log.isDebugEnabled()) {
            log.debug("afterCompletion begin");
        }
        // We remove tx from the controller in outer finally
        //
        try {
            // Each registered id is told the final status; errors are logged, not thrown, so one
            // failing instance does not stop the others.
            Iterator ids = sortIDs().iterator();
            while (ids.hasNext()) {
                EjbID id = (EjbID) ids.next();
                InstanceMetaObject mo = lookupInstanceMetaObject(id);
                try {
                    if (mo.getBaselevelInstance() != null) {
                        mo.getLifeCycleFacet().afterCompletion(id, mo,
                                mo.getBaselevelInstance(), status);
                    } else {
                        if (log.isDebugEnabled()) {
                            log.debug("Skipping afterCompletion since base level instance is null");
                        }
                    }

                } catch (Throwable e) {
                    // Part of cleanup, dont fail here, just log.
                    log.error("TxSync.afterCompletion failed", e);
                }
            }
        } finally {
            // Running this in finally unmaps the transaction from the controller even if the loop
            // throws.
            controller.remove(transaction);
        }

        if (log.isDebugEnabled()) {
            log.debug("executeAfterCompletion end");
        }
    }

    public InstanceMetaObject lookupEntityInstanceMetaObject(EjbID ejbid) {
        return lookupInstanceMetaObject(ejbid);
    }

    protected InstanceMetaObject lookupInstanceMetaObject(EjbID ejbid) {
        // Ids not registered with this transaction fall back to the mop's session instance lookup.
        InstanceMetaObject result = (InstanceMetaObject) ejbid2metaobject.get(ejbid);
        if (result == null) {
            // not registered here, fall back to the session instances of the mop
            result = controller.getMOP().lookupSessionInstanceMetaObject(ejbid);
        }
        return result;
    }
}
