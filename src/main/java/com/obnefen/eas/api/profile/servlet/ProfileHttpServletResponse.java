/*
 * Wraps an HttpServletResponse so that each call made on the response is recorded as an operation
 * in the profiler's "Servlet" category and then passed to the wrapped response. The static wrap
 * method decides whether to wrap at all, and unwrap hands back the inner response. Each instance
 * method calls enter on its own operation, delegates to the inner response, and calls exit in a
 * finally block. Streams and writers obtained from the response are wrapped in turn, so output
 * produced through them can be profiled as well.
 */
package com.obnefen.eas.api.profile.servlet;

import com.obnefen.eas.api.profile.ProfileCategory;
import com.obnefen.eas.api.profile.ProfileOperation;
import com.obnefen.eas.api.profile.Profiler;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.Locale;

import javax.servlet.ServletOutputStream;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletResponse;

public class ProfileHttpServletResponse implements javax.servlet.http.HttpServletResponse
{
	/**
	 * The inner response that every call is passed to; it is set once, in the constructor.
	 */
	private final HttpServletResponse ref;
	
	/**
	 * Private, so wrap is the only way to get an instance; wrap checks ref for null first, so the
	 * inner response is never null.
	 */
	private ProfileHttpServletResponse(final HttpServletResponse ref)
	{
		this.ref = ref;
	}	

	/**
	 * Shared by all instances. It must stay declared above the operation fields: static fields are
	 * initialised in textual order, and those fields call category.getOperation when the class
	 * loads.
	 */
	private static final ProfileCategory category = Profiler.getCategory("Servlet");
	
	/**
	 * Class constants that are reused as parameter types when the operations below are looked up.
	 */
	private static final Class servletResponseClass = HttpServletResponse.class;
	private static final Class objectClass = Object.class;
	private static final Class cookieClass = Cookie.class;
	private static final Class stringClass = String.class;
	private static final Class localeClass = Locale.class;
	
