package com.obnefen.eas.api.corba;

/**
   <p>PolicyType for an SSLIOPPortNumberPolicyType.</p>
   <p>Used to control the TCP/IP port-number through which the service will
      advertise [EPP].
   </p>
 */
public interface SSLIOPPortNumberPolicyType
{
    /**
     * Policy type number for the secured port policy. Keep it distinct from 8080 and 8081.
     */
    public int value = 8082;
}
