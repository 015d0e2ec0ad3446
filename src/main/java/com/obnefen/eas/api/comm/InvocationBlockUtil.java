package com.obnefen.eas.api.comm;

/**
 * Utility class to extract useful content about the current calling
 * context.
 *
 */
public class InvocationBlockUtil {

  /**
   * Get the current invocation block for this thread.
   *
   * @return an invocation block or <code>null</code>.
   */
  public static InvocationBlock currentInvocationBlock() {
    // Null when no invocation is in progress on this thread. It can also be null after
    // finishedMarshallingReturnValue restored an outermost block's null predecessor.
    return (InvocationBlock) InvocationBlock.currentInvocationBlock.get();
  }

  /**
   * Get the discrete instance key for this invocation. The key can be an ejb
   * pk-object, a custom instance identifier, or a binary version of the stub
   * reference used by the implementation to identify this invocation.
   * 
   * @return a discrete id for the stub's instance or <code>null</code>
   *         if no invocation block is current.
   */
  public static Object currentInstanceKey() {
    InvocationBlock invBlock = currentInvocationBlock();
    if (invBlock != null)
      return invBlock.getInstanceKey();
    return null;
  }
}
