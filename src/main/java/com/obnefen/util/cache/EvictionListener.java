package com.obnefen.util.cache;

/**
 * Called synchronously on the thread whose cache operation removed the value.
 */
public interface EvictionListener {
    /** Called when a key is evicted from the cache */
    void objectEvicted(Object key, Object value);
}
