/*
 * Makes DynamicHashMap compare keys by reference, hashing with System.identityHashCode; a null key
 * hashes to 0.
 */
package com.obnefen.util;

public final class IdentityHashMap extends DynamicHashMap
{


    protected int keyHash(Object key)
    {
        if (key == null)
        {
            return 0;
        }

        return System.identityHashCode(key);
    }

    protected boolean keyEquals(Object key1, Object key2)
    {
        if (key1 == key2)
        {
            return true;
        }

        return false;
    }
}
