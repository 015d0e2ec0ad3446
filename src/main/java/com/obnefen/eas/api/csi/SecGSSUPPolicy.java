package com.obnefen.eas.api.csi;

/**
   <p>PolicyType for an GSSUPPolicy.</p>
   <p>Used to configure the encoding of user/password information in IOR's.
   </p>
 */
public interface SecGSSUPPolicy
{
    /**
     * Policy type number for GSSUPPolicy. Keep it distinct from 8081 and 8082.
     */
    public int value = 8080;
}
