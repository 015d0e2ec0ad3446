/*
 * Tracks one TxSync per transaction and owns one strategy instance for each transaction attribute.
 * Strategies call ensureSync once a transaction is on the invocation block; it creates a TxSync,
 * registers it with the transaction and stores it. The public methods then route local stubs, meta
 * objects, the CMP cache and the batch-update manager to the TxSync of a given transaction.
 * beforeCommitOrRollback forwards to that same entry, and remove drops it.
 */
package com.obnefen.eas.ejb.mop.tx;

import com.obnefen.eas.api.cmp.BatchUpdateManager;
import com.obnefen.eas.ejb.api.CMPCache;
import com.obnefen.eas.ejb.api.EjbID;
import com.obnefen.eas.ejb.api.EjbInvocationBlock;
import com.obnefen.eas.ejb.api.InstanceMetaObject;
import com.obnefen.eas.ejb.api.MOP;
import com.obnefen.eas.ejb.api.TxStrategy;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import javax.transaction.Transaction;

import org.apache.log4j.Category;


/**
 * Keeps one TxSync per transaction, shared by all threads, and hands out one shared strategy
 * instance per transaction attribute.
 */
public class ContainerManagedTxController {

    private static final Category log = Category.getInstance(ContainerManagedTxController.class);

    /**
     * One synchronized map from Transaction to TxSync is shared by all threads. A TxSync is found
     * on whichever thread the transaction is running or completing.
     */
    private Map txSyncLocal = Collections.synchronizedMap(new HashMap());

    /**
     * Every lookup goes through here; only ensureSync adds entries and only remove deletes them.
     */
    private Map getTxSyncs() { return txSyncLocal; }

    /**
     * Ignored when tx is null or has no TxSync.
     */
    public void registerLocalStub(EjbID ejbid, Object stub, Transaction tx) {
        if (tx == null) {
            return;
        }
        TxSync sync = (TxSync) getTxSyncs().get(tx);
        if (sync != null) {
            sync.registerLocalStub(ejbid, stub);
        }
    }

    /**
     * A null tx, or one with no TxSync, gives null. getCMPCache and
     * getBatchUpdateManager behave the same way.
     */
    public Object lookupLocalStub(EjbID ejbid, Transaction tx) {
        if (tx == null) {
            return null;
        }

        TxSync sync = (TxSync) getTxSyncs().get(tx);
        if (sync != null) {
            return sync.lookupLocalStub(ejbid);
        }

        return null;
    }

    public CMPCache getCMPCache(Transaction tx) {
        if (tx == null) {
            return null;
        }
        TxSync sync = (TxSync) getTxSyncs().get(tx);
        if (sync != null) {
            return sync.getCMPCache();
        }
        return null;
    }

    public BatchUpdateManager getBatchUpdateManager(Transaction tx) {
        if (tx == null) {
            return null;
        }
        TxSync sync = (TxSync) getTxSyncs().get(tx);
        if (sync != null) {
            return sync.getBatchUpdateManager();
        }
        return null;
    }

    public void registerMetaObject(EjbID ejbid, InstanceMetaObject mo, Transaction tx) {
        // Unlike the lookups above there is no null check, but a null tx still finds no entry
        // because ensureSync stores only non-null transactions, so it reaches the error branch.
        TxSync sync = (TxSync) getTxSyncs().get(tx);
        if (sync != null) {
            sync.registerMetaObject(ejbid, mo);
        } else {
	    // The new Exception is never thrown; it only makes the log carry the caller's stack trace.
	    log.error("registerMetaObject: no TxSync registered with tx:" + tx, new Exception("TRACE"));
        }
    }

    public InstanceMetaObject lookupEntityInstanceMetaObject(EjbID ejbid, Transaction tx) {
        // Returns null when tx has no TxSync, including a null tx.
        TxSync sync = (TxSync) getTxSyncs().get(tx);
        if (sync != null) {
            return sync.lookupEntityInstanceMetaObject(ejbid);
        }

        return null;
    }

    public void unregisterMetaObject(EjbID id, Transaction tx) {
        // A missing TxSync means there is nothing to remove, so the call does nothing.
        TxSync sync = (TxSync) getTxSyncs().get(tx);
        if (sync != null) {
            sync.unregisterMetaObject(id);
        }
    }

