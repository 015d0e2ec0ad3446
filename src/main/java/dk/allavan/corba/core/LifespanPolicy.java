/*
 * Immutable POA lifespan policy holding one LifespanPolicyValue; it reports LIFESPAN_POLICY_ID as
 * its type.
 */
package dk.allavan.corba.core;

import org.omg.CORBA.LocalObject;
import org.omg.CORBA.Policy;
import org.omg.PortableServer.LIFESPAN_POLICY_ID;
import org.omg.PortableServer.LifespanPolicyValue;

final class LifespanPolicy
extends LocalObject
implements org.omg.PortableServer.LifespanPolicy
{
  private LifespanPolicyValue value;
  
  LifespanPolicy(LifespanPolicyValue v)
  {
    value = v;
  }
  
  public LifespanPolicyValue value()
  {
    return value;
  }
  
  public int policy_type()
  {
    return LIFESPAN_POLICY_ID.value;
  }
  
  /**
   * Returns itself, because value is set only in the constructor.
   */
  public Policy copy()
  {
    return this;
  }
  
  /**
   * Nothing to release, so the value stays readable after destroy.
   */
  public void destroy()
  {
  }
}
