package com.obnefen.eas.api.corba;

import org.omg.CORBA.Policy;
import org.omg.CORBA.portable.IDLEntity;

/**
   <p>A PortNumberPolicy controls the port number through which the
      service operates.
   </p>
   <p>It is an instance of the PolicyType IIOPPortNumberPolicyType.
   </p>
 */
public interface PortNumberPolicy extends PortNumberPolicyOperations,
                                          org.omg.CORBA.Object,
                                          IDLEntity,
                                          Policy
{
}
