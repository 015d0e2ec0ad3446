/*
 * Adapts a lower-level HTTPResponse to the servlet HttpServletResponse interface. Most methods
 * pass straight through, but it adds encoding choice from the locale, session-id URL rewriting,
 * redirect URL building and error-page dispatch. Instances are reused: init clears every field,
 * then setWebApplication, setHTTPResponse and setHttpServletRequest must be called before any
 * method that reads those fields. explicitEncodingSet is shared by setCharacterEncoding,
 * setContentType and setLocale so that a locale mapping never overrides an encoding the servlet
 * chose. Errors go from the web application's error-page mapping to a RequestDispatcher forward
 * carrying javax.servlet.error.* attributes, and fall back to the raw response's own error output.
 */
package com.obnefen.eas.web.container;

import com.obnefen.eas.api.http.HTTPResponse;
import com.obnefen.eas.api.metamodel.InternalServletException;
import com.obnefen.eas.api.metamodel.WebConApplication;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.RequestDispatcher;
import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.UnavailableException;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.log4j.Category;

public class HttpServletResponseImpl implements HttpServletResponse
{
	private        Locale                locale        = Locale.getDefault();
	/**
	 * Becomes true after setCharacterEncoding or a content type containing charset=. From then on
	 * setLocale only sets Content-Language and leaves the encoding alone.
	 */
	private        boolean               explicitEncodingSet;
	private        HTTPResponse          httpResponse;
	private        WebConApplication     webApplication;

	private        HttpServletRequest    httpServletRequest;

	static final Category                log = Category.getInstance(HttpServletResponseImpl.class);

	/**
	 * Returns the instance to its initial state so it can serve another request. The three setters
	 * below must run again before use, or the delegating methods hit a null field.
	 */
	void init() {
		httpResponse        = null;
		webApplication = null;

		httpServletRequest  = null;
		locale              = Locale.getDefault();
		explicitEncodingSet = false;
	}


	void setWebApplication(WebConApplication webApplication) {
		this.webApplication = webApplication;
	}

	void setHTTPResponse(HTTPResponse httpResponse) {
		this.httpResponse = httpResponse;
	}

	void setHttpServletRequest(HttpServletRequest httpServletRequest) {
		this.httpServletRequest = httpServletRequest;
	}


	public void flushBuffer() throws IOException {
		httpResponse.flushBuffer();
	}


	void closeBuffer() throws IOException {
		httpResponse.closeBuffer();
	}
	
	
	public int getBufferSize() {
		return httpResponse.getBufferSize();
	}


	public void setCharacterEncoding(String encoding) {
		explicitEncodingSet = true;
		httpResponse.setCharacterEncoding(encoding);
	}
	

	public String getCharacterEncoding() {
		return httpResponse.getCharacterEncoding();
	}


	public void setLocale(Locale locale) {
		this.locale = locale;

		String localeStr = locale.toString();
		if(log.isDebugEnabled()) {
			log.debug("setLocale: " + localeStr);
		}
		
		// The header is always sent, even when the encoding is explicit. It uses the hyphen form,
		// so locale "en_US" is sent as "en-US".
		setHeader("Content-Language", localeStr.replace('_', '-'));

		if(explicitEncodingSet) return;

		// If there's a configured mapping for the locale then use that.

		String encoding = webApplication.getLocaleEncodingMapping(localeStr);
	  
		// If no mapping was found then strip off the country portion of the
		// locale and try the language-only part.
	  
		if(encoding == null) {
			// Language-only fallback: if "de_AT" has no mapping, "de" is tried next. A locale
			// string without '_' gets only the first lookup.
			int idx = localeStr.indexOf('_');
			if(idx != -1) {
				String languageLocale = localeStr.substring(0, idx);
				encoding = webApplication.getLocaleEncodingMapping(languageLocale);
			}
		}
	  
		if(encoding != null) {
			httpResponse.setCharacterEncoding(encoding);
		}
	}

	public Locale getLocale() {
		return locale;
	}


	public ServletOutputStream getOutputStream() throws IOException {
		return httpResponse.getOutputStream();
	}


	public PrintWriter getWriter() throws IOException {
		return httpResponse.getWriter();
	}


	public boolean isCommitted() {
		return httpResponse.isCommitted();
	}


	public void reset() {
		httpResponse.reset();
	}


	public void resetBuffer() {
		httpResponse.resetBuffer();
	}


	public void setBufferSize(int bufferSize) {
		httpResponse.setBufferSize(bufferSize);
	}


