package com.obnefen.util;

import java.beans.beancontext.BeanContext;
import java.lang.ref.ReferenceQueue;
import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

/**
 * Accessing bound objects in bean contexts via implicit parameters. Implicit
 * parameters can of course be passed as normal parameters, but sometimes may
 * it advantageous to make objects available "implicitly" according to the bean
 * context in scope. To access the implicit parameters, they are associated with
 * special keys, which may then be static initialized.
 *
 */
public class BeanContextLocal {

    /**
     * Keys weakly reference their context by identity, so the map does not keep a context alive;
     * cleanup drops its entry once the key is queued.
     */
    private Map map = new SmallMap(3);

    private final ReferenceQueue queue = new ReferenceQueue();

    private static class BeanContextKey extends WeakReference {
        int hash;

        BeanContextKey(BeanContext ctx, ReferenceQueue queue) {
            super(ctx, queue);
            // The hash is taken once here, so a key whose referent was collected keeps its hash
            // and can still be found for removal.
            hash = System.identityHashCode(ctx);
        }

        BeanContextKey(BeanContext ctx) {
            super(ctx);
            hash = System.identityHashCode(ctx);
        }

        @Override
        public int hashCode() {
            return hash;
        }

        @Override
        public boolean equals(Object other) {
            // Identity comes first because a cleared key's referent is null. Otherwise keys match
            // by referent identity, and keys for a null context all match each other.
            if (this == other) {
                return true;
            } else if (other instanceof WeakReference) {
                if (super.get() == ((WeakReference) other).get()) {
                    return true;
                } else {
                    return false;
                }
            } else
                return false;
        }
    }

    private void cleanup() {
        BeanContextKey ref;
        for (ref = (BeanContextKey) queue.poll(); ref != null; ref = (BeanContextKey) queue
                .poll()) {
            synchronized (queue) {
                map.remove(ref);
            }
        }
        // At 6 or more entries the map is copied into a HashMap. This only happens on set, since
        // get does not call cleanup.
        synchronized (queue) {
            if (map.size() >= 6 && map instanceof SmallMap) {
                HashMap new_map = new HashMap(map.size());
                new_map.putAll(map);
                map = new_map;
            }
        }
    }

    /**
     * Returns the static shared instance for which this key is associated.
     */
    public final Object get() {
        BeanContext current = BeanContextCurrent.get();
        synchronized (queue) {
            BeanContext ctx;
            // Walks from the current context up through getBeanContext, so the nearest context
            // holding a value wins.
            for (ctx = current; ctx != null; ctx = ctx.getBeanContext()) {
                // Lookup keys are not registered with the queue; only stored keys are.
                BeanContextKey ctx_key = new BeanContextKey(ctx);
                if (map.containsKey(ctx_key))
                    return map.get(ctx_key);
            }
            // A miss stores defaultValue under the current context, so later gets from that
            // context hit directly.
            Object value = defaultValue();
            map.put(new BeanContextKey(current, queue), value);
            return value;
        }
    }

    /**
     * Sets the static shared instance for which this key is associated.
     */
    public final void set(Object val) {
        cleanup();
        BeanContext current = BeanContextCurrent.get();
        synchronized (queue) {
            map.put(new BeanContextKey(current, queue), val);
        }
    }

    /**
     * Returns the default value when when not previously set.
     */
    protected Object defaultValue() {
        return null;
    }
}
