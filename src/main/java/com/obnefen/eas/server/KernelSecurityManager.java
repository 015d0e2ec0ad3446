package com.obnefen.eas.server;

import java.security.Permission;

/**
 * The security manager the server kernel installs. With it installed the server's code takes its
 * privileged paths (AccessController, Subject.doAs). It refuses nothing itself, except that JACC
 * permissions are checked against the installed Policy (the JACC provider), as the JACC
 * authorization service expects.
 */
public class KernelSecurityManager extends java.lang.SecurityManager
{
	public void checkPermission(Permission perm)
	{
		if (perm.getClass().getName().startsWith("javax.security.jacc."))
		{
			super.checkPermission(perm);
		}
	}

	public void checkPermission(Permission perm, Object context)
	{
		if (perm.getClass().getName().startsWith("javax.security.jacc."))
		{
			super.checkPermission(perm, context);
		}
	}
}
