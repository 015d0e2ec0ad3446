package com.obnefen.util;

import java.lang.ref.PhantomReference;
import java.lang.ref.ReferenceQueue;
import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.Map;

/**
*
* Generic Object Pool.
*
* This pool has new semantics for releasing objects back into the pool. If
* you get an object from the pool by mean of the allocate() method that
* accepts an owner you more or less give up release responsibility on that
* object to the object pool. It is then the responsibility of the object pool
* to release the object as soon as the owner is considered dead by the
* garbage collector.
*/
public abstract class ObjectPool {

  protected ObjectPool() {
  };

  /**
   * To be overriden by subclasses to provide an instance of the object
   * that can be pooled.
   */
  protected abstract Object newInstance();

  /**
   * Allocate an object from the pool that will be automatically released
   * as soon as the owner of this object is determined dead.
   */

  public Object allocate(Object owner) {
    // Returns objects whose owners the collector has found dead to their pools first, so this call
    // can reuse them.
    releaseSome();
    Object ret = null;
    int cpool = ~0;
    synchronized (this) {
      cpool = pool.size();

      if (cpool > 0)
        ret = pool.remove(cpool - 1);
      else
        ret = newInstance();

      // Storing the reference as the map value keeps it reachable. A PhantomReference that is
      // itself collected is never enqueued, and its object would never come back.
      refs.put(ret, new OwnerReference(this, owner, ret));
    }

    if (ret == null) {
      throw new RuntimeException("should not happen");
    }
    return ret;

  }

  /**
   * Returns an object from the object pool that will <code>not</code> be
   * automatically released when ready to be garbage collected.
   */
  public Object allocate() {
    releaseSome();
    Object ret = null;
    int cpool = ~0;

    synchronized (this) {
      cpool = pool.size();

      if (cpool > 0)
        ret = pool.remove(cpool - 1);
      else
        ret = newInstance();

      // Mapping the object to itself marks it as handed out, so release() will accept it.
      refs.put(ret, ret);
    }

    if (ret == null) {
      throw new RuntimeException("should not happen");
    }

    return ret;
  }

  int count = 0;

  ArrayList pool = new ArrayList();

  Map refs = new IdentityHashMap();

  /**
   * To be used if you need to release the object, instead of relying on
   * the owner-DEAD semantics.
   */
  public synchronized void release(Object obj) {
    // Only objects currently handed out go back to the pool. A second release, or a release of a
    // foreign object, is ignored and never adds a duplicate.
    if (obj != null && this.refs.remove(obj) != null)
      pool.add(obj);
  }

  static class OwnerReference extends PhantomReference {
    Object data;
    final ObjectPool objectPool;

    OwnerReference(ObjectPool op, Object owner, Object data) {
      super(owner, ownerQueue);
      this.objectPool = op;
      this.data = data;
    }

    void recycle() {
      objectPool.release(data);
    }
  }

  /**
   * Shared by all pools. Each reference carries its own pool, so releaseSome() returns data to the
   * right one.
   */
  static ReferenceQueue ownerQueue = new ReferenceQueue();

  static void releaseSome() {
    OwnerReference rref;

    while ((rref = (OwnerReference) ownerQueue.poll()) != null) {
      try {
        rref.recycle();
      } finally {
        rref.clear();
      }
    }

  }

}
