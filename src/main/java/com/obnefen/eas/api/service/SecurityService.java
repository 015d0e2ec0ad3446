package com.obnefen.eas.api.service;

import java.beans.beancontext.BeanContextServiceProvider;
import java.security.Principal;

import javax.security.auth.Subject;
import javax.security.auth.login.LoginException;

/**
 * A security realm: its users and groups, authentication and group membership. Realms are
 * offered in the bean context, the realm name being the service selector.
 */
public interface SecurityService extends BeanContextServiceProvider {

	public String getName();

	/**
	 * Returns the user's principal, or throws LoginException if the password does not match.
	 */
	public Principal authenticate(String userName, String password) throws LoginException;

	public Principal createUser(String userName, String password);

	public Principal createGroup(String groupName);

	public void addMember(String groupName, Principal user);

	public void removeMember(String groupName, Principal user);

	public void removePrincipal(Principal principal);

	public void setPassword(Principal user, String password);

	/**
	 * The digest of "user:realm:password" used by HTTP digest authentication.
	 */
	public String getHash(String userName);

	public Principal getUserPrincipal(String name);

	public Principal getGroupPrincipal(String name);

	public Principal[] getUserPrincipals();

	public Principal[] getGroupPrincipals();

	public Principal[] getGroups(Principal user);

	public Principal[] getMembers(String groupName);

	public boolean isMember(String groupName, Principal user);

	public boolean isMember(String groupName, Subject subject);
}
