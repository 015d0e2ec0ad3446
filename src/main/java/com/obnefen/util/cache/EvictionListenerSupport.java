/*
 * Notifies registered eviction listeners of evicted entries; add and remove rebuild an array copy
 * of the listener list under the object lock.
 */
package com.obnefen.util.cache;

import java.util.ArrayList;
import java.util.List;

class EvictionListenerSupport {
  EvictionListener[] listenersCache = new EvictionListener[0];  
  List listeners = new ArrayList();

  protected void valueEvicted(Object key, Object value)
  {
    // Reads the current array without locking, so listener changes during a notification apply
    // from the next one.
    EvictionListener[] listeners = listenersCache;
    for (int i=0; i<listeners.length; i++)
    {
      listeners[i].objectEvicted(key, value);
    }
  }

  public synchronized void addEvictionListener(EvictionListener listener)
  {
    listeners.add(listener);
    listenersCache = (EvictionListener[])listeners.toArray(new EvictionListener[listeners.size()]);
  }
  
  public synchronized void removeEvictionListener(EvictionListener listener)
  {
    listeners.remove(listener);
    listenersCache = (EvictionListener[])listeners.toArray(new EvictionListener[listeners.size()]);
  }
}
