/*
 * Wraps a ServletResponse so that each call on it is timed as a named operation in the "Servlet"
 * profile category. Each method enters its operation, delegates to the wrapped response, and exits
 * the operation in a finally block, so the exit runs even when the delegate throws. wrap builds a
 * wrapper only when profiling is enabled, passes HTTP responses to ProfileHttpServletResponse, and
 * returns an existing wrapper unchanged; unwrap reverses this. Writers and output streams obtained
 * through the wrapper are wrapped in turn, so their use is profiled as well.
 */
package com.obnefen.eas.api.profile.servlet;

import com.obnefen.eas.api.profile.ProfileCategory;
import com.obnefen.eas.api.profile.ProfileOperation;
import com.obnefen.eas.api.profile.Profiler;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.Locale;

import javax.servlet.ServletOutputStream;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletResponse;

public class ProfileServletResponse implements ServletResponse
{
	/**
	 * Every call is delegated to this response. It is set once in the constructor and is never
	 * null when the wrapper is built through wrap, because wrap returns a null response unchanged.
	 */
	private final ServletResponse ref;
	
	/**
	 * Private, so instances are built only through wrap, which keeps a response from being wrapped
	 * twice.
	 */
	private ProfileServletResponse(ServletResponse response)
	{
		this.ref = response;
	}
	
	/**
	 * Static fields are initialized in textual order, so this category must stay above the
	 * operation fields that use it, or their initializers would see null.
	 */
	private static final ProfileCategory cat = Profiler.getCategory("Servlet");
	
	/**
	 * Each operation is keyed by the ServletResponse interface, the method name and its parameter
	 * types, matching the interface signature; for example, setContentLength is keyed with
	 * int.class.
	 */
	private static final ProfileOperation equalsOp = cat.getOperation(servletResponseClass(), "equals", new Class[] { objectClass() });
	private static final ProfileOperation getWriterOp = cat.getOperation(servletResponseClass(), "getWriter", new Class[] { });
	private static final ProfileOperation getCharacterEncodingOp = cat.getOperation(servletResponseClass(), "getCharacterEncoding", new Class[] { });
	private static final ProfileOperation toStringOp = cat.getOperation(servletResponseClass(), "toString", new Class[] { });
	private static final ProfileOperation setContentTypeOp = cat.getOperation(servletResponseClass(), "setContentType", new Class[] { stringClass() });
	private static final ProfileOperation setCharacterEncodingOp = cat.getOperation(servletResponseClass(), "setCharacterEncoding", new Class[] { stringClass() });
	private static final ProfileOperation getContentTypeOp = cat.getOperation(servletResponseClass(), "getContentType", new Class[] { });
	private static final ProfileOperation flushBufferOp = cat.getOperation(servletResponseClass(), "flushBuffer", new Class[] { });
	private static final ProfileOperation hashCodeOp = cat.getOperation(servletResponseClass(), "hashCode", new Class[] { });
	private static final ProfileOperation resetBufferOp = cat.getOperation(servletResponseClass(), "resetBuffer", new Class[] { });
	private static final ProfileOperation getOutputStreamOp = cat.getOperation(servletResponseClass(), "getOutputStream", new Class[] { });
	private static final ProfileOperation setContentLengthOp = cat.getOperation(servletResponseClass(), "setContentLength", new Class[] { int.class });
	private static final ProfileOperation setBufferSizeOp = cat.getOperation(servletResponseClass(), "setBufferSize", new Class[] { int.class });
	private static final ProfileOperation setLocaleOp = cat.getOperation(servletResponseClass(), "setLocale", new Class[] { localeClass() });
	private static final ProfileOperation resetOp = cat.getOperation(servletResponseClass(), "reset", new Class[] { });
	private static final ProfileOperation getBufferSizeOp = cat.getOperation(servletResponseClass(), "getBufferSize", new Class[] { });
	private static final ProfileOperation isCommittedOp = cat.getOperation(servletResponseClass(), "isCommitted", new Class[] { });
	private static final ProfileOperation getLocaleOp = cat.getOperation(servletResponseClass(), "getLocale", new Class[] { });
	
