package com.obnefen.util.cache;

/** A CacheMap is a cache that allows get()-like
 *  access.
 */
public interface CacheMap
{
    /**
     * Clear the cache, this restores the cache to a new
     * and empty state.
     */
    void clear();

    /** Remove a key from the cache.
     */
    void evict(Object key);

    /** Remove and retrieve an object from the cache,
     *  returns null if the object is not cached.
     */
    Object take(Object key);
    
    /** Checks if an object is cached */
    boolean contains(Object key);
    
    /** Retrieve an object from the cache. Returns null
     *  if the object is not cached.
     */
    Object lookup(Object key);

    /** Add an object to the cache, overriding any
     *  previous object stored with the same key.
     */
    void put(Object key, Object value);
    
    /**
     * Registered listeners are told of each value the cache removes. Per removeEvictionListener,
     * removals by take() count as evictions too.
     */
    void addEvictionListener(EvictionListener listener);
    
    /**
      * Remove an eviction listener. Remember that events from
      * calls to take() does also count as evictions.
      */
    void removeEvictionListener(EvictionListener listener);
}
