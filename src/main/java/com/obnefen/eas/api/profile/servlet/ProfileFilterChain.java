/*
 * Wraps a servlet FilterChain so that each call to equals, toString, hashCode and doFilter is
 * bracketed by enter and exit on a ProfileOperation from the "Servlet" category, then forwarded to
 * the wrapped chain. Callers get wrappers through wrap, which hands back the chain itself when
 * profiling is off or when it is already wrapped, and remove them with unwrap. The operation
 * handles are built once during static initialization. Each is looked up by the FilterChain
 * interface, the method name and the parameter types, which the lazy Class helpers at the bottom
 * resolve.
 */
package com.obnefen.eas.api.profile.servlet;

import com.obnefen.eas.api.profile.ProfileCategory;
import com.obnefen.eas.api.profile.ProfileOperation;
import com.obnefen.eas.api.profile.Profiler;

import java.io.IOException;

import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;

public class ProfileFilterChain implements FilterChain
{
	/**
	 * Chain that every call is forwarded to. It is never null, because the constructor is private
	 * and its only caller, wrap, returns early on null.
	 */
	private final FilterChain ref;

	private ProfileFilterChain(FilterChain ref)
	{
		this.ref = ref;
	}

	/**
	 * This must stay declared above the operation fields. Static initializers run in textual
	 * order, so moving it below them would leave it null when they call getOperation.
	 */
	private static final ProfileCategory category = Profiler.getCategory("Servlet");

	private static final ProfileOperation
	equalsOp = category.getOperation(filterChainClass(), "equals", new Class[]{objectClass()}),
			toStringOp = category.getOperation(filterChainClass(), "toString", new Class[]{}),
			hashCodeOp = category.getOperation(filterChainClass(), "hashCode", new Class[]{}),
			doFilterOp = category.getOperation(filterChainClass(), "doFilter", new Class[]{servletRequestClass(),
					servletResponseClass()});

	@Override
	public boolean equals(Object that)
	{
		try
		{
			ProfileFilterChain.equalsOp.enter();

			// Unwrapping the argument means two wrappers around the same chain X compare as
			// X.equals(X), not as X against a wrapper.
			if (that instanceof ProfileFilterChain)
			{
				that = ((ProfileFilterChain) that).ref;
			}

			return this.ref.equals(that);
		}
		finally
		{
			ProfileFilterChain.equalsOp.exit();
		}
	}

	public static FilterChain unwrap(FilterChain ref)
	{
		// Null comes back as null. A wrapper is unwrapped whether or not profiling is on.
		if (ref == null)
		{
			return ref;
		}

		if (ref instanceof ProfileFilterChain)
		{
			ref = ((ProfileFilterChain) ref).ref;
		}

		return ref;
	}

	public static FilterChain wrap(FilterChain ref)
	{
		if (ref == null || !Profiler.isEnabled())
		{
			return ref;
		}

		// Refusing to wrap a wrapper keeps nesting to one level, and one level is all that unwrap
		// removes.
		if (ref instanceof ProfileFilterChain)
		{
			return ref;
		}

		try
		{
			return new ProfileFilterChain(ref);
		}
		catch (Exception ex)
		{
			throw new ExceptionInInitializerError(ex);
		}
	}

	public String toString()
	{
		try
		{
			ProfileFilterChain.toStringOp.enter();

			return this.ref.toString();
		}
		finally
		{
			ProfileFilterChain.toStringOp.exit();
		}
	}

	public int hashCode()
	{
		try
		{
			ProfileFilterChain.hashCodeOp.enter();

			return this.ref.hashCode();
		}
		finally
		{
			ProfileFilterChain.hashCodeOp.exit();
		}
	}

	public void doFilter(ServletRequest arg0, ServletResponse arg1) throws IOException, ServletException
	{
		try
		{
			ProfileFilterChain.doFilterOp.enter();

			// The request and response pass through ProfileServletRequest.unwrap and
			// ProfileServletResponse.unwrap before the next chain element gets them. Because exit
			// sits in the finally block, it runs even when the chain throws IOException or
			// ServletException.
			this.ref.doFilter(ProfileServletRequest.unwrap(arg0), ProfileServletResponse.unwrap(arg1));
		}
		finally
		{
			ProfileFilterChain.doFilterOp.exit();
		}
	}

	/**
	 * Cache for filterChainClass(). It has no initializer, so nothing resets the value that was
	 * cached while the operation fields above were being built. The same holds for the other Class
	 * caches below.
	 */
	static Class filterChainClass;

	static Class filterChainClass()
	{
		if (ProfileFilterChain.filterChainClass == null)
		{
			try
			{
				ProfileFilterChain.filterChainClass = Class.forName("javax.servlet.FilterChain");
			}
			catch (ClassNotFoundException ex)
			{
				throw new NoClassDefFoundError(ex.getMessage());
			}
		}

		return ProfileFilterChain.filterChainClass;
	}

	static Class objectClass;

	static Class objectClass()
	{
		if (ProfileFilterChain.objectClass == null)
		{
			try
			{
				ProfileFilterChain.objectClass = Class.forName("java.lang.Object");
			}
			catch (ClassNotFoundException ex)
			{
				throw new NoClassDefFoundError(ex.getMessage());
			}
		}

		return ProfileFilterChain.objectClass;
	}

	static Class servletRequestClass;

	static Class servletRequestClass()
	{
		if (ProfileFilterChain.servletRequestClass == null)
		{
			try
			{
				ProfileFilterChain.servletRequestClass = Class.forName("javax.servlet.ServletRequest");
			}
			catch (ClassNotFoundException ex)
			{
				throw new NoClassDefFoundError(ex.getMessage());
			}
		}

		return ProfileFilterChain.servletRequestClass;
	}

	static Class servletResponseClass;

	static Class servletResponseClass()
	{
		if (ProfileFilterChain.servletResponseClass == null)
		{
			try
			{
				ProfileFilterChain.servletResponseClass = Class.forName("javax.servlet.ServletResponse");
			}
			catch (ClassNotFoundException ex)
			{
				throw new NoClassDefFoundError(ex.getMessage());
			}
		}

		return ProfileFilterChain.servletResponseClass;
	}
}
