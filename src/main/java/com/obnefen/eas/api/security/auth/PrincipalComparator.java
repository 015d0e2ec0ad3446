package com.obnefen.eas.api.security.auth;

import javax.security.auth.Subject;

/**
 * When the authorization service determines whether the set of
 * Principals represented by a client invocation is a member of
 * a set of Principals representing a role, it will check if any
 * of the basic role Principals <em>implies</em> any of basic user
 * Principals. Each method role defines a set of basic role Principals
 * that the Principals in the Subject must match. In order to 
 * determine whether a user Principal implies a role Principal, the 
 * authorization service must determine if a user Principal and a role 
 * Principal match, this must be done as there is no canonical Principal 
 * to represent the role, but a role defined in the deployment descriptors 
 * using basic Principal classes/names.
 * 
 * The {@link PrincipalComparator} interface should be implemented
 * on Principal classes which could be involved in matching a users
 * basic Principals against the Principals of a role defined in the 
 * deployment descriptors. That also includes the basic Principal
 * classes.
 */

public interface PrincipalComparator {
	
	/**
	 * Returns the result of matching the given Subject against
	 * this Principal's specific semantics.
	 * 
	 * Note that there is no Subject.implies method which can be called 
	 * to perform this comparison call.
	 * 
	 * @param subject the Subject to perform this test against
	 * @return the result
	 */
	public boolean implies(Subject subject);
}
