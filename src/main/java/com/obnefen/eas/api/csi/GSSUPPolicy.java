package com.obnefen.eas.api.csi;

import org.omg.CORBA.Policy;
import org.omg.CORBA.portable.IDLEntity;

/**
   <p>A GSSUPPolicy controls the encoding of username and password
      information embedded in an IOR or as used by the service.
   </p>
   <p>Possible settings are those defined in [SEC]
   </p>
 */
public interface GSSUPPolicy extends GSSUPPolicyOperations,
				     org.omg.CORBA.Object,
				     IDLEntity,
				     Policy
{
}
