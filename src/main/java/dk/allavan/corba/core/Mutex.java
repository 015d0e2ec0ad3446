/*
 * Provides a non-reentrant lock that records its owning thread; lock waits, ignoring interrupts,
 * until no owner remains, and unlock by any other thread throws INTERNAL.
 */
package dk.allavan.corba.core;

import org.omg.CORBA.INTERNAL;

class Mutex {
    Thread owner;

    Mutex() {
        owner = null;
    }

    synchronized void lock() {
        while (owner != null) {
            try {
                wait();
            } catch (InterruptedException ex) {}
        }
        owner = Thread.currentThread();
    }

    synchronized void unlock() {
        if (owner != Thread.currentThread())
            throw new INTERNAL("lock/unlock mismatch");
        owner = null;
        // notify wakes only one waiter, which is enough because exactly one thread can take
        // ownership.
        notify();
    }
}
