/*
 * Immutable POA thread policy that holds one ThreadPolicyValue and reports THREAD_POLICY_ID as its
 * type.
 */
package dk.allavan.corba.core;

import org.omg.CORBA.LocalObject;
import org.omg.CORBA.Policy;
import org.omg.PortableServer.THREAD_POLICY_ID;
import org.omg.PortableServer.ThreadPolicyValue;

final class ThreadPolicy
extends LocalObject
implements org.omg.PortableServer.ThreadPolicy
{
  private ThreadPolicyValue value;
  
  ThreadPolicy(ThreadPolicyValue v)
  {
    value = v;
  }
  
  public ThreadPolicyValue value()
  {
    return value;
  }
  
  public int policy_type()
  {
    return THREAD_POLICY_ID.value;
  }
  
  /**
   * Returns itself, because the value can't change after construction; destroy releases nothing.
   */
  public Policy copy()
  {
    return this;
  }
  
  public void destroy()
  {
  }
}
