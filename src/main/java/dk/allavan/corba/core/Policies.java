/*
 * Holds an ordered policy array looked up by type with a linear scan that returns the first match.
 * addOverride leaves this instance unchanged and builds a new one. Timeouts here are always 0, and
 * interceptor flags are false unless package code sets them.
 */
package dk.allavan.corba.core;

import java.util.ArrayList;

import org.omg.CORBA.Policy;

public class Policies {

    final Policy[] data;
    boolean useClientInterceptor;
    boolean useServerInterceptor;

    /**
     * With copy false the caller's array is shared, not copied; addOverride relies on this for the
     * fresh array it builds.
     */
    protected Policies(Policy[] policies, boolean copy) {
	if (copy) {
	    data = new Policy[policies.length];
	    System.arraycopy(policies, 0, data, 0, policies.length);
	} else {
	    data = policies;
	}
    }

    public Policies(Policy[] policies) {
	this(policies, true);
    }

    /**
     * Null entries are reported on standard output and skipped; -1 means no entry of that type.
     */
    public int find(int policy_type) {
	for (int i = 0; i < data.length; i++) {
	    if (data[i] == null)
		System.out.println("data["+i+"] is null");
	    else
	    if (data[i].policy_type() == policy_type)
		return i;
	}
	return -1;
    }

    public Policy get(int policy_type) {
	int idx = find(policy_type);
        if (idx != -1) {
	    return data[idx];
	} else {
	    return null;
	}
    }

    /**
     * Example: data [A type 1, B type 2] with np [C type 2, D type 3] yields [A, C, D]; a repeated
     * type inside np replaces the earlier one already merged.
     */
    public Policies addOverride(Policy[] np) {
	ArrayList list = new ArrayList();
	for (int i = 0; i < data.length; i++)
	    list.add(data[i]);
	for (int i = 0; i < np.length; i++) {
	    int len = list.size();
	    int j;
	    Policy policy;
	    for (j = 0; j < len; j++) {
		policy = (Policy)list.get(j);
		if (policy.policy_type() == np[i].policy_type())
		    break;
	    }
	    if (j < len)
		list.set(j, np[i]);
	    else
		list.add(np[i]);
	}
	Policy[] nparr = new Policy[list.size()];
	list.toArray(nparr);
	return new Policies(nparr, false);
    }

    long getRequestTimeout() {
	return 0;
    }

    long getConnectTimeout() {
	return 0;
    }

    boolean useClientInterceptor() {
	return useClientInterceptor;
    }

    boolean useServerInterceptor() {
	return useServerInterceptor;
    }

}