	public void setContentLength(int contentLength) {
		httpResponse.setContentLength(contentLength);
	}


	public void setContentType(String contentType) {
		// The match ignores case, so "text/html; Charset=UTF-8" also marks the encoding as
		// explicit and stops later setLocale calls from changing it.
		if(contentType.toLowerCase().indexOf("charset=") != -1) {
			explicitEncodingSet = true;
		}
		httpResponse.setContentType(contentType);
	}
	
	public String getContentType() {
		return httpResponse.getContentType();
	}

	public void addCookie(Cookie cookie)
		{ httpResponse.addCookie(cookie);                   }

	public void addDateHeader(String name, long value)
		{ httpResponse.addDateHeader(name, value);          }

	public void addHeader(String name, String value)
		{ httpResponse.addHeader(name, value);              }

	public void addIntHeader(String name, int value)
		{ httpResponse.addIntHeader(name, value);           }

	public boolean containsHeader(String name)
		{ return httpResponse.containsHeader(name);         }


	// Private methods
	//////////////////
	
	
	private String absoluteURL(String uri) {
		// Null passes through, and encodeable then reports false for it.
		if(uri == null) return uri;

		/*
		 * The absolute path is constructed from appending the path in the supplied request
		 * uri, the separator character "/" and the given redirect URI and normalising the
		 * resulting URI.
		 */
		
		URL url = null;
		try {
			url = new URL(uri);
		} catch (MalformedURLException e) {
			String requestUrl = httpServletRequest.getRequestURL().toString();
			if(httpServletRequest.getQueryString() != null) {
				requestUrl += "?" + httpServletRequest.getQueryString(); 
			}
			try {
				url = new URL(new URL(requestUrl), uri);
			} catch (MalformedURLException e1) {
				throw new IllegalArgumentException(uri+" is invalid");
			}
		}
		return url != null ? url.toExternalForm() : null;
		
	}

	/**
	 * Decides whether a session id must be put into the URL. It returns false when there is no
	 * URL, when the URL is only a fragment, when there is no session yet, when the id already
	 * travels in a cookie, or when the URL does not point into this application.
	 */
	private boolean encodeable(String url)
	{
		if (url == null) return false;

		if (url.startsWith("#")) return false;

		// getSession(false) never creates a session, so merely encoding a URL cannot start one.
		HttpSession session = httpServletRequest.getSession(false);
		if (session == null) return false;

		if (httpServletRequest.isRequestedSessionIdFromCookie()) return false;

		// Only URLs with the request's scheme, host, port and context path are encoded
		URL parsed = null;

		try
		{ parsed = new URL(url); }

		catch (MalformedURLException e)
		{ return false; }

		if (!httpServletRequest.getScheme().equalsIgnoreCase(parsed.getProtocol()))
			return false;

		if (!httpServletRequest.getServerName().equalsIgnoreCase(parsed.getHost()))
			return false;

		int serverPort = httpServletRequest.getServerPort();
		
		// A server port of 0 is read as the scheme's default port, so it can be compared with the
		// URL's port.
		if (serverPort == 0)
			if ("https".equals(httpServletRequest.getScheme())) serverPort = 443;
			else                                serverPort = 80;

		int urlPort = parsed.getPort();
		
		if (urlPort == -1)
			if ("https".equals(parsed.getProtocol())) urlPort = 443;
			else                      urlPort = 80;

		if (serverPort != urlPort)
			return false;
		
		String contextPath = httpServletRequest.getContextPath();

		// With an empty or null context path, any path on the matching host qualifies.
		if (contextPath != null && contextPath.length() > 0)
		{
			String file = parsed.getFile();

			if (file == null || !file.startsWith(contextPath))
				return false;
		}

		return true;
	}

