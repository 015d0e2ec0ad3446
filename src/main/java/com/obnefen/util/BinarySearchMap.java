package com.obnefen.util;

import java.util.AbstractMap;
import java.util.AbstractSet;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * An implementation of the {@link Map} interface where the elements are
 * ordered according to a {@link Comparator}.
 * <p>
 * The algorithm used for finding items is a binary search on a sorted vector.
 * Cached sorting is done to speed up lookup.
 * Allocation overhead needed for maintaining the vector is only done when
 * an element is inserted.
 * </p>
 *
 */
public class BinarySearchMap extends AbstractMap {
    /* Defaults */
    static final int DEFAULT_SIZE = 10;
    /**
     * Capacity grows by a quarter, truncated; see grow.
     */
    static final float GROW_RATE = 0.25f;
    static final Object[] EMPTY_OBJECT_ARRAY = new Object[0];
    private Comparator comparator;
    /**
     * Only the first size slots are used. They are ordered by key only while sorted is true.
     */
    BinarySearchMap.Entry[] entries;
    int size = 0;
    private boolean sorted = true;
    /**
     * Lets one comparator compare entry with entry and entry with bare key, so binarySearch and
     * the duplicate scans can pass a raw key.
     */
    static class EntryComparator implements Comparator {
        Comparator delegate;
        EntryComparator(Comparator delegate) {
            this.delegate = delegate;
        }
        public int compare(Object o1, Object o2) {
            if (o1 instanceof Entry) {
                if (o2 instanceof Entry) {
                    return delegate.compare(((Entry) o1).key,
                                            ((Entry) o2).key);
                } else {
                    return delegate.compare(((Entry) o1).key,
                                            o2);
                }
            } else {
              if (o2 instanceof Entry) {
                  return delegate.compare(o1, ((Entry) o2).key);
              } else {
                  return delegate.compare(o1, o2);
              }
            }
        }
    } // EntryComparator
    static class Entry implements Map.Entry {
        Object key;
        Object value;
        Entry(Object key, Object value) {
            this.key = key;
            this.value = value;
        }
        public boolean equals(Object o) {
            if (o instanceof Entry) return key.equals(((Entry) o).key);
            return key.equals(o);
        }
        public Object getKey() {
            return key;
        }
        public Object getValue() {
            return value;
        }
        public int hashCode() {
            return key.hashCode();
        }
        public Object setValue(Object value) {
            Object oldValue = this.value;
            this.value = value;
            return oldValue;
        }
    } // Entry
    private void grow() {
        // E.g. 10 grows to 12. For 0 or 1 the truncated quarter adds nothing, so the length is
        // bumped by one instead.
        int newSize = (int) (entries.length * (1 + GROW_RATE));
        if (newSize <= entries.length) {
            newSize = entries.length + 1;
        }
        Entry[] newEntries = new Entry[newSize];
        System.arraycopy(entries, 0, newEntries, 0, entries.length);
        entries = newEntries;
    } // grow
    private void sort() {
        if (!sorted) {
            Arrays.sort(entries, 0, size, comparator);
            sorted = true;
        }
    } // sort
    /**
     * Needs sorted entries. Returns a match index, or -(insertion point + 1) when missing, e.g. -1
     * for a key below all entries, so a miss is always negative.
     */
    private int binarySearch(Object key) {
        int i = 0;
        int j = size - 1;
        while (i <= j) {
            int mid = (i + j) / 2;
            Object obj1 = entries[mid];
            int cmp = comparator.compare(obj1, key);
            if (cmp < 0) {
                i = mid + 1;
            } else if (cmp > 0) {
                j = mid - 1;
            } else {
                return mid;
            }
        }
        return -(i + 1);
    } // binarySearch
    
