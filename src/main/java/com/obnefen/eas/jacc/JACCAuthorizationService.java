/*
 * Answers web authorization questions by building JACC permissions from a request or role name and
 * handing them to the JVM security manager, which is read once when the object is created; an
 * AccessControlException means denied. Deploy and undeploy calls pass each module to a
 * JACCPolicyConfigurator so the policy holds permissions to check against. The class also acts as
 * a bean-context service provider that hands out itself. A per-thread policy context id is set and
 * read through static methods.
 */
package com.obnefen.eas.jacc;

import com.obnefen.eas.api.metamodel.AuthConstraint;
import com.obnefen.eas.api.metamodel.J2EEModule;
import com.obnefen.eas.api.metamodel.ModelElement;
import com.obnefen.eas.api.metamodel.WebComponent;
import com.obnefen.eas.api.service.AuthorizationService;

import java.beans.beancontext.BeanContextServiceProvider;
import java.beans.beancontext.BeanContextServices;
import java.security.AccessControlException;
import java.security.PrivilegedAction;
import java.util.ArrayList;
import java.util.Iterator;

import javax.security.auth.Subject;
import javax.security.jacc.PolicyContextException;
import javax.security.jacc.WebResourcePermission;
import javax.security.jacc.WebRoleRefPermission;
import javax.security.jacc.WebUserDataPermission;
import javax.servlet.http.HttpServletRequest;

import org.apache.log4j.Category;

public class JACCAuthorizationService implements AuthorizationService, BeanContextServiceProvider
{

	private static final Category log = Category.getInstance(JACCAuthorizationService.class);

	/**
	 * Holds the context id for the current thread only; each thread must set its own.
	 */
	static ThreadLocal policyContext = new ThreadLocal();

	SecurityManager security = System.getSecurityManager();

	JACCPolicyConfigurator configurator;

	/**
	 * If the configurator cannot be created, the error is logged and configurator stays null.
	 */
	public JACCAuthorizationService()
	{
		try
		{
			configurator = new JACCPolicyConfigurator();
		}
		catch (Exception e)
		{
			log.error("Exception creating JACC Policy configurator", e);
		}
	}

	/**
	 * Any exception from configuring is logged and not rethrown.
	 */
	public void appDeployed(J2EEModule app)
	{
		try
		{
			configurator.configure(app);
		}
		catch (PolicyContextException e)
		{
			log.error("Exception configuring JACC Policy for app " + app, e);
		}
		catch (Exception e)
		{
			log.error("Exception configuring JACC Policy for app " + app, e);
		}
	}

	public void appUndeployed(String id)
	{
		try
		{
			configurator.unconfigure(id);
		}
		catch (PolicyContextException e)
		{
			log.error("Exception unconfiguring JACC Policy for app " + id, e);
		}
		catch (Exception e)
		{
			log.error("Exception unconfiguring JACC Policy for app " + id, e);
		}
	}

	/**
	 * The transportGuarantee argument is not used; the permission is derived from the request
	 * alone.
	 */
	public boolean checkWebTransportGuarantee(String transportGuarantee, final HttpServletRequest req)
	{
		final WebUserDataPermission p = new WebUserDataPermission(req);
		try
		{
			security.checkPermission(p);
			return true;
		}
		catch (AccessControlException accessException)
		{
			return false;
		}
	}

	public boolean checkWebResourcePermission(final HttpServletRequest req, AuthConstraint authConstraint, Subject subject,
			boolean throwExceptions)
	{
		final WebResourcePermission p = new WebResourcePermission(req);
		// With throwExceptions true the check runs in the caller's current access control context;
		// otherwise it runs inside Subject.doAs, so the subject's principals join the context. In
		// both branches a denial yields false.
		if (throwExceptions)
		{
			try
			{
				security.checkPermission(p);
				return true;
			}
			catch (AccessControlException accessException)
			{
				return false;
			}
		}
		else
		{
			// Local copy that the anonymous action reads.
			final SecurityManager security = this.security;

			Boolean result = (Boolean) Subject.doAs(subject, new PrivilegedAction()
			{
				public Object run()
				{
					try
					{
						security.checkPermission(p);
						return Boolean.TRUE;
					}
					catch (AccessControlException e)
					{
						return Boolean.FALSE;
					}
				}
			});
			return result.booleanValue();
		}
	}

	public boolean isUserInRole(WebComponent fromEndpoint, String rolename)
	{
		// The component's model name serves as the servlet name in the role-reference permission.
		final String name = ((ModelElement) fromEndpoint).getName();

		WebRoleRefPermission permission = new WebRoleRefPermission(name, rolename);

		try
		{
			security.checkPermission(permission);
			return true;
		}
		catch (AccessControlException accessException)
		{
			return false;
		}
	}

	/**
	 * No selectors are offered; getService returns this instance for every request.
	 */
	public Iterator getCurrentServiceSelectors(BeanContextServices services, Class serviceType)
	{
		ArrayList arrayList = new ArrayList();
		return arrayList.iterator();
	}

	public Object getService(BeanContextServices services, Object requestor, Class serviceType, Object serviceSelector)
	{
		return this;
	}

	public void releaseService(BeanContextServices services, Object requestor, Object service)
	{
	}
	
	public static void setPolicyContext(String contextId)
	{
		policyContext.set(contextId);
	}
	
	public static String getPolicyContext()
	{
		return (String) policyContext.get();
	}

}