	/**
	 * Inserts ";jsessionid=<id>" at the end of the path, before any query or fragment. For
	 * example, "/app/a?x=1" with id "S1" becomes "/app/a;jsessionid=S1?x=1".
	 */
	private String encode(String url, String sessionId)
	{
		if (url == null || sessionId == null) return url;

		// Find the end of the path component
		int pos = url.length();
		int question = url.indexOf('?');
		if (question != -1) pos = question;
		// The search runs backwards from pos, so it finds a '#' only inside the part before the
		// query, or the last '#' when there is no query.
		int pound = url.lastIndexOf('#', pos);
		if (pound != -1) pos = pound;

		// Does the path component already have a session id?
		int jsessionid = url.lastIndexOf(";jsessionid=", pos);
		// The 12 is the length of ";jsessionid=". If the same id is already present, the URL comes
		// back unchanged.
		if (jsessionid != -1) {
			String encodedSessionId = url.substring(jsessionid + 12, pos);
			if (sessionId.equals(encodedSessionId))
				return url;
		}

		StringBuffer sb = new StringBuffer();
		if (question == -1 && pound == -1) {
			if (jsessionid == -1) {
				sb.append(url);
				sb.append(";jsessionid=");
				sb.append(sessionId);
			}
			else {
				// An existing but different id is replaced by keeping the text up to the marker
				// and appending the new id.
				sb.append(url.substring(0, jsessionid + 12));
				sb.append(sessionId);
			}
		}
		else {
			// With a query or fragment, the id goes before pathEnd and the query or fragment text
			// is appended after it. An old id is overwritten the same way.
			int pathEnd = question != -1 ? question : pound;
			if (jsessionid == -1) {
				sb.append(url.substring(0, pathEnd));
				sb.append(";jsessionid=");
			}
			else {
				sb.append(url.substring(0, jsessionid + 12));
			}
			sb.append(sessionId);
			sb.append(url.substring(pathEnd));
		}

		return sb.toString();
	}

	
	public String encodeRedirectURL(String url) {
		// The check uses the absolute form, but the original string is encoded, so relative URLs
		// stay relative. getSession() here returns the session that encodeable already found.
		if (encodeable(absoluteURL(url)))
			return encode(url, httpServletRequest.getSession().getId());
		else
			return url;
	}

	public String encodeRedirectUrl(String url)
		{ return encodeRedirectURL(url);   }

	public String encodeURL(String url) {
		if (encodeable(absoluteURL(url)))
			return encode(url, httpServletRequest.getSession().getId());
		else
			return url;
	}

	public String encodeUrl(String url)
		{ return encodeURL(url);	}

	public void sendError(int statusCode) throws IOException {
		// 304 skips error-page lookup and goes straight to the raw response.
		if(statusCode == SC_NOT_MODIFIED) {
			httpResponse.sendError(statusCode);
		} else {
			sendError(statusCode, null);
		}
	}

	public void sendError(int statusCode, String message) throws IOException
	{
		if ( log.isDebugEnabled() )
			log.debug("sendError: statusCode=" + statusCode +
					   ", message = \"" + message + "\"");

		// The boxed code is both the error-page lookup key and the status_code attribute value.
		Integer code = new Integer(statusCode);

		String errorPage = webApplication.getErrorPageMapping(code);

		if (errorPage != null)
		{
			RequestDispatcher rd = webApplication.getRequestDispatcher(errorPage);

			// If no dispatcher exists for the configured page, the reply is 404 with the page path
			// as its message.
			if (rd == null)
			{ httpResponse.sendError(SC_NOT_FOUND, errorPage); return; }

			 // handle the situation where the error page is unavailable
			
			if (rd instanceof ReflectiveRequestDispatcher)
			{
				// If the error page's component is marked unavailable, the reply uses its cause's
				// message, or its own message when there is no cause. The status is 500 for
				// InternalServletException and 503 for anything else.
				Throwable unavailable = ((ReflectiveRequestDispatcher) rd).
				   webComp.getUnavailable();

				if (unavailable != null)
				{
					log.error("error page is unavailable");

					String message1 = null;
					if (unavailable.getCause() != null)
						message1 = unavailable.getCause().getMessage();
					else
						message1 = unavailable.getMessage();

					if (unavailable instanceof InternalServletException)
						 httpResponse.sendError(SC_INTERNAL_SERVER_ERROR, message1);
					else httpResponse.sendError(SC_SERVICE_UNAVAILABLE, message1);

					return;
				}
			}

			// The cast requires the request to be this container's HttpServletRequestImpl.
			HttpServletRequestImpl req = (HttpServletRequestImpl) httpServletRequest;

			try
			{
				// The attributes are set before the forward so the error page can read them. The
				// two exception attributes are null because this error comes from a status code,
				// not an exception.
				req.setAttribute("javax.servlet.error.status_code", code);
				req.setAttribute("javax.servlet.error.exception_type", null);
				req.setAttribute("javax.servlet.error.message", message);
				req.setAttribute("javax.servlet.error.exception", null);
				req.setAttribute("javax.servlet.error.request_uri", req.getRequestURI());
				req.setAttribute("javax.servlet.error.servlet_name", req.getServletName());

				// The status is set before the forward so the error page's output keeps the
				// original code.
				httpResponse.setStatus(statusCode);

				rd.forward(httpServletRequest, this);
			}

			catch (ServletException ex)
			{
				// an exception has occurred forwarding to the
				// error page; report it as an internal error

				sendInternalError(ex);
			}
		}

		// send the error to the client with the
		// optionally specified error message

		else if (message != null)
			 httpResponse.sendError(statusCode, message);
		else httpResponse.sendError(statusCode);
	}
	

