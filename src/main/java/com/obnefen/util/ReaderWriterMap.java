/*
 * Delegates every Map call to the wrapped map and brackets each call with enter and exit methods.
 * Those methods use this object's monitor to count active and waiting readers and writers. Queries
 * take the reader side and updates take the writer side. The monitor is held only while a counter
 * changes or a thread waits, never during the delegate call, so several readers can be inside the
 * wrapped map at once.
 */
package com.obnefen.util;

import java.util.Collection;
import java.util.Map;
import java.util.Set;

/**
 * Map wrapper guarded by a readers-writers lock. Queries may run
 * concurrently with each other, while updates get exclusive access.
 * Views returned by keySet, values and entrySet are not guarded.
 */
public class ReaderWriterMap implements Map {
    Map map;
    public ReaderWriterMap(Map map) { this.map = map; }

  /**
   * These counters change only inside the synchronized enter and exit methods. Waiters re-check
   * them after every wake-up.
   */
  volatile int waitingWriters = 0;
  volatile int activeWriters  = 0;
  volatile int waitingReaders = 0;
  volatile int activeReaders  = 0;

  /**
   * Only an active writer blocks a reader; waitingWriters is not consulted here. An interrupt is
   * swallowed and the loop checks again, so this returns only after activeReaders has been raised.
   */
  private synchronized void enterReader() {
    while (activeWriters != 0) {
      try {
        ++waitingReaders;
        wait();
      }
      catch(InterruptedException ex){}
      finally {--waitingReaders; }
    }
    ++activeReaders;
  }

  /**
   * Readers never wait for other readers, so a wake-up is needed only when a writer waits. A woken
   * writer proceeds only if activeReaders has reached zero; otherwise it waits again.
   */
  private synchronized void exitReader() {
    --activeReaders;
    if (waitingWriters != 0)
      notifyAll();
  }

  /**
   * Waits until there are no active readers and no other writer, which keeps activeWriters at most
   * one. waitingWriters is raised around each wait() so the exit methods know to notify.
   */
  private synchronized void enterWriter() {
    while (activeWriters + activeReaders != 0) {
      try {
        ++waitingWriters;
        wait();
      }
      catch(InterruptedException ex){}
      finally {--waitingWriters;}
    }
    ++activeWriters;
  }

  /**
   * All waiting readers and writers wake and race for the monitor. Each re-checks its own loop
   * condition, so either several readers or one writer go on.
   */
  private synchronized void exitWriter() {
    --activeWriters;
    if (waitingWriters + waitingReaders != 0)
      notifyAll();
  }

  /**
   * Every query uses this pattern: enterReader inside try, so exitReader in finally runs whether
   * the delegate returns or throws.
   */
  public int size() {
    try { enterReader(); return map.size();}
    finally { exitReader(); }
  }

  public boolean isEmpty() {
    try { enterReader(); return map.isEmpty();}
    finally { exitReader(); }
  }


  public boolean containsKey(Object key) {
    try { enterReader(); return map.containsKey(key);}
    finally { exitReader(); }
  }

  public boolean containsValue(Object val) {
    try { enterReader(); return map.containsValue(val);}
    finally { exitReader(); }
  }

  public Object get(Object key) {
    try { enterReader(); return map.get(key);}
    finally { exitReader(); }
  }


  public boolean equals(Object other) {
    try { enterReader(); return map.equals(other);}
    finally { exitReader(); }
  }

  public int hashCode() {
      try { enterReader(); return map.hashCode();}
      finally { exitReader(); }
  }
 
  public Set keySet() {
    try { enterReader(); return map.keySet();}
    finally { exitReader(); }

  }

  public Collection values() {
    try { enterReader(); return map.values();}
    finally { exitReader(); }
  }
  
  public Set entrySet() {
      try { enterReader(); return map.entrySet();}
      finally { exitReader(); }
    }

  /**
   * Updates use the same pattern on the writer side, so no query runs on the wrapped map during
   * put, remove, putAll or clear.
   */
  public Object put(Object key, Object val) {
    try { enterWriter(); return map.put(key, val);}
    finally { exitWriter(); }
  }

  public Object remove(Object key) {
    try { enterWriter(); return map.remove(key);}
    finally { exitWriter(); }
  }

  public void putAll(Map other) {
    try { enterWriter(); map.putAll(other);}
    finally { exitWriter(); }
  }

  public void clear() {
    try { enterWriter(); map.clear();}
    finally { exitWriter(); }
  }
}
