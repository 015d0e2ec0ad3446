/*
 * Tracks one component call on the current thread and keeps its outcome. invoke first saves the
 * thread's current block, suspends that block's resource enlistments in the current transaction
 * and installs itself. finishedMarshallingReturnValue later restores the saved block and
 * re-enlists its resources, so the two must be called as a pair, with nested calls unwinding in
 * reverse order. Failures from handleInvocation are stored rather than thrown, and are reported
 * through failed and the exception getters.
 */
package com.obnefen.eas.api.comm;

import com.obnefen.eas.api.service.ComponentTransactionManager;

import javax.transaction.Transaction;
import javax.transaction.TransactionManager;

/**
 * Default invocation block implementation, supporting the life cycle
 * sufficient for EJB.
 *
 */
public abstract class DefaultInvocationBlock implements InvocationBlock {

  /**
   * Block that was current on this thread before prepareInvocation ran; null for an outermost
   * call.
   */
  InvocationBlock previous;
  final Object instanceKey;
  protected Throwable systemException;
  protected Throwable userException;

  public DefaultInvocationBlock(Object instanceKey) {
    this.instanceKey = instanceKey;
  }

  protected abstract Object handleInvocation(Object instanceKey,
                                             Object arguments[]);

  protected abstract ComponentTransactionManager getComponentTransactionManager();

  public Object invoke(Object[] arguments) throws Throwable {
    prepareInvocation();
    return doInvocation(arguments);
  }

  protected void prepareInvocation() {
    // Read before the set below, so the outer block is captured rather than this one.
    previous = (InvocationBlock) currentInvocationBlock.get();

    ComponentTransactionManager ctx = getComponentTransactionManager();
    if (ctx != null) {
      Transaction tx = null;
      try {
        // Any exception here, including a failed cast to TransactionManager, leaves tx null, and
        // the delisting below still runs with it.
        tx = ((TransactionManager) ctx).getTransaction();
      } catch (Exception ignore) {
        // NOTE: Ignore
      }
      // Suspend the previous current invocation block's component
      // resource enlistments
      if (previous != null)
        ctx.delistComponentResources(previous.getInstanceKey(),
                                     tx, true);

    }

    currentInvocationBlock.set(this);
  }

  protected Object doInvocation(Object[] arguments) {
    try {
      return handleInvocation(instanceKey, arguments);
    } catch (ThreadDeath ex) {
      // ThreadDeath is passed on so that stopping the thread still works; every other Throwable is
      // kept below.
      throw ex;
    } catch (Throwable ex) {
      // any other failure is recorded as a system exception
      systemException = ex;
      // Callers must check failed or getSystemException, because a null return is also a normal
      // result.
      return null;
    }
  }

  public void finishedMarshallingReturnValue() {
    // Restores the outer block, undoing prepareInvocation, before its resources are re-enlisted.
    currentInvocationBlock.set(previous);

    ComponentTransactionManager ctx = getComponentTransactionManager();
    if (ctx != null) {
      Transaction tx = null;
      try {
        tx = ((TransactionManager) ctx).getTransaction();
      } catch (Exception ignore) {
        // NOTE: Ignore
      }
      // Resume the previous current invocation block's component
      // resource enlistments
      if (previous != null)
        ctx.enlistComponentResources(previous.getInstanceKey(),
                                     tx);
    }
  }

  protected void enlistComponentResources() {
    ComponentTransactionManager ctx = getComponentTransactionManager();
    if (ctx != null) {
      Transaction tx = null;
      try {
        tx = ((TransactionManager) ctx).getTransaction();
      } catch (Exception ignore) {
        // NOTE: Ignore
      }

      ctx.enlistComponentResources(getInstanceKey(), tx);
    }
  }

  protected void delistComponentResources(boolean suspend) {
    ComponentTransactionManager ctx = getComponentTransactionManager();
    if (ctx != null) {
      Transaction tx = null;
      try {
        tx = ((TransactionManager) ctx).getTransaction();
      } catch (Exception ignore) {
        // NOTE: Ignore
      }

      ctx.delistComponentResources(getInstanceKey(), tx, suspend);
    }
  }

  public Throwable getSystemException() {
    return systemException;
  }

  public Throwable getUserException() {
    return userException;
  }

  public boolean failed() {
    if (userException != null || systemException != null)
      return true;

    return false;
  }

  public Object getInstanceKey() {
    return instanceKey;
  }
}
