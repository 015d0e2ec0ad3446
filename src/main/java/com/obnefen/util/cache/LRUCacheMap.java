package com.obnefen.util.cache;

import com.obnefen.util.PriorityMap;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

/** CacheMap implementing a least recently used (LRU) eviction strategy.
 */
public class LRUCacheMap extends EvictionListenerSupport implements
    CacheMap, LRUCache {

    long timeoutMillis;

    int maxSize;

    /**
     * Key to CachedObjectInfo, prioritized by the millisecond of the last put or lookup. The first
     * entry is the least recently used.
     */
    PriorityMap contents = new PriorityMap();

    /**
     * Each cached value is wrapped in a CachedObjectInfo instance that
     * keeps the time at which the value expires.
     * <p>
     * A null object as value is illegal.
     * 
     * @param maxSize
     *            the maximum number of entries in the cache - use
     *            UNLIMITED_SIZE for no size limit.
     * @param timeoutMillis
     *            the time to keep objects in the cache - use NEVER_TIMEOUT to
     *            never remove an object.
     */
    public LRUCacheMap(int maxSize, long timeoutMillis) {

        // Setting the max size and the timeout
        this.maxSize = maxSize;
        // Any maxSize of 0 or below means no limit, and a timeout of NEVER_TIMEOUT means no
        // expiry.
        this.timeoutMillis = timeoutMillis;
    }

    /**
     * Clear the cache, this restores the cache to a new and empty state.
     */
    public synchronized void clear() {
        // The snapshot is only built when someone is listening.
        if (listenersCache.length != 0) {
            CachedObjectInfo[] info = (CachedObjectInfo[]) contents.values()
                .toArray(new CachedObjectInfo[0]); // Make a snapshot
            for (int i = 0; i < info.length; i++) {
                valueEvicted(info[i].getKey(), info[i].getVaue());
            }
        }
        contents.clear();
    }

    /**
     * Retrieves and removes the object, cancels the object from the cache. If
     * the object is not cached this method returns null.
     */
    public synchronized Object take(Object keyOfObject) {
        // An expired entry is removed, reported as evicted and gives null. A live value is removed
        // without a notification.
        CachedObjectInfo info = (CachedObjectInfo) contents
            .remove(keyOfObject);
        if (info == null)
            return null;
        if (isExpired(info)) {
            valueEvicted(info.getKey(), info.getVaue());
            return null;
        }
        return info.getVaue();
    }

    @Override
    public synchronized void evict(Object keyOfObject) {
        CachedObjectInfo info = (CachedObjectInfo) contents
            .remove(keyOfObject);
        if (info != null) {
            valueEvicted(info.getKey(), info.getVaue());
        }
    }

    @Override
    public synchronized boolean contains(Object key) {
        CachedObjectInfo info = (CachedObjectInfo) contents.get(key);
        if (info == null) {
            return false;
        }

        // Side effect: an expired entry is removed and reported.
        if (isExpired(info)) {
            info = (CachedObjectInfo) contents.remove(key);
            if (info != null)
                valueEvicted(info.getKey(), info.getVaue());
            return false;
        }

        return true;
    }

    /**
     * Retrieves, does NOT remove the object.
     */
    public synchronized Object lookup(Object keyOfObject) {
        /*
         * Expired objects are removed first. The entry is then taken out and
         * put back with the current time as priority, so it becomes the most
         * recently used one.
         */

        removeExpiredObjects();

        // Removed and re-inserted below so it moves to the most recently used end.
        CachedObjectInfo info = (CachedObjectInfo) contents
            .remove(keyOfObject);
        if (info == null)
            return null;

        if (isExpired(info)) {
            valueEvicted(info.getKey(), info.getVaue());
            return null;
        }

        // Only the priority changes; the expiration time is kept, so a lookup does not extend an
        // entry's life.
        contents.put(new Long(System.currentTimeMillis()), keyOfObject,
            info);

        return info.getVaue();
    }

    /**
     * Removes the expired objects from the front of the cache and notifies
     * the eviction listeners about them.
     */
    void removeExpiredObjects() {
        // Checks only from the front and stops at the first live entry. An expired entry behind it
        // stays until it is touched. Listeners are told after all removals.
        ArrayList removedValues = null;
        while (true) {
            if (contents.isEmpty())
                break;

            CachedObjectInfo objectInfo = (CachedObjectInfo) contents
                .getFirst();
            if (!isExpired(objectInfo))
                break;

            contents.remove(objectInfo.getKey());
            if (removedValues == null) {
                removedValues = new ArrayList();
            }
            removedValues.add(objectInfo);
        }
        if (removedValues != null) {
            valuesEvicted(removedValues);
        }
    }

    /**
     * Retrieves true if the cache is full. Some objects should now be taken
     */
    boolean isFull() {
        if (maxSize > 0 && maxSize <= contents.size()) {
            return true;
        }
        return false;
    }

    /**
     * Puts the given object into this cache. While the cache is full the least
     * recently used entries are evicted, and any previous value stored with
     * the same key is replaced and evicted.
     */
    public synchronized void put(Object keyOfObject, Object objectToCache) {
        // Makes room before looking for an existing entry with this key. Replacing a key in a full
        // cache therefore still evicts the least recently used entry.
        while (isFull()) {
            CachedObjectInfo info = (CachedObjectInfo) contents
                .removeFirst();
            valueEvicted(info.getKey(), info.getVaue());
        }
        removeExpiredObjects();

        CachedObjectInfo info = (CachedObjectInfo) contents
            .remove(keyOfObject);
        if (info != null) {
            // The put value is an exchange for the value in the cache.
            // The value in the cache must be released.
            valueEvicted(keyOfObject, info.getVaue());
        }

        long now = System.currentTimeMillis();
        // e.g. now 10000 with timeout 5000 expires at 15000. Under NEVER_TIMEOUT the stored time
        // is ignored by isExpired.
        long absTimeOut = now + timeoutMillis;

        info = new CachedObjectInfo(keyOfObject, objectToCache, absTimeOut);
        contents.put(new Long(now), keyOfObject, info);
    }

    /**
     * Return true if the object has been cached for more than the timeout
     * timeout period.
     */
    boolean isExpired(CachedObjectInfo info) {
        // NEVER_TIMEOUT disables expiry whatever time is stored.
        if (timeoutMillis != LRUCache.NEVER_TIMEOUT
            && info.getAbsoluteTimeout() < System.currentTimeMillis()) {
            return true;
        }
        return false;
    }

    private void valuesEvicted(Collection col) {
        for (Iterator iterator = col.iterator(); iterator.hasNext();) {
            CachedObjectInfo info = (CachedObjectInfo) iterator.next();
            valueEvicted(info.getKey(), info.getVaue());
        }
    }
}
