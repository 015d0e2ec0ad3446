/*
 * Local, immutable policy object carrying the IdAssignmentPolicyValue chosen at construction,
 * reported by policy_type under ID_ASSIGNMENT_POLICY_ID so it can be told apart in a policy list.
 */
package dk.allavan.corba.core;

import org.omg.CORBA.LocalObject;
import org.omg.CORBA.Policy;
import org.omg.PortableServer.ID_ASSIGNMENT_POLICY_ID;
import org.omg.PortableServer.IdAssignmentPolicyValue;

final class IdAssignmentPolicy
extends LocalObject
implements org.omg.PortableServer.IdAssignmentPolicy
{
  private IdAssignmentPolicyValue value;
  
  IdAssignmentPolicy(IdAssignmentPolicyValue v)
  {
    value = v;
  }
  
  public IdAssignmentPolicyValue value()
  {
    return value;
  }
  
  public int policy_type()
  {
    return ID_ASSIGNMENT_POLICY_ID.value;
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
