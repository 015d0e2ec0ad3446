/*
 * Turns a policy type and an Any into an OTSPolicy for the ORB's policy machinery: create_policy
 * accepts only the OTS policy type and wraps the short value extracted from the Any in an
 * OTSPolicyImpl.
 */
package com.obnefen.eas.jts;

import org.omg.CORBA.Any;
import org.omg.CORBA.BAD_POLICY_TYPE;
import org.omg.CORBA.BAD_POLICY_VALUE;
import org.omg.CORBA.LocalObject;
import org.omg.CORBA.Policy;
import org.omg.CORBA.PolicyError;
import org.omg.CosTransactions.OTS_POLICY_TYPE;

/**
 * The OTSPolicyFactory creates OTSPolicy objects.
 */
public class OTSPolicyFactoryImpl extends LocalObject
				  implements org.omg.PortableInterceptor.PolicyFactory
{

	public Policy create_policy(int type, Any value) throws PolicyError {

		// Any other type is refused with BAD_POLICY_TYPE before the Any is read.
		if (type != OTS_POLICY_TYPE.value) {
			throw new PolicyError("OTSPolicy", BAD_POLICY_TYPE.value);
		}

		try {
			// An Any without an OTSPolicyValue makes extract throw BAD_OPERATION, which is
			// reported as BAD_POLICY_VALUE.
			short val = org.omg.CosTransactions.OTSPolicyValueHelper.extract(value);

			return new OTSPolicyImpl(val);
		} catch (org.omg.CORBA.BAD_OPERATION ex) {
			// thrown if value doesn't contain a OTSPolicyValue
			throw new PolicyError("OTSPolicy", BAD_POLICY_VALUE.value);
		}
	}
}
