/*
 * HashMap with overloads taking primitive long keys; each boxes the key into a Long and calls the
 * Object-keyed method, so get(5L) and get(new Long(5)) reach the same entry. The default
 * constructor uses capacity 3 and load factor 0.5.
 */
package com.obnefen.util;

import java.util.HashMap;

public final class LongMap extends HashMap
{


    static final int MIN_SIZE   = 3;
    static final float MIN_FACTOR = 0.50f;

    public LongMap()
    {
        this (MIN_SIZE, MIN_FACTOR);
    }

    public LongMap(int size, float factor)
    {
        super (size, factor);
    }

    private long objectToNative(Object key)
    {
        return ((Number)key).longValue();
    }

    private Object nativeToObject(long key)
    {
        return new Long(key);
    }

    public Object get(long key)
    {
        return get(nativeToObject(key));
    }

    public Object put(long key, Object value)
    {
        return put(nativeToObject(key), value);
    }

    public Object remove(long key)
    {
        return remove(nativeToObject(key));
    }

    public boolean containsKey(long key)
    {
        return containsKey(nativeToObject(key));
    }
}
