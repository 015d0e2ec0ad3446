package com.obnefen.util;

import java.lang.ref.ReferenceQueue;
import java.lang.ref.WeakReference;
import java.util.AbstractMap;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * A hash map that holds its values weakly: once a value is no longer used elsewhere and has been
 * collected, its binding disappears. Keys are held strongly until then. Unsynchronized.
 */
public class WeakValueHashMap extends AbstractMap
{
    private final HashMap map = new HashMap();
    private final ReferenceQueue queue = new ReferenceQueue();

    private static final class ValueRef extends WeakReference
    {
        final Object key;

        ValueRef(Object key, Object value, ReferenceQueue queue)
        {
            super(value, queue);
            this.key = key;
        }
    }

    /** Drops the bindings whose values have been collected. */
    private void expunge()
    {
        ValueRef ref;
        while ((ref = (ValueRef) queue.poll()) != null)
        {
            if (map.get(ref.key) == ref)
                map.remove(ref.key);
        }
    }

    public Object get(Object key)
    {
        expunge();
        ValueRef ref = (ValueRef) map.get(key);
        return ref == null ? null : ref.get();
    }

    public Object put(Object key, Object value)
    {
        expunge();
        ValueRef old = (ValueRef) map.put(key, new ValueRef(key, value, queue));
        return old == null ? null : old.get();
    }

    public Object remove(Object key)
    {
        expunge();
        ValueRef old = (ValueRef) map.remove(key);
        return old == null ? null : old.get();
    }

    public int size()
    {
        expunge();
        return map.size();
    }

    public void clear()
    {
        map.clear();
    }

    /** A snapshot of the bindings whose values are still alive. */
    public Set entrySet()
    {
        expunge();
        HashMap live = new HashMap();
        for (Iterator it = map.entrySet().iterator(); it.hasNext();)
        {
            Map.Entry e = (Map.Entry) it.next();
            Object value = ((ValueRef) e.getValue()).get();
            if (value != null)
                live.put(e.getKey(), value);
        }
        return live.entrySet();
    }
}