	/**
	 * Each operation is looked up once, by interface class, method name and parameter types, so
	 * overloads such as sendError(int) and sendError(int, String) are recorded as separate
	 * operations.
	 */
	private static final ProfileOperation equalsOp = category.getOperation(servletResponseClass, "equals", new Class[] {objectClass});
	private static final ProfileOperation getOutputStreamOp = category.getOperation(servletResponseClass, "getOutputStream", new Class[] {});
	private static final ProfileOperation resetOp = category.getOperation(servletResponseClass, "reset", new Class[] {});
	private static final ProfileOperation addCookieOp = category.getOperation(servletResponseClass, "addCookie", new Class[] {cookieClass});
	private static final ProfileOperation getBufferSizeOp = category.getOperation(servletResponseClass, "getBufferSize", new Class[] {});
	private static final ProfileOperation setDateHeaderOp = category.getOperation(servletResponseClass, "setDateHeader", new Class[] {stringClass, long.class});
	private static final ProfileOperation sendErrorWithMessageOp = category.getOperation(servletResponseClass, "sendError", new Class[] {int.class, stringClass});
	private static final ProfileOperation sendErrorOp = category.getOperation(servletResponseClass, "sendError", new Class[] {int.class});
	private static final ProfileOperation setLocaleOp = category.getOperation(servletResponseClass, "setLocale", new Class[] {localeClass});
	private static final ProfileOperation getLocaleOp = category.getOperation(servletResponseClass, "getLocale", new Class[] {});
	private static final ProfileOperation hashCodeOp = category.getOperation(servletResponseClass, "hashCode", new Class[] {});
	private static final ProfileOperation resetBufferOp = category.getOperation(servletResponseClass, "resetBuffer", new Class[] {});
	private static final ProfileOperation containsHeaderOp = category.getOperation(servletResponseClass, "containsHeader", new Class[] {stringClass});
	private static final ProfileOperation setBufferSizeOp = category.getOperation(servletResponseClass, "setBufferSize", new Class[] {int.class});
	private static final ProfileOperation addHeaderOp = category.getOperation(servletResponseClass, "addHeader", new Class[] {stringClass, stringClass});
	private static final ProfileOperation sendRedirectOp = category.getOperation(servletResponseClass, "sendRedirect", new Class[] {stringClass});
	private static final ProfileOperation setCharacterEncodingOp = category.getOperation(servletResponseClass, "setCharacterEncoding", new Class[] {stringClass});
	private static final ProfileOperation encodeRedirectURLOp = category.getOperation(servletResponseClass, "encodeRedirectURL", new Class[] {stringClass});
	private static final ProfileOperation addIntHeaderOp = category.getOperation(servletResponseClass, "addIntHeader", new Class[] {stringClass, int.class});
	private static final ProfileOperation toStringOp = category.getOperation(servletResponseClass, "toString", new Class[] {});
	private static final ProfileOperation encodeURLOp = category.getOperation(servletResponseClass, "encodeURL", new Class[] {stringClass});
	private static final ProfileOperation setContentTypeOp = category.getOperation(servletResponseClass, "setContentType", new Class[] {stringClass});
	private static final ProfileOperation setIntHeaderOp = category.getOperation(servletResponseClass, "setIntHeader", new Class[] {stringClass, int.class});
	private static final ProfileOperation setHeaderOp = category.getOperation(servletResponseClass, "setHeader", new Class[] {stringClass, stringClass});
	private static final ProfileOperation getWriterOp = category.getOperation(servletResponseClass, "getWriter", new Class[] {});
	/**
	 * Differs from encodeRedirectURLOp only in the case of the method name, so the two spellings
	 * are recorded separately; encodeUrlOp and encodeURLOp are paired the same way.
	 */
	private static final ProfileOperation encodeRedirectUrlOp = category.getOperation(servletResponseClass, "encodeRedirectUrl", new Class[] {stringClass});
	private static final ProfileOperation getCharacterEncodingOp = category.getOperation(servletResponseClass, "getCharacterEncoding", new Class[] {});
	private static final ProfileOperation flushBufferOp = category.getOperation(servletResponseClass, "flushBuffer", new Class[] {});
	private static final ProfileOperation encodeUrlOp = category.getOperation(servletResponseClass, "encodeUrl", new Class[] {stringClass});
	private static final ProfileOperation isCommittedOp = category.getOperation(servletResponseClass, "isCommitted", new Class[] {});
	private static final ProfileOperation addDateHeaderOp = category.getOperation(servletResponseClass, "addDateHeader", new Class[] {stringClass, long.class});
	private static final ProfileOperation setContentLengthOp = category.getOperation(servletResponseClass, "setContentLength", new Class[] {int.class});
	private static final ProfileOperation getContentTypeOp = category.getOperation(servletResponseClass, "getContentType", new Class[] {});
	private static final ProfileOperation setStatusWithMessageOp = category.getOperation(servletResponseClass, "setStatus", new Class[] {int.class, stringClass});
	private static final ProfileOperation setStatusOp = category.getOperation(servletResponseClass, "setStatus", new Class[] {int.class});
	
	public boolean equals(final Object obj)
	{
		try
		{
			// enter is called inside the try, so exit in the finally runs whether the delegate
			// returns normally or throws, and the enter and exit calls stay paired.
			equalsOp.enter();
			// Strips one level of wrapping from the argument before comparing, so wrapping two
			// responses leaves their equality as it was; for example, wrap(a).equals(wrap(b))
			// returns a.equals(b).
			return obj instanceof ProfileHttpServletResponse ? ref.equals(((ProfileHttpServletResponse)obj).ref) : ref.equals(obj);
		}
		finally
		{
			equalsOp.exit();
		}
	}
	/**
	 * Returns the inner response when the argument is a wrapper, whether or not the profiler is
	 * enabled; anything else, null included, is returned as it is.
	 */
	public static HttpServletResponse unwrap(final HttpServletResponse ref)
	{
		return ref instanceof ProfileHttpServletResponse ? ((ProfileHttpServletResponse)ref).ref : ref;
	}
	
