package com.obnefen.eas.ejb.cmp;

import com.obnefen.eas.api.cmp.KeyValue;
import com.obnefen.eas.ejb.api.EjbInvocationBlock;
import com.obnefen.util.WeakValueHashMap;
import com.obnefen.util.stub.MethodRef;

import java.util.Map;

import javax.transaction.Transaction;

import org.apache.log4j.Category;

/**
 * The purpose of this class is to intercept get operations
 * on multiavalued (collection valued) relationship fields.
 *
 */
public class CMRGetCollectionHandler extends MethodHandler {

    private static final Category log = Category.getInstance(CMRGetCollectionHandler.class.getName());

    MultiRelationView view;

    // Cache collections, keyed by the primary key
    // of the owner instance and the transaction.
    // It really ought to be done per InstanceMetaObject,
    // to be resilient to changes in the primary key like
    // when an internal id is used. Would require some extra
    // machinery from the MOP (since you can't use the getPrimaryKeyValue()
    // method on the aggregrate, that hoses the machinery).
    //
    // TODO: This caching of relationship collections only
    // works as is upto the point where local getters
    // are used with remote calls. It sort of works
    // for remote calls with the default return by value
    // methods, but otherwise not at all. It surely
    // does not work between transactions for now...

    Map cachedCollections = new WeakValueHashMap();

    /**
     * @param method the getter method
     * @param view
     */
    public CMRGetCollectionHandler(MethodRef method, MultiRelationView view) {
        super(method);
        this.view = view;
    }

    public Object invoke(Object instance, CMPState state, Object[] args) throws Exception {

        if(log.isDebugEnabled())
          log.debug(getClass().getName()+".invoke ["+method.getName()+"]" + ", handler instance: " + this);

        // Cached views are per transaction, so the same owner seen in two transactions gets two
        // separate collection views.
        Transaction txn = ((EjbInvocationBlock)EjbInvocationBlock.currentEjbInvocationBlock.get()).getTransaction();
        CacheKey ckey = new CacheKey(state.getPrimaryKeyValue(), txn);
        Object returnValue = cachedCollections.get(ckey);
        if(returnValue == null)
            log.debug("Did not find cached collection for " + state.getPrimaryKeyValue() + ", tx " + txn + ", cache has "+cachedCollections.size()+" entries, this: " + this);
        else
            log.debug("Found cached collection for " + state.getPrimaryKeyValue() + ", tx " + txn);
        // On a miss, a fresh view is built from the relation view and cached under the key just
        // used for the lookup.
        if(returnValue == null) {
            returnValue = view.getCollectionView(state.getPrimaryKeyValue());
            cachedCollections.put(ckey, returnValue);
        }
        return returnValue;

    }

    /**
     * Cache key pairing the owner's primary key value with its transaction. Neither field may be
     * null, because hashCode dereferences both.
     */
    static class CacheKey {
        KeyValue keyValue;
        Transaction transaction;
        CacheKey(KeyValue keyValue, Transaction transaction) {
            this.keyValue = keyValue;
            this.transaction = transaction;
        }

        public int hashCode() {
            return keyValue.hashCode() + transaction.hashCode();
        }
        public boolean equals(Object other) {
            if(!(other instanceof CacheKey)) return false;
            CacheKey otherKey = ((CacheKey)other);

            if(log.isDebugEnabled())
                log.debug
                    ("Comparing: " + this +" to " + other +
                     ", this.keyValue: " + keyValue +
                     ", other.keyValue: " + otherKey.keyValue +
                     ", this.transaction: " + transaction +
                     ", other.keyValue: " + otherKey.keyValue +
                     ", keyValue.equals(other.keyValue): " + keyValue.equals(otherKey.keyValue) +
                     ", transaction == otherKey.transaction: " + (transaction == otherKey.transaction)
                     );

            // Transactions match by identity, not equals, so two distinct transaction objects
            // never share a cached collection, even for the same key value.
            return keyValue.equals(otherKey.keyValue) && transaction == otherKey.transaction;
        }
    }
}
