package com.obnefen.util.cache;

/** A {@link Cache} is a collection of objects that can be
 *  removed again.  A {@link Cache} may raise events when a
 *  value is taken out or the Cache decides to remove values
 *  for any reason.
 */
public interface Cache {

    /**
     * Clear the cache, this restores the cache to a new
     * and empty state. */
    void clear();

    /** Retrieve and remove an object from the cache.
     *  Returns null if the object is not in the cache. */
    Object take(Object key);

    /** Add an object to the cache. */
    void put(Object key, Object value);

    /**
     * Listeners hear about values the cache removes; take() also counts as an eviction.
     */
    void addEvictionListener(EvictionListener listener);

    /**
      * Remove eviction listener. Remember that events from
      * calls to take() does also count as evictions.
      */
    void removeEvictionListener(EvictionListener listener);

}
