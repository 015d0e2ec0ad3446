/*
 * Resolves the seven standard POA policy values from a copied policy array and checks that they
 * fit together. Each accessor looks up its policy type once through the inherited find/get scan.
 * If no policy of that type was supplied, it falls back to a built-in default. The result is
 * cached, so later calls and the has* predicates cost no further scans. validate combines these
 * predicates, so a missing policy is judged by its default. When a rule fails, it reports the
 * position of the offending policy in the array.
 */
package dk.allavan.corba.core;

import org.omg.CORBA.Policy;
import org.omg.PortableServer.ID_ASSIGNMENT_POLICY_ID;
import org.omg.PortableServer.ID_UNIQUENESS_POLICY_ID;
import org.omg.PortableServer.IMPLICIT_ACTIVATION_POLICY_ID;
import org.omg.PortableServer.IdAssignmentPolicyValue;
import org.omg.PortableServer.IdUniquenessPolicyHelper;
import org.omg.PortableServer.IdUniquenessPolicyValue;
import org.omg.PortableServer.ImplicitActivationPolicyValue;
import org.omg.PortableServer.LIFESPAN_POLICY_ID;
import org.omg.PortableServer.LifespanPolicyHelper;
import org.omg.PortableServer.LifespanPolicyValue;
import org.omg.PortableServer.POAPackage.InvalidPolicy;
import org.omg.PortableServer.REQUEST_PROCESSING_POLICY_ID;
import org.omg.PortableServer.RequestProcessingPolicyValue;
import org.omg.PortableServer.SERVANT_RETENTION_POLICY_ID;
import org.omg.PortableServer.ServantRetentionPolicyValue;
import org.omg.PortableServer.THREAD_POLICY_ID;
import org.omg.PortableServer.ThreadPolicyHelper;
import org.omg.PortableServer.ThreadPolicyValue;

public class POAPolicies extends Policies {
    ORB orb;
    /**
     * Each of these value fields stays null until its accessor first runs, then holds the resolved
     * value for all later calls.
     */
    private LifespanPolicyValue lifespan;
    private ThreadPolicyValue thread;
    private IdUniquenessPolicyValue idunique;
    private IdAssignmentPolicyValue idassignment;
    private ImplicitActivationPolicyValue implicit;
    private ServantRetentionPolicyValue servantretention;
    private RequestProcessingPolicyValue requestprocessing;

    /**
     * Passing true to the superclass copies the array, so the caller can change its own array
     * afterwards without affecting lookups; a null array throws NullPointerException there.
     */
    public POAPolicies (ORB orb, Policy[] policies) {
	super(policies, true);
	this.orb = orb;
    }

    /**
     * With no lifespan policy the value is TRANSIENT; a supplied policy is narrowed through the
     * helper and so may be any Policy implementation of that type.
     */
    public LifespanPolicyValue lifespanPolicyValue() {
	if (lifespan == null) {
	    Policy policy = get(LIFESPAN_POLICY_ID.value);
	    if (policy == null) 
		lifespan = LifespanPolicyValue.TRANSIENT;
	    else
		lifespan = LifespanPolicyHelper.narrow(policy).value();	    
	}
	return lifespan;
    }

    public ThreadPolicyValue threadPolicyValue() {
	if (thread == null) {
	    Policy policy = get(THREAD_POLICY_ID.value);
	    if (policy == null)
		thread = ThreadPolicyValue.SINGLE_THREAD_MODEL;
	    else
		thread = ThreadPolicyHelper.narrow(policy).value();	    
	}
	return thread;
    }

    public IdUniquenessPolicyValue idUniquenessPolicyValue() {
	if (idunique == null) {
	    Policy policy = get(ID_UNIQUENESS_POLICY_ID.value);
	    if (policy == null)
		idunique = IdUniquenessPolicyValue.UNIQUE_ID;
	    else
		idunique = IdUniquenessPolicyHelper.narrow(policy).value();	    
	}
	return idunique;
    }

    /**
     * Unlike the first three accessors, this one and the next two cast straight to the policy
     * classes of this package, so a foreign Policy carrying the same type id throws
     * ClassCastException here.
     */
    public IdAssignmentPolicyValue idAssignmentPolicyValue() {
	if (idassignment == null) {
	    Policy policy = get(ID_ASSIGNMENT_POLICY_ID.value);
	    if (policy == null)
		idassignment = IdAssignmentPolicyValue.SYSTEM_ID;
	    else
		idassignment = ((IdAssignmentPolicy)policy).value();	    
	}
	return idassignment;
    }

    public ImplicitActivationPolicyValue implicitActivationPolicyValue() {
	if (implicit == null) {
	    Policy policy = get(IMPLICIT_ACTIVATION_POLICY_ID.value);
	    if (policy == null)
		implicit = ImplicitActivationPolicyValue.NO_IMPLICIT_ACTIVATION;
	    else
		implicit = ((ImplicitActivationPolicy)policy).value();	    
	}
	return implicit;
    }

    public ServantRetentionPolicyValue servantRetentionPolicyValue() {
	if (servantretention == null) {
	    Policy policy = get(SERVANT_RETENTION_POLICY_ID.value);
	    if (policy == null)
		servantretention = ServantRetentionPolicyValue.RETAIN;
	    else
		servantretention = ((ServantRetentionPolicy)policy).value();	    
	}
	return servantretention;
    }