    // Methods used by the transaction strategies.

    protected void ensureSync(EjbInvocationBlock ib) {
        // The transaction is read from the block, so a strategy must set it there before calling;
        // a null transaction registers nothing.
        Transaction tx = ib.getTransaction();
        if (tx != null) {
            TxSync txSync = (TxSync) getTxSyncs().get(tx);
            if (txSync == null) {
                txSync = new TxSync(this, tx);
                if (log.isDebugEnabled()) {
                    log.debug("ensureSync -> creating new sync on " + tx);
                }
                try {
                    // Registers with the transaction before storing in the map, so a failed
                    // registration leaves no entry behind; the failure is handed to the block and
                    // txSync.ensure is skipped.
                    tx.registerSynchronization(txSync);
                    getTxSyncs().put(tx, txSync);
                } catch (Exception ex) {
                    ib.setSystemException(ex);
                    return;
                }
            }
            // Runs for both a new and an existing TxSync, so every invocation on the transaction
            // is passed to it.
            txSync.ensure(ib);
        }
    }

    protected void beforeCommitOrRollback(Transaction tx) {
        // A transaction without a TxSync has nothing to prepare, so the call is skipped.
        TxSync sync = (TxSync) getTxSyncs().get(tx);
        if (sync != null) {
            sync.beforeContainerManagedCompletion();
        }
    }

    /**
     * Removes the entry from the shared map.
     */
    protected void remove(Transaction tx) {
        getTxSyncs().remove(tx);
    }

    // Transaction strategy manager

    protected void initTxStrategies() {
        // All invocations share these strategies, and each keeps only the controller, so per-call
        // state must live on the EjbInvocationBlock, never in a strategy field.
        beanManagedTxStrategySharedInstance = new BeanManagedTxStrategy(this);
        notSupportedTxStrategySharedInstance = new NotSupportedTxStrategy(this);
        supportsTxStrategySharedInstance = new SupportsTxStrategy(this);
        requiredTxStrategySharedInstance = new RequiredTxStrategy(this);
        requiresNewTxStrategySharedInstance = new RequiresNewTxStrategy(this);
        mandatoryTxStrategySharedInstance = new MandatoryTxStrategy(this);
        neverTxStrategySharedInstance = new NeverTxStrategy(this);
        unspecifiedTxStrategySharedInstance = new UnspecifiedTxStrategy(this);
    }

    // Instance variables

    protected MOP mop;

    protected BeanManagedTxStrategy beanManagedTxStrategySharedInstance;
    protected NotSupportedTxStrategy notSupportedTxStrategySharedInstance;
    protected SupportsTxStrategy supportsTxStrategySharedInstance;
    protected RequiredTxStrategy requiredTxStrategySharedInstance;
    protected RequiresNewTxStrategy requiresNewTxStrategySharedInstance;
    protected MandatoryTxStrategy mandatoryTxStrategySharedInstance;
    protected NeverTxStrategy neverTxStrategySharedInstance;
    protected UnspecifiedTxStrategy unspecifiedTxStrategySharedInstance;

    public ContainerManagedTxController(MOP mop) {
        // mop is set before the strategies are built, so getMOP returns it as soon as any strategy
        // exists.
        this.mop = mop;
        initTxStrategies();
    }

    protected MOP getMOP() {
        return mop;
    }

    /**
     * Each getter returns the same shared instance on every call.
     */
    public TxStrategy getBeanManagedTxStrategy() {
        return beanManagedTxStrategySharedInstance;
    }

    public TxStrategy getNotSupportedTxStrategy() {
        return notSupportedTxStrategySharedInstance;
    }

    public TxStrategy getSupportsTxStrategy() {
        return supportsTxStrategySharedInstance;
    }

    public TxStrategy getRequiredTxStrategy() {
        return requiredTxStrategySharedInstance;
    }

    public TxStrategy getRequiresNewTxStrategy() {
        return requiresNewTxStrategySharedInstance;
    }

    public TxStrategy getMandatoryTxStrategy() {
        return mandatoryTxStrategySharedInstance;
    }

    public TxStrategy getNeverTxStrategy() {
        return neverTxStrategySharedInstance;
    }

    public TxStrategy getUnspecifiedTxStrategy() {
        return unspecifiedTxStrategySharedInstance;
    }

}
