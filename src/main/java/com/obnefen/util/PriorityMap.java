/*
 * Keeps values reachable both by a sortable priority key and by a unique key. priorityMap maps
 * each priority key to the head of a singly linked chain of Entry objects in insertion order,
 * while uniqueMap maps each unique key to its Entry; put, remove and removeFirst keep both in
 * step, so entries sharing a priority come out first in, first out.
 */
package com.obnefen.util;

import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

/**
 * A Map allowing both a priority key or a unique key. A read will return value items in priority order, the head key
 * being determined by the Comparator.
 */
public class PriorityMap {
    /**
     * One stored value; next links to the entry added after it at the same priority key.
     */
    public static class Entry {
        Entry(final Object pKey, final Object uKey, final Object val, Entry nxt) {
            this.priKey = pKey;
            this.uniqueKey = uKey;
            this.value = val;
            this.next = nxt;
        }

        final Object priKey;
        final Object uniqueKey;
        final Object value;
        Entry next;

        public Object getUniqueKey() {
            return this.uniqueKey;
        }

        public Object getPriorityKey() {
            return this.priKey;
        }

        public Object getValue() {
            return this.value;
        }

    }

    SortedMap priorityMap;
    Map uniqueMap;

    public PriorityMap(final Comparator priorityComparator) {
        priorityMap = new TreeMap(priorityComparator);
        uniqueMap = new HashMap();
    }

    public PriorityMap() {
        priorityMap = new TreeMap();
        uniqueMap = new HashMap();
    }

    public synchronized Object getFirst() {
        if (this.priorityMap.size() == 0)
            return null;
        final Entry ent = (Entry) this.priorityMap.get(this.priorityMap.firstKey());
        if (ent == null)
            return null;
        return ent.value;
    }

    public synchronized Object removeFirst() {
        if (this.priorityMap.size() == 0)
            return null;
        // Takes the head of the lowest chain and, if it has a successor, reinstalls that successor
        // under the same key: with A then B queued at priority 1, the first call returns A and
        // leaves B as the head.
        final Object firstKey = this.priorityMap.firstKey();
        final Entry ent = (Entry) this.priorityMap.remove(firstKey);
        if (ent.next != null)
            this.priorityMap.put(firstKey, ent.next);
        this.uniqueMap.remove(ent.uniqueKey);
        return ent.value;
    }

    public synchronized Object firstKey() {
        if (this.priorityMap.size() == 0)
            return null;
        return this.priorityMap.firstKey();
    }

    public synchronized void put(final Object priorityKey, final Object uniqueKey, final Object value) {
        // Dropping any older entry for this unique key first keeps each unique key in exactly one
        // chain, even when its priority changes.
        remove(uniqueKey);
        // ok, clean to set new key if needed
        Entry first = (Entry) this.priorityMap.get(priorityKey);
        Entry ent = new Entry(priorityKey, uniqueKey, value, null);
        if (first != null) {
            // Appending at the tail keeps same-priority entries in insertion order; the walk is
            // linear in the chain length.
            while (first.next != null)
                // walk to the end of the chain
                first = first.next;
            first.next = ent;
        } else
            // new priority level!
            this.priorityMap.put(priorityKey, ent);
        this.uniqueMap.put(uniqueKey, ent);
    }

    public synchronized boolean containsUniqueKey(final Object key) {
        return this.uniqueMap.containsKey(key);
    }

    /**
     * Removes a key.
     */
    public synchronized Object remove(final Object uniqueKey) {
        final Entry ent = (Entry) this.uniqueMap.remove(uniqueKey);
        if (ent == null)
            return null;
        {
            // remove if it is in chain!
            Entry lent = (Entry) this.priorityMap.get(ent.priKey);
            // Identity check: if the entry is the head, the branches below drop the key or promote
            // the next entry; otherwise the chain is scanned for the predecessor to unlink.
            if (lent != ent) // not the root one..
            {
                do {
                    if (lent.next == ent) // found it.
                    {
                        lent.next = ent.next; // just remove...
                        return ent.value;
                    }
                    lent = lent.next;
                } while (lent != null);
                // Reached only when uniqueMap holds an entry that its priority chain does not.
                throw new IllegalStateException("internal inconsistency");
            } else if (ent.next == null) // last one!
                this.priorityMap.remove(ent.priKey);
            else
                this.priorityMap.put(ent.priKey, ent.next);
        }
        return ent.value;
    }

    public int size() {
        return this.uniqueMap.size();
    }

    public boolean isEmpty() {
        return this.uniqueMap.isEmpty();
    }

    public synchronized void clear() {
        this.uniqueMap.clear();
        this.priorityMap.clear();
    }

    /**
     * Returns the Entry stored for the key, not the bare value; callers read it through getValue.
     */
    public synchronized Object get(final Object key) {
        return this.uniqueMap.get(key);
    }

    /**
     * The collection holds Entry objects, in the HashMap's own order rather than priority order.
     */
    public synchronized Collection values() {
        return this.uniqueMap.values();
    }
}
