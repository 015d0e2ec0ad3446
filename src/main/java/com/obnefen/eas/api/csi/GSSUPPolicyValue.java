package com.obnefen.eas.api.csi;

import org.omg.CORBA.portable.IDLEntity;

/**
   <p>Value of a GSSUPPolicy: the mode and the GSSUP domain.</p>
 */
public final class GSSUPPolicyValue implements IDLEntity
{
    /**
     * Both fields are public and stay null after the no-argument constructor.
     */
    public org.omg.Security.RequiresSupports mode;
    public java.lang.String domain;
    
    public GSSUPPolicyValue()
    {}
    
    public GSSUPPolicyValue (org.omg.Security.RequiresSupports mode, java.lang.String domain)
    {
        this.mode = mode;
        this.domain = domain;
    }
    
}
