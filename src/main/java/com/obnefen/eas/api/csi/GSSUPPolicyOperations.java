package com.obnefen.eas.api.csi;

import org.omg.CORBA.PolicyOperations;
import org.omg.Security.RequiresSupports;

/**
   <p>GSSUPPolicyOperations specifies the interface to 
      used for manipulation of GSSUPPolicy instances.
   </p>
 */
public interface GSSUPPolicyOperations extends PolicyOperations
{
    /// Returns the "mode", cf. [SEC]
    RequiresSupports mode();

    /// Returns the "GSSUP Doamain", cf. [SEC]
    String domain();
}
