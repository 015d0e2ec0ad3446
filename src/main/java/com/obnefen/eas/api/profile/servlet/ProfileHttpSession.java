/*
 * Wraps an HttpSession so that each of its interface methods, plus equals, toString and hashCode,
 * is bracketed by enter and exit on a ProfileOperation from the "Servlet" category before it is
 * forwarded to the wrapped session. wrap creates the wrapper only when profiling is enabled and
 * the session is not already wrapped, and unwrap strips it again. Two results are wrapped before
 * they are returned: getSessionContext goes through ProfileHttpSessionContext.wrap and
 * getServletContext through ProfileServletContext.wrap. All other results, including attribute
 * values and name enumerations, come back as the delegate gives them. Operation handles are
 * resolved once at class initialization, using lazily cached Class objects for the parameter
 * types.
 */
package com.obnefen.eas.api.profile.servlet;

import com.obnefen.eas.api.profile.ProfileCategory;
import com.obnefen.eas.api.profile.ProfileOperation;
import com.obnefen.eas.api.profile.Profiler;

import java.util.Enumeration;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpSession;
import javax.servlet.http.HttpSessionContext;

public class ProfileHttpSession implements HttpSession
{
	/**
	 * Session that every call is forwarded to. It is never null, because the private constructor
	 * is reached only from wrap, which returns early on null.
	 */
	private final HttpSession ref;

	private ProfileHttpSession(HttpSession ref)
	{
		this.ref = ref;
	}

	/**
	 * This must precede the operation fields. Static initializers run top to bottom, so placing it
	 * after them would make every getOperation call below hit a null category.
	 */
	private static final ProfileCategory category = Profiler.getCategory("Servlet");

	/**
	 * There is one operation per forwarded method. Each is keyed by the HttpSession interface, the
	 * method name and the parameter types in order. For example, setAttribute is keyed by (String,
	 * Object), and setMaxInactiveInterval uses Integer.TYPE because its parameter is the primitive
	 * int.
	 */
	private static final ProfileOperation
	equalsOp = category.getOperation(httpSessionClass(), "equals", new Class[]{objectClass()}),
			invalidateOp = category.getOperation(httpSessionClass(), "invalidate", new Class[]{}),
			getSessionContextOp = category.getOperation(httpSessionClass(), "getSessionContext",
					new Class[]{}),
			toStringOp = category.getOperation(httpSessionClass(), "toString", new Class[]{}),
			setMaxInactiveIntervalOp = category.getOperation(httpSessionClass(), "setMaxInactiveInterval",
					new Class[]{Integer.TYPE}),
			getIdOp = category.getOperation(httpSessionClass(), "getId", new Class[]{}),
			getAttributeNamesOp = category.getOperation(httpSessionClass(), "getAttributeNames", new Class[]{}),
			getCreationTimeOp = category.getOperation(httpSessionClass(), "getCreationTime", new Class[]{}),
			removeAttributeOp = category.getOperation(httpSessionClass(), "removeAttribute",
					new Class[]{stringClass()}),
			getServletContextOp = category.getOperation(httpSessionClass(), "getServletContext", new Class[]{}),
			hashCodeOp = category.getOperation(httpSessionClass(), "hashCode", new Class[]{}),
			setAttributeOp = category.getOperation(httpSessionClass(), "setAttribute", new Class[]{stringClass(),
					objectClass()}),
			getValueOp = category.getOperation(httpSessionClass(), "getValue", new Class[]{stringClass()}),
			removeValueOp = category.getOperation(httpSessionClass(), "removeValue", new Class[]{stringClass()}),
			getLastAccessedTimeOp = category.getOperation(httpSessionClass(), "getLastAccessedTime",
					new Class[]{}),
			getMaxInactiveIntervalOp = category.getOperation(httpSessionClass(), "getMaxInactiveInterval",
					new Class[]{}),
			getAttributeOp = category.getOperation(httpSessionClass(), "getAttribute", new Class[]{stringClass()}),
			isNewOp = category.getOperation(httpSessionClass(), "isNew", new Class[]{}),
			putValueOp = category.getOperation(httpSessionClass(), "putValue", new Class[]{stringClass(),
					objectClass()}),
			getValueNamesOp = category.getOperation(httpSessionClass(), "getValueNames", new Class[]{});

