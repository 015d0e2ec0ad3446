package com.obnefen.util.cache;

/** Interface for a cache using Least Recently Used Accessed to prioritize 
  * objects in a cache. 
  */
public interface LRUCache extends Cache {
  /** Constant to set an unlimited number of objects in the cache.
    */
  public static final int UNLIMITED_SIZE = 0;

  /** Constant to set the objects not to expire in the cache.  
    */
  public static final long NEVER_TIMEOUT = 0;

}
