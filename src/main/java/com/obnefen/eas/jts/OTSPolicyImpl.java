/*
 * Local policy object holding one OTS policy value, always reported under the OTS policy type.
 */
package com.obnefen.eas.jts;

import org.omg.CORBA.LocalObject;
import org.omg.CORBA.Policy;
import org.omg.CosTransactions.OTS_POLICY_TYPE;

/**
 * Local OTSPolicy object holding an OTS policy value.
 */
public class OTSPolicyImpl extends LocalObject
			   implements org.omg.CosTransactions.OTSPolicy {

	private final short value;

	OTSPolicyImpl(short value) {
		this.value = value;
	}

	public short value() {
		return value;
	}

	public int policy_type() {
		return  OTS_POLICY_TYPE.value;
	}

	/**
	 * Returning the same instance is enough because the value is final and never changes after
	 * construction.
	 */
	public Policy copy() {
		return this;
	}

	public void destroy() {
		// do nothing;
	}
}
