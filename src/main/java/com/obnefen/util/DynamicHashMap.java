/*
 * Implements a map as an array of singly linked buckets whose length is always a power of two,
 * with each entry caching its key's hash. Lookups, puts and removals all pick a bucket with index
 * and walk its chain, comparing the cached hash before calling keyEquals. modCount counts
 * structural changes so the entry iterator can detect changes made outside it.
 */
package com.obnefen.util;

import java.util.ConcurrentModificationException;
import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * Chained hash table whose key hashing and matching are keyHash and keyEquals, so subclasses
 * decide what makes two keys the same (IdentityHashMap, XidConnectionMap, ...). A caller that
 * already knows a key's hash may pass it to get(int, Object) and put(int, Object, Object); it
 * must be the value keyHash gives. The table doubles when it is three quarters full.
 */
public class DynamicHashMap extends GenericMap
{
    /**
     * Bucket array; its length must stay a power of two because index masks with the length minus
     * one.
     */
    Entry[] table;
    /**
     * Counts additions, removals and clears, but not value replacements.
     */
    int modCount;

    public DynamicHashMap()
    {
        this(16);
    }

    public DynamicHashMap(int initialCapacity)
    {
        // Rounds the capacity up to a power of two: 20 gives 32, and 0 or a negative value gives
        // 1.
        int capacity = 1;
        while (capacity < initialCapacity)
            capacity <<= 1;
        table = new Entry[capacity];
    }

    final class Entry extends GenericMap.Entry
    {
        final int hash;
        final Object key;
        Object value;
        Entry next;

        Entry(int hash, Object key, Object value, Entry next)
        {
            this.hash = hash;
            this.key = key;
            this.value = value;
            this.next = next;
        }

        public Object getKey()
        {
            return key;
        }

        public Object getValue()
        {
            return value;
        }

        public Object setValue(Object value)
        {
            Object old = this.value;
            this.value = value;
            return old;
        }
    }

    /**
     * With hash 0x10000 and 16 buckets, the plain mask gives bucket 0, while the xor with the
     * shifted value gives bucket 1.
     */
    private int index(int hash)
    {
        // Spreads the high bits, since identity and transaction hashes may differ only there.
        return (hash ^ (hash >>> 16)) & (table.length - 1);
    }

    private Entry find(int hash, Object key)
    {
        for (Entry e = table[index(hash)]; e != null; e = e.next)
            if (e.hash == hash && keyEquals(e.key, key))
                return e;
        return null;
    }

    public Object get(Object key)
    {
        return get(keyHash(key), key);
    }

    /**
     * The hash must equal keyHash(key); otherwise the search looks in the wrong bucket or skips
     * the matching entry.
     */
    public Object get(int hash, Object key)
    {
        Entry e = find(hash, key);
        return e == null ? null : e.value;
    }

    public boolean containsKey(Object key)
    {
        return find(keyHash(key), key) != null;
    }

    public Object put(Object key, Object value)
    {
        return put(keyHash(key), key, value);
    }

    /** Replaces the value of a matching key and returns the old one, else adds and returns null. */
    public Object put(int hash, Object key, Object value)
    {
        Entry e = find(hash, key);
        if (e != null)
            return e.setValue(value);

        // Grows before adding once size reaches three quarters of the table: with 16 buckets,
        // inserting the thirteenth key first doubles the table to 32.
        if (size >= table.length - (table.length >> 2))
            resize();
        int i = index(hash);
        // New entries are pushed at the head of their chain.
        table[i] = new Entry(hash, key, value, table[i]);
        size++;
        modCount++;
        return null;
    }

    /**
     * Relinks the existing entries into the doubled array using their cached hashes, without
     * calling keyHash again.
     */
    private void resize()
    {
        Entry[] old = table;
        table = new Entry[old.length * 2];
        for (int n = 0; n < old.length; n++)
        {
            Entry e = old[n];
            while (e != null)
            {
                Entry next = e.next;
                int i = index(e.hash);
                e.next = table[i];
                table[i] = e;
                e = next;
            }
        }
    }

    public Object remove(Object key)
    {
        return removeEntry(keyHash(key), key);
    }

    private Object removeEntry(int hash, Object key)
    {
        int i = index(hash);
        Entry prev = null;
        for (Entry e = table[i]; e != null; prev = e, e = e.next)
        {
            if (e.hash == hash && keyEquals(e.key, key))
            {
                if (prev == null)
                    table[i] = e.next;
                else
                    prev.next = e.next;
                size--;
                modCount++;
                return e.value;
            }
        }
        return null;
    }

    /**
     * Empties the buckets but keeps the current capacity.
     */
    public void clear()
    {
        for (int i = 0; i < table.length; i++)
            table[i] = null;
        size = 0;
        modCount++;
    }

    protected Iterator entryIterator()
    {
        return new Iterator()
        {
            int bucket = -1;
            // The first entry is found at construction, and each call to next moves one entry
            // ahead, so removing the returned entry does not lose the position.
            Entry next = advance(null);
            Entry last;
            int expected = modCount;

            private Entry advance(Entry e)
            {
                if (e != null && e.next != null)
                    return e.next;
                while (++bucket < table.length)
                    if (table[bucket] != null)
                        return table[bucket];
                return null;
            }

            public boolean hasNext()
            {
                return next != null;
            }

            public Object next()
            {
                // Only next checks for outside changes; hasNext does not.
                if (expected != modCount)
                    throw new ConcurrentModificationException();
                if (next == null)
                    throw new NoSuchElementException();
                last = next;
                next = advance(next);
                return last;
            }

            public void remove()
            {
                if (last == null)
                    throw new IllegalStateException();
                if (expected != modCount)
                    throw new ConcurrentModificationException();
                // Removes through the map and then resynchronises the expected count, so the
                // iterator's own removals do not trigger ConcurrentModificationException.
                removeEntry(last.hash, last.key);
                expected = modCount;
                last = null;
            }
        };
    }
}
