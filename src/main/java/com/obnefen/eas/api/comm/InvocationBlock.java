package com.obnefen.eas.api.comm;

/**
 * Interface representing an invocation of one of a components remote
 * interface methods. A discrete invocation block is maintained to track
 * exceptions regardless of whether the server implementation throws them
 * or returns them out-of-band. This also provides component instance context
 * for a given invocation when a component instance stub object is passed in
 * and out as a normal parameter or result.
 *
 */
public interface InvocationBlock {
  /**
   * ThreadLocal used to represent the current invocation block.
   */
  public static final ThreadLocal currentInvocationBlock =
          new ThreadLocal();

  /**
   * Performs the function implementation of the remote invocation.
   *
   * @return returns the result of an invoked method call.
   */
  public Object invoke(Object arguments[]) throws Throwable;

  /**
   * Callback when client has serialized request and received the reply.
   */
  public void finishedMarshallingReturnValue();

  /**
   * Requests the saved exception of tyoe <strong>Exception</strong> or
   * <strong>Error</strong> if one has occurred in the current
   * invocation block;
   *
   * @return the exception or a null if no exception was thrown by the
   * instance implementation bean.
   */
  public Throwable getSystemException();

  /**
   * Requests a user exception that has been explicitly thrown by the
   * implementation bean or an unchecked runtime exception (RuntimeException)
   * of type EJBException.
   *
   * @return a user exception
   */
  public Throwable getUserException();

  /**
   * Test whether execution in the invocation block was unsuccessful
   * by the implementing instance.
   *
   * @return execution failed
   */
  public boolean failed();

  /**
   * Returns the instance key for the instance stub that was invoked.
   *
   * @return the instance key
   */
  public Object getInstanceKey();
}
