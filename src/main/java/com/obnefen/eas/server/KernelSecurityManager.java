package com.obnefen.eas.server;

import com.obnefen.eas.security.SecurityContext;

import java.security.AccessControlException;
import java.security.Permission;
import java.security.Policy;
import java.security.Principal;
import java.security.ProtectionDomain;

import javax.security.auth.Subject;

/**
 * The security manager the server kernel installs. With it installed the server's code takes its
 * privileged paths (AccessController, Subject.doAs). It refuses nothing itself, except that JACC
 * permissions are checked against the installed Policy (the JACC provider), as the JACC
 * authorization service expects: for the principals of the current subject
 * (SecurityContext.getSubject), whatever code is on the stack.
 */
public class KernelSecurityManager extends java.lang.SecurityManager
{
	public void checkPermission(Permission perm)
	{
		if (perm.getClass().getName().startsWith("javax.security.jacc."))
		{
			Subject subject = SecurityContext.getSubject();
			Principal[] principals = subject == null ? null : subject.getPrincipals().toArray(new Principal[0]);
			if (!Policy.getPolicy().implies(new ProtectionDomain(null, null, null, principals), perm))
			{
				throw new AccessControlException("access denied " + perm, perm);
			}
		}
	}

	public void checkPermission(Permission perm, Object context)
	{
		if (perm.getClass().getName().startsWith("javax.security.jacc."))
		{
			checkPermission(perm);
		}
	}
}
