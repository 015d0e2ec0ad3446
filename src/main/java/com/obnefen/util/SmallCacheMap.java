/*
 * Fixed-capacity cache kept in three parallel ring-buffer arrays of hashes, keys and values, where
 * logical position 0 at start is the newest entry. put prepends by moving start back one slot and
 * drops the entry at the back when the ring is full. get scans from front to back, comparing
 * stored hashes before calling keyEquals. There is no removal or entry iteration: both throw
 * UnsupportedOperationException.
 */
package com.obnefen.util;

import java.util.Iterator;

public class SmallCacheMap extends GenericMap
{
    private Object[] keys;
    private Object[] values;
    private int[] hashes;

    private int start;
    private int end;
    private int count;
    
    public SmallCacheMap(int size) 
    {
        this.values = new Object[size];
        this.keys = new Object[size];
        this.hashes = new int[size];
        this.start = 0;
        this.end = 0;
        // count is the array length and the ring modulus. Because start==end means empty, at most
        // count-1 entries are held.
        count = size;
    }

    /**
     * Example with count 3 and end 0: after one put start is 2 and size is 0+3-2=1; after two puts
     * start is 1 and size is 2.
     */
    public int size()
    {
        if(end >= start)
            return end-start;

        return end + count - start;
    }

    /**
     * Maps a logical position (0 is the newest) to an array slot. Adding count keeps the sum
     * non-negative for idx -1; for example, start 0 and count 3 give slot 2.
     */
    private int index(int idx)
    {
        return (start + idx + count) % count;
    }

    private Object getKey(int idx)
    {
        return keys[index(idx)];
    }

    private Object getValue(int idx)
    {
        return values[index(idx)];
    }

    private int getHash(int idx)
    {
        return hashes[index(idx)];
    }

    private void setKey(int idx, Object key)
    {
        keys[index(idx)] = key;
    }

    private void setValue(int idx, Object value)
    {
        values[index(idx)] = value;
    }

    private void setHash(int idx, int code)
    {
        hashes[index(idx)] = code;
    }

    public Object get(Object key)
    {
        int keyHash = keyHash(key);
        int size = size();

        for(int i=0; i<size; i++)
            if(getHash(i) == keyHash && keyEquals(getKey(i), key))
            {
                Object result = getValue(i);
                
                // A hit moves one step toward the front, so often-read keys drift ahead and are
                // found sooner. This means get changes the order of entries.
                if(i > 0)
                    swap(i, i-1);
                
                return result;
            }

        return null;
    }

    public Object remove(Object key)
    {
        throw new UnsupportedOperationException();
    }

    public Iterator entryIterator()
    {
        throw new UnsupportedOperationException();
    }

    public void clear()
    {
        start = end = 0;
    }

    private void swap(int idx1, int idx2)
    {
        int h = getHash(idx2);
        Object k = getKey(idx2);
        Object v = getValue(idx2);
        
        setHash(idx2, getHash(idx1));
        setKey(idx2, getKey(idx1));
        setValue(idx2, getValue(idx1));

        setHash(idx1, h);
        setKey(idx1, k);
        setValue(idx1, v);
    }
    
    /**
     * Prepends without looking for an existing key, so a repeated key gets a second entry ahead of
     * the older one, and get finds the newer one first. Always returns null. Example with count 3:
     * the third put moves start to 0, which equals end 0, so end becomes 2 and size stays at 2.
     */
    public Object put(Object key, Object value)
    {
        start = index(-1);

        // Ring buffer full: drop the oldest entry.
        if(start==end)
            end = (end - 1 + count) % count;

        setHash(0, keyHash(key));
        setKey(0, key);
        setValue(0, value);

        return null;
    }

    /**
     * Keys must be non-null because hashCode is called on them. Subclasses can override this
     * method and keyEquals together to change how keys match.
     */
    protected int keyHash(Object key)
    {
        return key.hashCode();
    }

    protected boolean keyEquals(Object key1, Object key2)
    {
        return key1.equals(key2);
    }
}
