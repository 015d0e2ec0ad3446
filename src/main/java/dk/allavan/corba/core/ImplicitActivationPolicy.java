/*
 * Local, immutable policy object carrying the ImplicitActivationPolicyValue chosen at
 * construction, reported by policy_type under IMPLICIT_ACTIVATION_POLICY_ID so it can be told
 * apart in a policy list of the same kind.
 */
package dk.allavan.corba.core;

import org.omg.CORBA.LocalObject;
import org.omg.CORBA.Policy;
import org.omg.PortableServer.IMPLICIT_ACTIVATION_POLICY_ID;
import org.omg.PortableServer.ImplicitActivationPolicyValue;

final class ImplicitActivationPolicy
extends LocalObject
implements org.omg.PortableServer.ImplicitActivationPolicy
{
  private ImplicitActivationPolicyValue value;
  
  ImplicitActivationPolicy(ImplicitActivationPolicyValue v)
  {
    value = v;
  }
  
  public ImplicitActivationPolicyValue value()
  {
    return value;
  }
  
  public int policy_type()
  {
    return IMPLICIT_ACTIVATION_POLICY_ID.value;
  }
  
  /**
   * Returns itself, because value is set only in the constructor.
   */
  public Policy copy()
  {
    return this;
  }
  
  /**
   * Nothing to release, since only the value is held.
   */
  public void destroy()
  {
  }
}