	public boolean equals(Object that)
	{
		try
		{
			ProfileHttpSession.equalsOp.enter();

			// Stripping a wrapper from the argument makes two wrappers around session S compare as
			// S.equals(S).
			if (that instanceof ProfileHttpSession)
			{
				that = ((ProfileHttpSession) that).ref;
			}

			return this.ref.equals(that);
		}
		finally
		{
			ProfileHttpSession.equalsOp.exit();
		}
	}

	public static HttpSession unwrap(HttpSession ref)
	{
		// Null passes through. A wrapper is unwrapped whether or not profiling is on.
		if (ref == null)
		{
			return ref;
		}

		if (ref instanceof ProfileHttpSession)
		{
			ref = ((ProfileHttpSession) ref).ref;
		}

		return ref;
	}

	public static HttpSession wrap(HttpSession ref)
	{
		if (ref == null || !Profiler.isEnabled())
		{
			return ref;
		}

		// Returning an existing wrapper unchanged prevents double wrapping, so the single-level
		// unwrap above always reaches the raw session.
		if (ref instanceof ProfileHttpSession)
		{
			return ref;
		}

		try
		{
			return new ProfileHttpSession(ref);
		}
		catch (Exception ex)
		{
			throw new ExceptionInInitializerError(ex);
		}
	}

	public void invalidate()
	{
		try
		{
			ProfileHttpSession.invalidateOp.enter();

			// Under the servlet API, invalidating an already invalidated session throws
			// IllegalStateException. The finally block still calls exit in that case, so enter and
			// exit stay paired.
			this.ref.invalidate();
		}
		finally
		{
			ProfileHttpSession.invalidateOp.exit();
		}
	}

	public HttpSessionContext getSessionContext()
	{
		try
		{
			ProfileHttpSession.getSessionContextOp.enter();

			// The context is handed through ProfileHttpSessionContext.wrap before it is returned,
			// so the caller receives whatever that method yields rather than the session's own
			// object.
			return ProfileHttpSessionContext.wrap(this.ref.getSessionContext());
		}
		finally
		{
			ProfileHttpSession.getSessionContextOp.exit();
		}
	}

	public String toString()
	{
		try
		{
			ProfileHttpSession.toStringOp.enter();

			return this.ref.toString();
		}
		finally
		{
			ProfileHttpSession.toStringOp.exit();
		}
	}

	public void setMaxInactiveInterval(int arg0)
	{
		try
		{
			ProfileHttpSession.setMaxInactiveIntervalOp.enter();

			this.ref.setMaxInactiveInterval(arg0);
		}
		finally
		{
			ProfileHttpSession.setMaxInactiveIntervalOp.exit();
		}
	}

	public String getId()
	{
		try
		{
			ProfileHttpSession.getIdOp.enter();

			return this.ref.getId();
		}
		finally
		{
			ProfileHttpSession.getIdOp.exit();
		}
	}

	public Enumeration getAttributeNames()
	{
		try
		{
			ProfileHttpSession.getAttributeNamesOp.enter();

			// The enumeration is returned exactly as the delegate gives it. Only this call is
			// timed between enter and exit; iterating over the names later is not.
			return this.ref.getAttributeNames();
		}
		finally
		{
			ProfileHttpSession.getAttributeNamesOp.exit();
		}
	}

	public long getCreationTime()
	{
		try
		{
			ProfileHttpSession.getCreationTimeOp.enter();

			return this.ref.getCreationTime();
		}
		finally
		{
			ProfileHttpSession.getCreationTimeOp.exit();
		}
	}

	public void removeAttribute(String arg0)
	{
		try
		{
			ProfileHttpSession.removeAttributeOp.enter();

			this.ref.removeAttribute(arg0);
		}
		finally
		{
			ProfileHttpSession.removeAttributeOp.exit();
		}
	}

	public ServletContext getServletContext()
	{
		try
		{
			ProfileHttpSession.getServletContextOp.enter();

			// The context is passed to ProfileServletContext.wrap, so a profiled session hands out
			// whatever that wrapper method returns.
			return ProfileServletContext.wrap(this.ref.getServletContext());
		}
		finally
		{
			ProfileHttpSession.getServletContextOp.exit();
		}
	}

	public int hashCode()
	{
		try
		{
			ProfileHttpSession.hashCodeOp.enter();

			return this.ref.hashCode();
		}
		finally
		{
			ProfileHttpSession.hashCodeOp.exit();
		}
	}

