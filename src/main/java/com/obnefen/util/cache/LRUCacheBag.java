package com.obnefen.util.cache;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

/** A CacheBag that keeps the most recently accessed
 *  objects by evicting the least recently applied
 *  objects when the cache is full. Keys are not
 *  unique. A call to take() just removes the "most
 *  recently put" entry of all the values having that
 *  key.
 */
public class LRUCacheBag extends EvictionListenerSupport implements CacheBag, LRUCache {

  /**
   * Each value is stored under its own UniqueKey, so one real key can hold several values.
   */
  private final LRUCacheMap cache;

  /**
   * Maps each real key to a TreeSet of its UniqueKeys, ordered by insertion counter.
   */
  private final Map uniqueKeysTable = new HashMap();

  public LRUCacheBag(int maxSize, long timeoutMillis) {
    cache = new LRUCacheMap(maxSize, timeoutMillis);
    // delegateListener is set by its field initializer before this constructor body runs. It keeps
    // uniqueKeysTable in step with evictions from the inner map.
    cache.addEvictionListener(delegateListener);
  }

  private EvictionListener delegateListener = new EvictionListener() {
    public void objectEvicted(Object key, Object value) {
      UniqueKey uniqueKey = (UniqueKey)key;
      synchronized(LRUCacheBag.this) {
        Set uniqueKeys = (Set)uniqueKeysTable.get(uniqueKey.realKey);
        if (uniqueKey != null) {
          uniqueKeys.remove(uniqueKey);
          if (uniqueKeys.isEmpty()) {
            uniqueKeysTable.remove(uniqueKey.realKey);
          }
        }
        // Reported with the real key, so outside listeners never see a UniqueKey.
        valueEvicted(uniqueKey.realKey, value);
      }
    }
  };


  /** A unique key used internally to insert the same
   *  key several times in cache.
   */
  static class UniqueKey implements Comparable {

    /**
     * Equality, hash and order depend only on this sequence number; realKey is ignored.
     */
    private long lru;
    final Object realKey;

    public UniqueKey(Object key, long lru) {
      this.realKey = key;
      this.lru = lru;
    }

    public int hashCode() {
      return (int)lru;
    }

    public boolean equals(Object o) {
      if(this.compareTo(o) == 0) {
        return true;
      }
      return false;
    }

    public int compareTo(Object o) {
      try {
        UniqueKey uk = (UniqueKey)o;
        if(this.lru < uk.lru) {
          return -1;
        } else if(this.lru > uk.lru) {
          return 1;
        }
        return 0;
      } catch(ClassCastException ex) {
        // Any other type never compares equal.
        return -1;
      }
    }
  }

  public synchronized void put(Object key, Object value) {
    // Null is refused because the inner map's take() uses null to mean "absent".
    if (value == null) {
      throw new NullPointerException("value cannot be null");
    }
    Set uniqueKeys = (Set)uniqueKeysTable.get(key);
    if (uniqueKeys == null) {
      uniqueKeys = new TreeSet();
      uniqueKeysTable.put(key, uniqueKeys);
    }
    UniqueKey uniqueKey = new UniqueKey(key, nextLRU());
    uniqueKeys.add(uniqueKey);
    cache.put(uniqueKey, value);
  }

  public synchronized void clear() {
    cache.clear();
  }

  /**
   * Starts at Long.MIN_VALUE so the full long range is used before wrapping.
   */
  private long lru_counter = Long.MIN_VALUE;

  private synchronized long nextLRU() {
    return lru_counter++;
  }


  /**
   * Returns the most recently put value. UniqueKeys whose value has already left the inner cache,
   * for example by expiring, are discarded and the next one is tried.
   */
  public synchronized Object take(Object key) {
    TreeSet uniqueKeys = (TreeSet)uniqueKeysTable.get(key);
    if (uniqueKeys == null) {
      return null;
    } else {
      while (true) {
        if (uniqueKeys.isEmpty()) {
          uniqueKeysTable.remove(key);
          return null;
        }
        UniqueKey uk = (UniqueKey)uniqueKeys.last(); // The most recent!
        uniqueKeys.remove(uk);
        Object value = cache.take(uk);
        if (value != null) {
          return value;
        }
      }
    }
  }

}
