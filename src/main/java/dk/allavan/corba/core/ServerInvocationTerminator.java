/*
 * Callbacks through which a server invocation emits its reply: prepare methods run before a body
 * is marshalled, send methods after it, and systemException or forward end the call directly.
 */
package dk.allavan.corba.core;

import org.omg.CORBA.SystemException;
import org.omg.IOP.IOR;
import org.omg.IOP.ServiceContext;

  public interface ServerInvocationTerminator
  {
    void prepareReply(ServerInvocation inv, ServiceContext[] scl);
    void sendReply(ServerInvocation inv);
    void prepareUserException(ServerInvocation inv, ServiceContext[] scl);
    void sendUserException(ServerInvocation inv);
    void systemException(ServerInvocation inv, SystemException ex, ServiceContext[] scl);
    void forward(ServerInvocation inv, IOR ior, boolean permanent, ServiceContext[] scl);
  }