	public void setAttribute(String arg0, Object arg1)
	{
		try
		{
			ProfileHttpSession.setAttributeOp.enter();

			// The name and value reach the delegate unchanged. A value that is itself a profiling
			// wrapper is stored as that wrapper, and getAttribute later returns it as is.
			this.ref.setAttribute(arg0, arg1);
		}
		finally
		{
			ProfileHttpSession.setAttributeOp.exit();
		}
	}

	public Object getValue(String arg0)
	{
		try
		{
			ProfileHttpSession.getValueOp.enter();

			return this.ref.getValue(arg0);
		}
		finally
		{
			ProfileHttpSession.getValueOp.exit();
		}
	}

	public void removeValue(String arg0)
	{
		try
		{
			ProfileHttpSession.removeValueOp.enter();

			this.ref.removeValue(arg0);
		}
		finally
		{
			ProfileHttpSession.removeValueOp.exit();
		}
	}

	public long getLastAccessedTime()
	{
		try
		{
			ProfileHttpSession.getLastAccessedTimeOp.enter();

			return this.ref.getLastAccessedTime();
		}
		finally
		{
			ProfileHttpSession.getLastAccessedTimeOp.exit();
		}
	}

	public int getMaxInactiveInterval()
	{
		try
		{
			ProfileHttpSession.getMaxInactiveIntervalOp.enter();

			return this.ref.getMaxInactiveInterval();
		}
		finally
		{
			ProfileHttpSession.getMaxInactiveIntervalOp.exit();
		}
	}

	public Object getAttribute(String arg0)
	{
		try
		{
			ProfileHttpSession.getAttributeOp.enter();

			// The stored object is returned unchanged. If nothing is bound to arg0, the caller
			// gets whatever the delegate returns.
			return this.ref.getAttribute(arg0);
		}
		finally
		{
			ProfileHttpSession.getAttributeOp.exit();
		}
	}

	public boolean isNew()
	{
		try
		{
			ProfileHttpSession.isNewOp.enter();

			return this.ref.isNew();
		}
		finally
		{
			ProfileHttpSession.isNewOp.exit();
		}
	}

	public void putValue(String arg0, Object arg1)
	{
		try
		{
			ProfileHttpSession.putValueOp.enter();

			this.ref.putValue(arg0, arg1);
		}
		finally
		{
			ProfileHttpSession.putValueOp.exit();
		}
	}

	public String[] getValueNames()
	{
		try
		{
			ProfileHttpSession.getValueNamesOp.enter();

			// The array comes straight from the delegate and is not copied here.
			return this.ref.getValueNames();
		}
		finally
		{
			ProfileHttpSession.getValueNamesOp.exit();
		}
	}

	/**
	 * Cache for httpSessionClass(). Class.forName runs only while this is null; once the operation
	 * fields are built during static initialization, later calls return the cached value.
	 */
	static Class httpSessionClass;

	static Class httpSessionClass()
	{
		if (ProfileHttpSession.httpSessionClass == null)
		{
			try
			{
				ProfileHttpSession.httpSessionClass = Class.forName("javax.servlet.http.HttpSession");
			}
			catch (ClassNotFoundException ex)
			{
				throw new NoClassDefFoundError(ex.getMessage());
			}
		}

		return ProfileHttpSession.httpSessionClass;
	}

	static Class objectClass;

	static Class objectClass()
	{
		if (ProfileHttpSession.objectClass == null)
		{
			try
			{
				ProfileHttpSession.objectClass = Class.forName("java.lang.Object");
			}
			catch (ClassNotFoundException ex)
			{
				throw new NoClassDefFoundError(ex.getMessage());
			}
		}

		return ProfileHttpSession.objectClass;
	}

	static Class unusedClass;

	static Class stringClass;

	/**
	 * Supplies the String parameter type used for the operations keyed by attribute or value
	 * names, such as getAttribute, removeValue and putValue.
	 */
	static Class stringClass()
	{
		if (ProfileHttpSession.stringClass == null)
		{
			try
			{
				ProfileHttpSession.stringClass = Class.forName("java.lang.String");
			}
			catch (ClassNotFoundException ex)
			{
				throw new NoClassDefFoundError(ex.getMessage());
			}
		}

		return ProfileHttpSession.stringClass;
	}
}
