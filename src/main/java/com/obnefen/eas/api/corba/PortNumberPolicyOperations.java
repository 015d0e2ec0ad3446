package com.obnefen.eas.api.corba;

import org.omg.CORBA.PolicyOperations;

/**
   <p>PortNumberPolicyOperations specifies the interface to 
      used for manipulation of PortNumberPolicy instances.
   </p>
 */
public interface PortNumberPolicyOperations extends PolicyOperations
{
    /// Returns the port number to listen to ([IIOP]).
    int port();
}
