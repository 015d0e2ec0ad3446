/*
 * Local, immutable policy object carrying the IdUniquenessPolicyValue chosen at construction,
 * reported by policy_type under ID_UNIQUENESS_POLICY_ID so it can be told apart in a policy list.
 */
package dk.allavan.corba.core;

import org.omg.CORBA.LocalObject;
import org.omg.CORBA.Policy;
import org.omg.PortableServer.ID_UNIQUENESS_POLICY_ID;
import org.omg.PortableServer.IdUniquenessPolicyValue;

final class IdUniquenessPolicy
extends LocalObject
implements org.omg.PortableServer.IdUniquenessPolicy
{
  private IdUniquenessPolicyValue value;
  
  IdUniquenessPolicy(IdUniquenessPolicyValue v)
  {
    value = v;
  }
  
  public IdUniquenessPolicyValue value()
  {
    return value;
  }
  
  public int policy_type()
  {
    return ID_UNIQUENESS_POLICY_ID.value;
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
