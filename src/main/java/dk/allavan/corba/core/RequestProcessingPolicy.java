/*
 * Local policy fixing the request-processing value given at construction, always reporting
 * REQUEST_PROCESSING_POLICY_ID as its type. POAPolicies casts request-processing entries to this
 * class to read that value. The value cannot change after construction, so copy returns this
 * instance and destroy does nothing.
 */
package dk.allavan.corba.core;

import org.omg.CORBA.LocalObject;
import org.omg.CORBA.Policy;
import org.omg.PortableServer.REQUEST_PROCESSING_POLICY_ID;
import org.omg.PortableServer.RequestProcessingPolicyValue;

final class RequestProcessingPolicy 
         extends LocalObject
	 implements org.omg.PortableServer.RequestProcessingPolicy 
{
    private RequestProcessingPolicyValue value;

    RequestProcessingPolicy(RequestProcessingPolicyValue v) {
	value = v;
    }

    public RequestProcessingPolicyValue value()
    {
	return value;
    }

    public int policy_type()
    {
	return REQUEST_PROCESSING_POLICY_ID.value;
    }

    public Policy copy()
    {
	// The same instance is shared instead of being copied
        return this;	
    }

    public void destroy()
    {
	// Do nothing
    }
}