    /**
     * Ordering by the natural ordering of the keys is not supported.
     */
    public BinarySearchMap() {
        throw new UnsupportedOperationException("Not yet implemented");
    } // BinarySearchMap
    /**
     * Create an order based on a user given comparator.
     */
    public BinarySearchMap(Comparator comparator) {
        this(comparator, DEFAULT_SIZE);
    } // BinarySearchMap
    /**
     * Create an order based on a user given comparator.
     */
    public BinarySearchMap(Comparator comparator, int size) {
        // size is only the initial capacity; 0 is allowed because grow bumps it.
        this.comparator = new EntryComparator(comparator);
        entries = new Entry[size];
    } // BinarySearchMap
    public void clear() {
        // Slots are nulled so removed entries can be garbage collected.
        for (int i = 0; i < size; i++) {
            entries[i] = null;
        }
        size = 0;
    } // clear
    /**
     * Adds an item to this collection. The item is appended and the
     * collection is sorted again on the next lookup.
     * Allocates space to accomodate this entry if needed.
     */
    public Object put(Object key, Object value) {
        // Always appends and returns null, even when the key is present. Duplicates are kept, and
        // getAll returns all of them. The array is resorted on the next lookup.
        if (size == entries.length) {
            grow();
        }
        entries[size++] = new Entry(key, value);
        sorted = false;
        return null;
    } // put
    /**
     * Gets an item from this collection. If the item with the given key
     * is not found, a null is return.
     */
    public Object get(Object key) {
        sort();
        int res = binarySearch(key);
        if (res >= 0) {
            // The search may land anywhere in a run of equal keys, so step back to the first of
            // the run.
            while (res > 0 && comparator.compare(key, entries[res - 1]) == 0) {
                res--;
            }
            return entries[res].value;
        }
        return null;
    } // get
    /**
     * Gets all items with the given key. The result depends on the
     * comparator - if two different keys may be equal according to the
     * comparator, this might produce wrong result.
     * @return A non-null array with the given items.
     */
    public Object[] getAll(Object key) {
        sort();
        int res = binarySearch(key);
        if (res >= 0) {
            int low = res;
            int high = res;
            while (low > 0 && comparator.compare(key, entries[low - 1]) == 0) {
                low--;
            }
            // After sorting, equal keys are contiguous, so low and high bound the whole run.
            while (high < size - 1 && comparator.compare(key, entries[high + 1])  == 0) {
                high++;
            }
            Object[] range = new Object[high - low + 1];
            for (int i = low; i <= high; i++) {
                range[i - low] = entries[i].value;
            }
            return range;
        };
        return EMPTY_OBJECT_ARRAY;
    } // getAll
    /**
     * Sets an item in this collection. If the item with the given key
     * is not found, nothing is done. Only one item matched by the given key
     * is re-set.
     */
    public void set(Object key, Object value) {
        sort();
        int res = binarySearch(key);
        if (res >= 0) {
            while (res > 0 && comparator.compare(key, entries[res - 1]) == 0) {
                res--;
            }
            entries[res].value = value;
        }
    } // set
    /**
     * Removes and returns the item with the given key or null.
     */
    public Object remove(Object key) {
        sort();
        int res = binarySearch(key);
        if (res >= 0) {
            while (res > 0 && comparator.compare(key, entries[res - 1]) == 0) {
                res--;
            }
            Object result = entries[res].value;
            // The last entry fills the hole, which breaks the order, so the next lookup resorts.
            entries[res] = entries[--size]; // no allocation
            sorted = false;
            return result;
        } else {
            return null;
        }
    } // remove
    /**
     * Returns the number of elements in this collection.
     */
    public int size() {
        return size;
    } // size
    /**
     * Answers true is there is an entry with the given key in the collection.
     */
    public boolean containsKey(Object key) {
        sort();
        if (binarySearch(key) >= 0) {
            return true;
        } else {
            return false;

        }
    } // containsKey
    /**
     * Returns the set of entries.
     */
    public Set entrySet() {
        // A live view over entries. It is not sorted first, so iteration follows whatever order
        // entries currently holds.
        return new AbstractSet() {
            public Iterator iterator() {
                return new Iterator() {
                    int pos = 0;
                    public boolean hasNext() {
                        if (pos < size) {
                            return true;
                        } else {
                            return false;
                        }
                    }
                    public Object next() {
                        return entries[pos++];
                    } // next
                    public void remove() {
                        // Removes the entry last returned and shifts the later ones down, so the order is kept.
                        System.arraycopy(entries, pos, entries, pos - 1, size - pos);
                        entries[--size] = null;
                        pos--;
                    } // remove
                };
            }
            public int size() {
                return size;
            }
        };
    } // entrySet
}