	/**
	 * Equality is decided by the wrapped responses, so two wrappers around the same response are
	 * equal, and a wrapper compared with its bare response returns ref.equals(bare). The reverse
	 * comparison depends on the bare response's own equals.
	 */
	public boolean equals(Object obj)
	{
		try
		{
			equalsOp.enter();
			if (obj instanceof ProfileServletResponse)
			{
				return ref.equals(((ProfileServletResponse)obj).ref);
			}
			return ref.equals(obj);
		}
		finally
		{
			equalsOp.exit();
		}
	}

	public static ServletResponse unwrap(ServletResponse response)
	{
		// A wrapper made while profiling was on is stripped even after profiling is turned off.
		if (response == null) return response;

		// HTTP responses are always passed to the HTTP wrapper class, whether or not they are
		// wrapped, and any other response that is not a wrapper is returned as is.
		if (response instanceof HttpServletResponse) return ProfileHttpServletResponse.unwrap((HttpServletResponse) response);
		if (response instanceof ProfileServletResponse) return ((ProfileServletResponse) response).ref;		
		return response;
	}
	
	public static ServletResponse wrap(ServletResponse response)
	{
		// With profiling disabled, the caller gets back the original object, so no overhead is
		// added.
		if (response == null || !Profiler.isEnabled()) return response;

		// Returning an existing wrapper means repeated calls to wrap add only one layer.
		if (response instanceof ProfileServletResponse) return response;
		// HTTP responses get the HTTP wrapper so callers can still cast the result to
		// HttpServletResponse.
		if (response instanceof HttpServletResponse) return ProfileHttpServletResponse.wrap((HttpServletResponse) response);

		try
		{
			return new ProfileServletResponse(response);
		}
		catch (Exception e)
		{
			// Any exception raised while building the wrapper becomes an unchecked error, so wrap
			// declares no checked exceptions.
			throw new ExceptionInInitializerError(e);
		}
	}
	
	// servlet response wrappers

	public PrintWriter getWriter() throws IOException
	{
		try
		{
			getWriterOp.enter();
			// The writer is wrapped after ref.getWriter returns, so writes through it are
			// profiled. Time spent obtaining it counts toward getWriterOp, and the operation is
			// exited even if getWriter throws.
			return ProfilePrintWriter.wrap(ref.getWriter());
		}
		finally
		{
			getWriterOp.exit();
		}
	}

	public String getCharacterEncoding()
	{
		try
		{
			getCharacterEncodingOp.enter();
			return ref.getCharacterEncoding();
		}
		finally
		{
			getCharacterEncodingOp.exit();
		}
	}

	public String toString()
	{
		try
		{
			toStringOp.enter();
			// Delegating here means log output shows the underlying response rather than the
			// wrapper.
			return ref.toString();
		}
		finally
		{
			toStringOp.exit();
		}
	}

	public void setContentType(String type)
	{
		try
		{
			setContentTypeOp.enter();
			ref.setContentType(type);
		}
		finally
		{
			setContentTypeOp.exit();
		}
	}

	public void setCharacterEncoding(String charset)
	{
		try
		{
			setCharacterEncodingOp.enter();
			ref.setCharacterEncoding(charset);
		}
		finally
		{
			setCharacterEncodingOp.exit();
		}
	}

	public String getContentType()
	{
		try
		{
			getContentTypeOp.enter();
			return ref.getContentType();
		}
		finally
		{
			getContentTypeOp.exit();
		}
	}

	public void flushBuffer() throws IOException
	{
		try
		{
			flushBufferOp.enter();
			ref.flushBuffer();
		}
		finally
		{
			flushBufferOp.exit();
		}
	}

