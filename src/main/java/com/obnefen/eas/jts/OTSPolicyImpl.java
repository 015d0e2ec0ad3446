package com.obnefen.eas.jts;

import org.omg.CORBA.LocalObject;
import org.omg.CORBA.Policy;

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

	// 56 is the OTS policy type
	public int policy_type() {
		return  56;
	}

	/**
	 * The value is final, so copy can hand back the same instance and destroy has nothing to
	 * release.
	 */
	public Policy copy() {
		return this;
	}

	public void destroy() {
		// do nothing;
	}
}