    /**
     * Absent a request-processing policy the value is USE_ACTIVE_OBJECT_MAP_ONLY, which validate
     * then requires to be paired with RETAIN.
     */
    public RequestProcessingPolicyValue requestProcessingPolicyValue() {
	if (requestprocessing == null) {
	    Policy policy = get(REQUEST_PROCESSING_POLICY_ID.value);
	    if (policy == null)
		requestprocessing = 
		    RequestProcessingPolicyValue.USE_ACTIVE_OBJECT_MAP_ONLY;
	    else
		requestprocessing = 
		    ((RequestProcessingPolicy)policy).value();	    
	}
	return requestprocessing;
    }

    /**
     * Each predicate compares against the defaulted value, so a paired predicate such as
     * hasRetainPolicy/hasNonRetainPolicy gives opposite answers whether or not the policy was
     * supplied.
     */
    boolean hasSingleThreadPolicy() {
	if (threadPolicyValue() == 
	    ThreadPolicyValue.SINGLE_THREAD_MODEL)
	    return true;
	else 
	    return false;
    }

    boolean hasUseDefaultServantPolicy() {
	if (requestProcessingPolicyValue() ==
	    RequestProcessingPolicyValue.USE_DEFAULT_SERVANT)
	    return true;
	else
	    return false;
    }

    boolean hasUseServantManagerPolicy() {
	if (requestProcessingPolicyValue() ==
	    RequestProcessingPolicyValue.USE_SERVANT_MANAGER)
	    return true;
	else
	    return false;
    }

    boolean hasUseActiveObjectMapOnlyPolicy() {
	if (requestProcessingPolicyValue() ==
	    RequestProcessingPolicyValue.USE_ACTIVE_OBJECT_MAP_ONLY)
	    return true;
	else
	    return false;
    }

    boolean hasRetainPolicy() {
	if (servantRetentionPolicyValue() ==
	    ServantRetentionPolicyValue.RETAIN)
	    return true;
	else
	    return false;
    }

    boolean hasNonRetainPolicy() {
	if (servantRetentionPolicyValue() ==
	    ServantRetentionPolicyValue.NON_RETAIN)
	    return true;
	else
	    return false;
    }

    boolean hasUniqueIdPolicy() {
	if (idUniquenessPolicyValue() ==
	    IdUniquenessPolicyValue.UNIQUE_ID)
	    return true;
	else
	    return false;
    }

    boolean hasMultipleIdPolicy() {
	if (idUniquenessPolicyValue() ==
	    IdUniquenessPolicyValue.MULTIPLE_ID)
	    return true;
	else
	    return false;
    }

    boolean hasImplicitActivationPolicy() {
	if (implicitActivationPolicyValue() ==
	    ImplicitActivationPolicyValue.IMPLICIT_ACTIVATION)
	    return true;
	else
	    return false;
    }

    boolean hasNoImplicitActivationPolicy() {
	if (implicitActivationPolicyValue() ==
	    ImplicitActivationPolicyValue.NO_IMPLICIT_ACTIVATION)
	    return true;
	else
	    return false;
    }

    boolean hasPersistentPolicy() {
	if (lifespanPolicyValue() == LifespanPolicyValue.PERSISTENT)
	    return true;
	else
	    return false;
    }

    boolean hasTransientPolicy() {
	if (lifespanPolicyValue() == LifespanPolicyValue.TRANSIENT)
	    return true;
	else
	    return false;
    }

    boolean hasSystemIdPolicy() {
	if (idAssignmentPolicyValue() == IdAssignmentPolicyValue.SYSTEM_ID)
	    return true;
	else
	    return false;
    }

    /**
     * Enforces four pairings: NON_RETAIN needs a servant manager or default servant,
     * USE_ACTIVE_OBJECT_MAP_ONLY needs RETAIN, USE_DEFAULT_SERVANT needs MULTIPLE_ID, and
     * IMPLICIT_ACTIVATION needs both RETAIN and SYSTEM_ID.
     */
    public void validate() throws InvalidPolicy {
	// Note that multithreading policy can always be given
	if (hasNonRetainPolicy() &&
	    !hasUseServantManagerPolicy() && 
	    !hasUseDefaultServantPolicy()) {
	    // Example: policies [thread, NON_RETAIN] with no request-processing entry default to
	    // USE_ACTIVE_OBJECT_MAP_ONLY, so this rule fires and the exception carries index 1.
	    int idx = find(SERVANT_RETENTION_POLICY_ID.value);
	    throw new InvalidPolicy((short)idx);
	}
	if (hasUseActiveObjectMapOnlyPolicy() &&
	    !hasRetainPolicy()) {
	    // The servant-retention index is preferred; the request-processing index is used only when
	    // no servant-retention entry exists.
	    int idx = find(SERVANT_RETENTION_POLICY_ID.value);
	    if (idx == -1)
		idx = find(REQUEST_PROCESSING_POLICY_ID.value);
	    throw new InvalidPolicy((short)idx);
	}
	if (hasUseDefaultServantPolicy() &&
	    !hasMultipleIdPolicy()) {
	    // USE_DEFAULT_SERVANT with no id-uniqueness policy fails here, because the default is
	    // UNIQUE_ID.
	    int idx = find(REQUEST_PROCESSING_POLICY_ID.value);
	    throw new InvalidPolicy((short)idx);
	}
	// Rejected when either RETAIN or SYSTEM_ID is missing.
	if (hasImplicitActivationPolicy() &&
	    (!hasRetainPolicy() ||
	     !hasSystemIdPolicy())) {
	    // Example: [IMPLICIT_ACTIVATION, USER_ID assignment] passes retention by default RETAIN
	    // but fails SYSTEM_ID, giving index 0.
	    int idx = find(IMPLICIT_ACTIVATION_POLICY_ID.value);
	    throw new InvalidPolicy((short)idx);	    
	}
    }
}
