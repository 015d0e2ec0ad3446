/*
 * Before each bean call, this works out who the caller is and checks that identity against the
 * roles allowed for the operation. beforeInvocation0 takes the authenticated subject from
 * SecurityContext, or else SecurityContext's current subject, or else a guest subject that is
 * logged in once and shared by every call through this facet. It records the authenticated and
 * run-as subjects on the invocation block. A denied call gets a system exception set on the block
 * instead of a thrown one, and afterInvocation does nothing.
 */
package com.obnefen.eas.ejb.mop;

import com.obnefen.eas.api.metamodel.EjbOperation;
import com.obnefen.eas.api.metamodel.SecurityRole;
import com.obnefen.eas.api.service.SecurityService;
import com.obnefen.eas.ejb.api.EjbInvocationBlock;
import com.obnefen.eas.ejb.api.SecurityFacet;
import com.obnefen.eas.ejb.metamodel.MOPSecurityRole;
import com.obnefen.eas.security.SecurityContext;

import java.rmi.AccessException;

import javax.ejb.AccessLocalException;
import javax.security.auth.Subject;
import javax.security.auth.login.LoginException;

import org.apache.log4j.Category;

public class DefaultSecurityFacet implements SecurityFacet
{
	private static final Category log = Category.getInstance (DefaultSecurityFacet.class.getName ());


	/**
	 * Guest subject cached after the first successful guest login; volatile so the double-checked
	 * locking below hands a fully set value to other threads, and it stays null (retried on the
	 * next anonymous call) if the login fails.
	 */
	private volatile Subject guestSubject;

	

	public void beforeInvocation (EjbInvocationBlock ib)
	{
		beforeInvocation0 (ib);
	}

	public void beforeInvocation0 (EjbInvocationBlock ib)
	{
		Subject authSubject = SecurityContext.getAuthenticatedSubject ();
		// True only when the identity came from SecurityContext.getSubject rather than the
		// authenticated-subject slot; the run-as choice below depends on it.
		boolean subjectIsFromSecurityContext = false;

		if (authSubject == null)
		{
			authSubject = SecurityContext.getSubject ();
			subjectIsFromSecurityContext = true;
		}

		if (authSubject == null)
		{
			if (log.isDebugEnabled ())
				log.debug ("Doing anonymous call");

			if (guestSubject == null)
			{
				synchronized (this)
				{
					// Second check inside the lock so that concurrent anonymous calls perform the
					// guest login only once.
					if (guestSubject == null)
					{
						try
						{
							guestSubject = SecurityContext.login ("guest", "default", "guest", true);
						} 
						catch (LoginException ex)
						{
							log.error ("cannot login using guest account", ex);
						}
					}
				}
			}
			// If the guest login failed, guestSubject is still null here, so the call goes on with
			// a null authenticated subject.
			authSubject = guestSubject;
		}
		else
		{
			// Reset the authenticated subject.

			SecurityContext.setAuthenticatedSubject (null);
		}
		// The authenticated slot is cleared above once consumed, so the next call on this thread
		// does not reuse it unless it is set again.
		ib.setAuthenticatedSubject (authSubject);


		// Find the subject which the call run as.

		String runAsPrincipalName = ib.getEjbComponent ().getRunAsPrincipalName ();

		Subject runAsSubject;

		// Run-as order: an explicit run-as principal is delegated through the MOP's security
		// service; a subject taken from getSubject while saveIdentityInAccessControlContext is
		// false yields no run-as subject; otherwise the caller's own subject is used.
		if (runAsPrincipalName != null)
		{
			SecurityService realm = ib.getMOP ().getSecurityService ();

			runAsSubject = SecurityContext.delegate (runAsPrincipalName, realm);
		}
		else if (subjectIsFromSecurityContext && SecurityContext.saveIdentityInAccessControlContext == false)
		{
			runAsSubject = null;

		}
		else
		{
			runAsSubject = authSubject;

		}
		ib.setRunAsSubject (runAsSubject);

		EjbOperation op = ib.getEjbOperation ();

		if (op.isUnchecked ())
		{
			// No need to enforce any security on this operation.

			return ;
		}

		SecurityRole[] allowedRoles = op.getSecurityRoles ();

		// An empty role list grants access just as an unchecked operation does.
		if (allowedRoles.length == 0)
		{
			if (log.isDebugEnabled ())
				log.debug ("No security role specified for operation " + op.getSelector () + " - running as unchecked");

			// No roles where defined for the operation, so this is treated as @@unchecked.

			return ;
		}

		for (int i = 0; i < allowedRoles.length; i++)
		{
			// The first matching role grants access; every role must be a MOPSecurityRole or the
			// cast throws.
			if (ib.isSubjectInRole (authSubject, (MOPSecurityRole) allowedRoles [i]))
			{
				// The authenticated subject was in one of the allowed roles, so access is granted.

				return ;
			}
		}

		// The identity did not have access to this method, so fail the call.

		if (ib.isRemoteInvocation ())
		{
			// Remote callers get java.rmi.AccessException and local callers get
			// javax.ejb.AccessLocalException, matching the exception type each client view
			// expects.
			ib.setSystemException (new AccessException ("Unauthorized operation " + ib.getEjbOperation ()));

		}
		else
		{
			ib.setSystemException (new AccessLocalException ("Unauthorized operation " + ib.getEjbOperation ()));
		}
	}

	public void afterInvocation (EjbInvocationBlock ib)
	{
	}
}
