/*
 * Gives each thread its own SmallCacheMap of the configured size, created by the ThreadLocal on
 * that thread's first get or put, so one thread never sees another's entries. Overriding keyHash
 * or keyEquals here changes how every thread's map matches keys.
 */
package com.obnefen.util;

public class LocalSmallCacheMap
{


    public LocalSmallCacheMap(int size)
    {
        this.size = size;
    }

    public Object get(Object key)
    {
        return ((SmallCacheMap)maps.get()).get(key);
    }

    public void put(Object key, Object value)
    {
        ((SmallCacheMap)maps.get()).put(key, value);
    }

    /**
     * A null key throws NullPointerException here and in keyEquals.
     */
    protected int keyHash(Object key)
    {
        return key.hashCode();
    }

    protected boolean keyEquals(Object key1, Object key2)
    {
        return key1.equals(key2);
    }

    final int size;

    // Each thread gets its own cache map, delegating key hashing and
    // equality to this instance.
    private ThreadLocal maps = new ThreadLocal()
    {
        public Object initialValue()
        {
            return new SmallCacheMap(size)
            {
                protected int keyHash(Object key)
                {
                    return LocalSmallCacheMap.this.keyHash(key);
                }

                protected boolean keyEquals(Object key1, Object key2)
                {
                    return LocalSmallCacheMap.this.keyEquals(key1, key2);
                }
            };
        };
    };
}