	/**
	 * Returns the argument unchanged when it is null or when the profiler is disabled, so with
	 * profiling off, callers get the plain response and no enter or exit calls are made.
	 */
	public static HttpServletResponse wrap(final HttpServletResponse ref)
	{
		if (ref != null && Profiler.isEnabled())
		{
			// An already wrapped response is returned as it is, which keeps a call from being
			// recorded twice through nested wrappers.
			if (ref instanceof ProfileHttpServletResponse)
			{
				return ref;
			}
			else
			{
				try
				{
					return new ProfileHttpServletResponse(ref);
				}
				catch (Exception ex)
				{
					// Any exception thrown while constructing the wrapper reaches the caller as an
					// ExceptionInInitializerError that carries the original exception as its
					// cause.
					throw new ExceptionInInitializerError(ex);
				}
			}
		}
		else
		{
			return ref;
		}
	}
	
	public ServletOutputStream getOutputStream() throws IOException
	{
		try
		{
			getOutputStreamOp.enter();
			// The inner stream is passed to ProfileServletOutputStream.wrap before it is returned.
			// getOutputStreamOp only covers obtaining the stream, because exit runs as soon as
			// this method returns, before anything is written.
			return ProfileServletOutputStream.wrap(ref.getOutputStream());
		}
		finally
		{
			getOutputStreamOp.exit();
		}
	}
	
	public void reset()
	{
		try
		{
			resetOp.enter();
			// Delegated under its own operation, separate from resetBuffer, so the two calls show
			// up apart in the profile.
			ref.reset();
		}
		finally
		{
			resetOp.exit();
		}
	}
	