	/**
	 * Lookup order is: a page mapped to the exception class; then, with no page,
	 * InternalServletException becomes a status-based 500 and UnavailableException a 503; then the
	 * mapped root cause of a ServletException; and last a stack trace page.
	 */
	public void sendInternalError(Throwable exception) throws IOException {
		if(exception == null) {
			log.error("null passed to sendError (Throwable)");
			httpResponse.sendError(SC_INTERNAL_SERVER_ERROR);
			return;
		}

		Class clazz = exception.getClass();

		if ( log.isDebugEnabled() )
			log.debug("sendError: ex=" + clazz.getName());

		String errorPage = webApplication.getErrorPageMapping(clazz);

		if (errorPage == null
			&& exception instanceof InternalServletException) {
			setContentType("text/html");
			// This goes through sendError, so a page mapped for status 500 can still handle it.
			sendError(SC_INTERNAL_SERVER_ERROR, exception.getMessage());
			return;
		}

		if (errorPage == null
			&& exception instanceof UnavailableException) {
			sendError(SC_SERVICE_UNAVAILABLE, exception.getMessage());
			return;
		}

		// if the given exception cannot be found in the error
		// mapping then try the root cause

		if (errorPage == null && exception instanceof ServletException)
		{
			Throwable rootCause = ((ServletException) exception).getRootCause();

			if (rootCause != null)
			{
				Class rootClass = rootCause.getClass();
				errorPage = webApplication.getErrorPageMapping(rootClass);

				// From here on, the attributes describe the root cause instead of the wrapping
				// ServletException.
				if (errorPage != null)
				{ clazz = rootClass; exception = rootCause; }
			
			}
		}

		if (errorPage == null)
		{
			// With no page, the stack trace is turned into HTML by formatException and sent as the
			// body.
			StringWriter  w  = new StringWriter();
			PrintWriter   pw = new PrintWriter(w);
			exception.printStackTrace(pw);
			pw.flush();
			
			String text = formatException(w.toString());

			httpResponse.sendInternalError(text);
			return;
		}

		RequestDispatcher rd = webApplication.getRequestDispatcher(errorPage);
		if (rd == null)
		{
			log.error("cannot locate error page", exception);
			httpResponse.sendError(SC_NOT_FOUND, errorPage);
			return;
		}
		
		HttpServletRequestImpl req = (HttpServletRequestImpl) httpServletRequest;

		try
		{
			// The status attribute is always 500 on this path, whatever the exception is.
			req.setAttribute("javax.servlet.error.status_code", new Integer(SC_INTERNAL_SERVER_ERROR));
			req.setAttribute("javax.servlet.error.exception_type", clazz);
			req.setAttribute("javax.servlet.error.message", exception.getMessage());
			req.setAttribute("javax.servlet.error.exception", exception);
			req.setAttribute("javax.servlet.error.request_uri", req.getRequestURI());
			req.setAttribute("javax.servlet.error.servlet_name", req.getServletName());

			rd.forward(httpServletRequest, this);
		}

		catch (ServletException ex)
		{
			// If forwarding to the error page fails, the ServletException goes to the raw
			// response's internal-error output.
			log.error("forwarding to error page", ex);
			httpResponse.sendInternalError(ex);
		}
	}


	/**
	 * Returns the trace inside a pre block. The text is HTML-escaped, and each frame matching the
	 * pattern becomes a link made by showFileURL.
	 */
	private String formatException(String string) {
		int pos = 0;
		
		StringBuffer out = new StringBuffer();
		out.append("<pre>");
		
		// Group 1 is the file name and group 3 the line number; group 2 only selects jsp or tag.
		// For example, "index002Ejsp.java:42" yields file "index002Ejsp.java" and line "42".
		Pattern p = Pattern.compile("([0-9a-zA-Z]+002E(jsp|tag).java):([0-9]+)");
		Matcher m = p.matcher(string);
		while(m.find()) {
			String file = m.group(1);
			String line = m.group(3);

			// pos marks the end of the previous match, so the text between matches is escaped and
			// copied exactly once.
			out.append(escapeHtml(string.substring(pos, m.start())));

			out.append("<a href=\"");
			out.append(showFileURL(file, line));
			out.append("\" target=\"_top\">");
				out.append(file);
				out.append(':');
				out.append(line);
			out.append("</a>");

			pos = m.end();
		}
		// Adds the text after the last match, or the whole trace if nothing matched.
		out.append(escapeHtml(string.substring(pos)));
		out.append("</pre>");

		return out.toString();
	}