	public int hashCode()
	{
		try
		{
			hashCodeOp.enter();
			// Uses the wrapped response's hash so that it stays consistent with equals, which
			// compares by ref.
			return ref.hashCode();
		}
		finally
		{
			hashCodeOp.exit();
		}
	}

	public void resetBuffer()
	{
		try
		{
			resetBufferOp.enter();
			ref.resetBuffer();
		}
		finally
		{
			resetBufferOp.exit();
		}
	}

	public ServletOutputStream getOutputStream() throws IOException
	{
		try
		{
			getOutputStreamOp.enter();
			// The stream is wrapped for the same reason as the writer in getWriter.
			return ProfileServletOutputStream.wrap(ref.getOutputStream());
		}
		finally
		{
			getOutputStreamOp.exit();
		}
	}

	public void setContentLength(int len)
	{
		try
		{
			setContentLengthOp.enter();
			ref.setContentLength(len);
		}
		finally
		{
			setContentLengthOp.exit();
		}
	}

	public void setBufferSize(int size)
	{
		try
		{
			setBufferSizeOp.enter();
			ref.setBufferSize(size);
		}
		finally
		{
			setBufferSizeOp.exit();
		}
	}

	public void setLocale(Locale loc)
	{
		try
		{
			setLocaleOp.enter();
			ref.setLocale(loc);
		}
		finally
		{
			setLocaleOp.exit();
		}
	}

	public void reset()
	{
		try
		{
			resetOp.enter();
			ref.reset();
		}
		finally
		{
			resetOp.exit();
		}
	}

	public int getBufferSize()
	{
		try
		{
			getBufferSizeOp.enter();
			return ref.getBufferSize();
		}
		finally
		{
			getBufferSizeOp.exit();
		}
	}

	public boolean isCommitted()
	{
		try
		{
			isCommittedOp.enter();
			return ref.isCommitted();
		}
		finally
		{
			isCommittedOp.exit();
		}
	}

	public Locale getLocale()
	{
		try
		{
			getLocaleOp.enter();
			return ref.getLocale();
		}
		finally
		{
			getLocaleOp.exit();
		}
	}

	
	// Cached class lookups, resolved by name on first use
	
	static Class servletResponseClass;
	/**
	 * Called from the static initializers above. The field it fills has no initializer, so the
	 * value set during those earlier initializers is not reset when class initialization reaches
	 * its declaration. A missing class is rethrown as NoClassDefFoundError.
	 */
	private static Class servletResponseClass()
	{
		if (servletResponseClass == null)
		{
			try
			{
	            servletResponseClass = Class.forName("javax.servlet.ServletResponse");
            }
			catch (ClassNotFoundException e)
            {
				throw new NoClassDefFoundError(e.getMessage());
            }
		}
		return servletResponseClass;
	}
	
	static Class objectClass;
	/**
	 * Supplies the parameter type for the equals operation; it follows the same lazy pattern.
	 */
	private static Class objectClass()
	{
		if (objectClass == null)
		{
			try
			{
	            objectClass = Class.forName("java.lang.Object");
            }
			catch (ClassNotFoundException e)
            {
				throw new NoClassDefFoundError(e.getMessage());
            }
		}
		return objectClass;
	}
	
	static Class stringClass;
	/**
	 * Supplies the parameter type for setContentType and setCharacterEncoding.
	 */
	private static Class stringClass()
	{
		if (stringClass == null)
		{
			try
			{
	            stringClass = Class.forName("java.lang.String");
            }
			catch (ClassNotFoundException e)
            {
				throw new NoClassDefFoundError(e.getMessage());
            }
		}
		return stringClass;
	}
	
	static Class localeClass;
	/**
	 * Supplies the parameter type for setLocale.
	 */
	private static Class localeClass()
	{
		if (localeClass == null)
		{
			try
			{
	            localeClass = Class.forName("java.util.Locale");
            }
			catch (ClassNotFoundException e)
            {
				throw new NoClassDefFoundError(e.getMessage());
            }
		}
		return localeClass;
	}
	
	
}