	public void addCookie(final javax.servlet.http.Cookie cookie)
	{
		try
		{
			addCookieOp.enter();
			ref.addCookie(cookie);
		}
		finally
		{
			addCookieOp.exit();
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
	
	public void setDateHeader(final java.lang.String name, final long date)
	{
		try
		{
			setDateHeaderOp.enter();
			ref.setDateHeader(name, date);
		}
		finally
		{
			setDateHeaderOp.exit();
		}
	}
	
	public void sendError(final int sc, final java.lang.String msg) throws IOException
	{
		try
		{
			sendErrorWithMessageOp.enter();
			// Recorded under sendErrorWithMessageOp, not sendErrorOp, so calls with and without a
			// message are counted apart. exit still runs if the delegate throws IOException.
			ref.sendError(sc, msg);
		}
		finally
		{
			sendErrorWithMessageOp.exit();
		}
	}
	
	public void sendError(final int sc) throws IOException
	{
		try
		{
			sendErrorOp.enter();
			ref.sendError(sc);
		}
		finally
		{
			sendErrorOp.exit();
		}
	}
	
	public void setLocale(final java.util.Locale loc)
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
	
	public java.util.Locale getLocale()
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
	
	public int hashCode()
	{
		try
		{
			hashCodeOp.enter();
			// Delegates to the inner response, so a wrapper has the same hash code as the response
			// it wraps.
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
			// Delegated under resetBufferOp, which is a separate operation from resetOp.
			ref.resetBuffer();
		}
		finally
		{
			resetBufferOp.exit();
		}
	}
	
	public boolean containsHeader(final java.lang.String name)
	{
		try
		{
			containsHeaderOp.enter();
			return ref.containsHeader(name);
		}
		finally
		{
			containsHeaderOp.exit();
		}
	}
	
	public void setBufferSize(final int size)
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
	
	public void addHeader(final java.lang.String name, final java.lang.String value)
	{
		try
		{
			addHeaderOp.enter();
			ref.addHeader(name, value);
		}
		finally
		{
			addHeaderOp.exit();
		}
	}
	
	public void sendRedirect(final java.lang.String location) throws IOException
	{
		try
		{
			sendRedirectOp.enter();
			// Because exit is in a finally, the redirect is recorded even when the inner response
			// throws.
			ref.sendRedirect(location);
		}
		finally
		{
			sendRedirectOp.exit();
		}
	}
	
	public void setCharacterEncoding(final java.lang.String charset)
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
	
	public java.lang.String encodeRedirectURL(final java.lang.String url)
	{
		try
		{
			encodeRedirectURLOp.enter();
			return ref.encodeRedirectURL(url);
		}
		finally
		{
			encodeRedirectURLOp.exit();
		}
	}
	
	public void addIntHeader(final java.lang.String name, final int value)
	{
		try
		{
			addIntHeaderOp.enter();
			ref.addIntHeader(name, value);
		}
		finally
		{
			addIntHeaderOp.exit();
		}
	}
	
	public java.lang.String toString()
	{
		try
		{
			toStringOp.enter();
			// Returns the inner response's text, so a wrapper cannot be told apart from its inner
			// response by its string form.
			return ref.toString();
		}
		finally
		{
			toStringOp.exit();
		}
	}
	
	public java.lang.String encodeURL(final java.lang.String url)
	{
		try
		{
			encodeURLOp.enter();
			return ref.encodeURL(url);
		}
		finally
		{
			encodeURLOp.exit();
		}
	}
	
	public void setContentType(final java.lang.String type)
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
	
	public void setIntHeader(final java.lang.String name, final int value)
	{
		try
		{
			setIntHeaderOp.enter();
			ref.setIntHeader(name, value);
		}
		finally
		{
			setIntHeaderOp.exit();
		}
	}
	
	public void setHeader(final java.lang.String name, final java.lang.String value)
	{
		try
		{
			setHeaderOp.enter();
			ref.setHeader(name, value);
		}
		finally
		{
			setHeaderOp.exit();
		}
	}
	
	public PrintWriter getWriter() throws IOException
	{
		try
		{
			getWriterOp.enter();
			// The writer is passed to ProfilePrintWriter.wrap, mirroring getOutputStream. As
			// there, the timing covers only obtaining the writer, not later writes.
			return ProfilePrintWriter.wrap(ref.getWriter());
		}
		finally
		{
			getWriterOp.exit();
		}
	}
	
	public java.lang.String encodeRedirectUrl(final java.lang.String url)
	{
		try
		{
			encodeRedirectUrlOp.enter();
			// Delegates the call to the inner response unchanged, under encodeRedirectUrlOp.
			return ref.encodeRedirectUrl(url);
		}
		finally
		{
			encodeRedirectUrlOp.exit();
		}
	}
	
	public java.lang.String getCharacterEncoding()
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
	
	public void flushBuffer() throws IOException
	{
		try
		{
			flushBufferOp.enter();
			// The flush happens between enter and exit, so any time the inner response spends
			// flushing falls inside this operation.
			ref.flushBuffer();
		}
		finally
		{
			flushBufferOp.exit();
		}
	}
	
	/**
	 * The annotation only silences the compiler's deprecation warning for the call below; what the
	 * call does is unchanged.
	 */
	@SuppressWarnings("deprecation")
	public java.lang.String encodeUrl(final java.lang.String url)
	{
		try
		{
			encodeUrlOp.enter();
			return ref.encodeUrl(url);
		}
		finally
		{
			encodeUrlOp.exit();
		}
	}
	
	public boolean isCommitted()
	{
		try
		{
			isCommittedOp.enter();
			// Delegates straight to the inner response; the wrapper keeps no response state of its
			// own to check.
			return ref.isCommitted();
		}
		finally
		{
			isCommittedOp.exit();
		}
	}
	
	public void addDateHeader(final java.lang.String name, final long date)
	{
		try
		{
			addDateHeaderOp.enter();
			ref.addDateHeader(name, date);
		}
		finally
		{
			addDateHeaderOp.exit();
		}
	}
	
	public void setContentLength(final int len)
	{
		try
		{
			setContentLengthOp.enter();
			// The int length is passed through as given; no range check is made here.
			ref.setContentLength(len);
		}
		finally
		{
			setContentLengthOp.exit();
		}
	}
	
	public java.lang.String getContentType()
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
	
	public void setStatus(final int sc, final java.lang.String sm)
	{
		try
		{
			setStatusWithMessageOp.enter();
			// Recorded under setStatusWithMessageOp, while setStatus(int) below uses setStatusOp,
			// so the two overloads are profiled apart.
			ref.setStatus(sc, sm);
		}
		finally
		{
			setStatusWithMessageOp.exit();
		}
	}
	
	public void setStatus(final int sc)
	{
		try
		{
			setStatusOp.enter();
			// Delegated under its own operation, like every other instance method, with exit
			// guaranteed by the finally.
			ref.setStatus(sc);
		}
		finally
		{
			setStatusOp.exit();
		}
	}
	
}