	// Escapes markup characters so the stack trace text is shown literally
	private static String escapeHtml(String text) {
		StringBuffer sb = new StringBuffer(text.length());
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			switch (c) {
				case '<': sb.append("&lt;"); break;
				case '>': sb.append("&gt;"); break;
				case '&': sb.append("&amp;"); break;
				case '"': sb.append("&quot;"); break;
				default:  sb.append(c);
			}
		}
		return sb.toString();
	}


	private String showFileURL(String file, String line) {
		StringBuffer sb = new StringBuffer();
		sb.append(httpServletRequest.getContextPath());
		sb.append(System.getProperty("obnefen.showwarfile.servletpath", "/show-war-file"));
		sb.append('/');
		sb.append(file.replaceAll("002F", "/"));
		sb.append("?");
		sb.append("line=");
		sb.append(line);
		sb.append("#");
		sb.append(line);
		return sb.toString();
	}

	
	public void sendInternalError(String body) throws IOException {
		httpResponse.sendInternalError(body);
	}


	public void sendRedirect(String location) throws IOException {
		if(log.isDebugEnabled()) {
			log.debug("sendRedirect: location: " + location);
		}
		
		// A redirect needs an uncommitted response, because the status and Location header must
		// still be writable.
		if(isCommitted()) {
			throw new IllegalStateException("Response has allready been committed");
		}
		
		String tmpLocation = null;
		String serverName  = null;
		String scheme = null;
		int    port   = 0;

		// Absolute http, https and ftp locations are used unchanged. Every other location is made
		// absolute below.
		if(location.startsWith("http://") ||
		   location.startsWith("https://") ||
		   location.startsWith("ftp://")) {
			tmpLocation = location;
		} else {
			if(location.startsWith("/")) {
				// A leading slash is used as-is, without adding the context root.
				tmpLocation = location;
			} else { // Relative path (path w/o leading /)
				// Resolve against the directory of the current servlet path,
				// below the context root.
				int index = -1;
				// A relative path is resolved against the directory of the servlet path. Context
				// root "/app", servlet path "/dir/page" and location "next" give "/app/dir/next".
				if(httpServletRequest.getServletPath() != null &&
				   ((index = httpServletRequest.getServletPath().lastIndexOf("/")) != -1)) {
					tmpLocation = webApplication.getContextRoot() +
						httpServletRequest.getServletPath().substring(0, index + 1) +
						location;
				} else { // no servlet path or no slash in servlet path
					tmpLocation = webApplication.getContextRoot() + '/' + location;
				}
			}
			
			// Construct a URL from the elements that upholds the context.
			serverName = httpServletRequest.getServerName();
			port       = httpServletRequest.getServerPort();
			scheme     = httpServletRequest.getScheme();
			
			if(log.isDebugEnabled()) {
				log.debug("constructing url scheme="+scheme);
			}

			int defaultPort = 0;
			if("ftp".equals(scheme)) {
				defaultPort = 21;
			} else if("https".equals(scheme)) {
				defaultPort = 443;
			} else if("http".equals(scheme)) {
				defaultPort = 80;
			}
			
			tmpLocation =
				httpServletRequest.getScheme() + "://" + serverName +
				(port == defaultPort ? "" : (":"+port)) + tmpLocation;
				
		}

		if(log.isDebugEnabled()) {
			log.debug("sendRedirect: location: " + location + ", translated into: " + tmpLocation);
		}
		
		// The buffer is cleared first so earlier output is not sent with the 302. It is closed
		// only after the Location header is in place.
		httpResponse.resetBuffer();
		setStatus(SC_MOVED_TEMPORARILY);   
		setHeader("Location", tmpLocation);
		httpResponse.closeBuffer();
	}

	public void setDateHeader(String name, long value) {
		httpResponse.setDateHeader(name, value);
	}

	public void setHeader(String name, String value) {
		httpResponse.setHeader(name, value);
	}

	public void setIntHeader(String name, int value) {
		httpResponse.setIntHeader(name, value);
	}


	public void setStatus(int statusCode) {
		httpResponse.setStatus(statusCode);
	}


	public void setStatus(int statusCode, String statusMessage) {
		httpResponse.setStatus(statusCode, statusMessage);
	}
}
