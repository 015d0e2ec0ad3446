package com.obnefen.eas.api.corba;

/**
   <p>PolicyType for an IIOPPortNumberPolicyType.</p>
   <p>Used to control the TCP/IP port-number through which the service will 
      advertise [IIOP].
   </p>
 */
public interface IIOPPortNumberPolicyType
{
    /**
     * Policy type number for port number policies. Keep it distinct from 8080 and 8082, which the
     * other policy types here use.
     */
    public int value = 8081;
}
