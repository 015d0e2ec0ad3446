/*
 * Holds the status, headers, cookies, content type and character encoding of one HTTP response and
 * sends its body through the connection's output stream. init() also stamps the request time that
 * the access-log formatters use. A caller uses either getWriter or getOutputStream for a buffer,
 * not both, until resetBuffer clears that choice. flushBuffer and closeBuffer flush any
 * PrintWriter first, so its characters reach the stream. sendError and sendInternalError replace
 * an uncommitted response with a generated HTML page whose byte length is set before the page is
 * written.
 */
package com.obnefen.eas.http;

import com.obnefen.eas.api.http.HTTPResponse;
import com.obnefen.util.CaseInsensitiveStringComparator;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

import javax.servlet.ServletOutputStream;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Category;

/**
 * The response of the request a connection is serving. One instance per ConnectionContext, reset
 * by init() for every request. The content goes through the connection's ServletOutputStreamImpl,
 * which asks the endpoint handler to write status, headers and cookies on its first flush.
 */
class HTTPResponseImpl implements HTTPResponse
{
	static final Category log = Category.getInstance(HTTPResponseImpl.class);

	/**
	 * The encoding a response has after init, and the encoding the generated error pages are sent
	 * in.
	 */
	static final String DEFAULT_ENCODING = "ISO-8859-1";

	/**
	 * Maps Integer status codes to reason phrases. The static block at the end of the class fills
	 * it once, and only getStatusMessage reads it.
	 */
	private static final Map statusMessages = new HashMap();

	/**
	 * The source of the output stream. getOut asks it on every call, so this object never caches
	 * the stream.
	 */
	private final ConnectionContext connectionContext;

	private int statusCode;
	private String statusMessage;
	/**
	 * Header name to value: a String, or an ArrayList of Strings for a header added more than once.
	 */
	private Map headers = new TreeMap(new CaseInsensitiveStringComparator());
	/**
	 * Cookie objects in the order they were added. getCookies hands out this live list.
	 */
	private List cookies = new ArrayList();
	private String contentType;
	private String characterEncoding;
	/**
	 * Becomes true only through setCharacterEncoding. A charset taken from setContentType leaves
	 * it false.
	 */
	private boolean characterEncodingChanged;
	/**
	 * Created lazily by getWriter. While it is non-null, getOutputStream is refused and the
	 * encoding can no longer change.
	 */
	private PrintWriter writer;
	private boolean outputStreamUsed;
	/**
	 * Set by init to the time the request started.
	 */
	private Date date;

	HTTPResponseImpl(ConnectionContext connectionContext)
	{
		this.connectionContext = connectionContext;
	}

	/**
	 * Must run before each request, because otherwise every field here keeps the previous
	 * request's values. It leaves the output stream alone.
	 */
	void init()
	{
		statusCode = HttpServletResponse.SC_OK;
		statusMessage = null;
		headers.clear();
		cookies.clear();
		contentType = null;
		characterEncoding = DEFAULT_ENCODING;
		characterEncodingChanged = false;
		writer = null;
		outputStreamUsed = false;
		date = new Date();
	}

	private ServletOutputStreamImpl getOut()
	{
		return connectionContext.getServletOutputStream();
	}

	// Status ==============================================================================

	public void setStatus(int statusCode)
	{
		setStatus(statusCode, null);
	}

	/**
	 * A null message makes getStatusMessage fall back to the standard reason phrase.
	 */
	public void setStatus(int statusCode, String statusMessage)
	{
		this.statusCode = statusCode;
		this.statusMessage = statusMessage;
	}

	int getStatusCode()
	{
		return statusCode;
	}

	/**
	 * Example: setStatus(404) gives "Not Found", while an unlisted code such as 299 gives "Status
	 * 299".
	 */
	String getStatusMessage()
	{
		if (statusMessage != null) {
			return statusMessage;
		}
		// new Integer(statusCode) equals the Integer.valueOf keys stored by the static block, so
		// the lookup matches them.
		String result = (String) statusMessages.get(new Integer(statusCode));
		return result != null ? result : "Status " + statusCode;
	}

	public void sendError(int statusCode) throws IOException
	{
		sendError(statusCode, null);
	}

	/**
	 * A response that is already committed can only be closed. 304 and 204 go without a body.
	 */
	public void sendError(int statusCode, String message) throws IOException
	{
		// Once the headers have gone out the status can no longer change, so the response is only
		// closed and the call is logged.
		if (isCommitted()) {
			log.warn("sendError(" + statusCode + ") on a committed response");
			closeBuffer();
			return;
		}
		// Drops the buffered content and any writer before the error page is written.
		resetBuffer();
		setStatus(statusCode);
		// Both of these statuses carry no body, so the response is closed right after the status
		// is set.
		if (statusCode == HttpServletResponse.SC_NOT_MODIFIED || statusCode == HttpServletResponse.SC_NO_CONTENT) {
			closeBuffer();
			return;
		}
		// Example: sendError(404, "a<b") gives the title "404 Not Found" and the paragraph
		// "a&lt;b".
		StringBuffer body = new StringBuffer();
		body.append("<html><head><title>").append(statusCode).append(' ').append(getStatusMessage())
			.append("</title></head><body><h1>").append(statusCode).append(' ').append(getStatusMessage())
			.append("</h1>");
		if (message != null) {
			body.append("<p>").append(escapeHtml(message)).append("</p>");
		}
		body.append("</body></html>");
		sendBody(body.toString());
	}

	public void sendInternalError(String body) throws IOException
	{
		if (isCommitted()) {
			log.warn("sendInternalError on a committed response");
			closeBuffer();
			return;
		}
		resetBuffer();
		setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
		// The text is placed into the page as HTML markup. The Throwable overload escapes its
		// stack trace before passing it here.
		sendBody("<html><body>" + body + "</body></html>");
	}

	public void sendInternalError(Throwable exception) throws IOException
	{
		StringWriter w = new StringWriter();
		// The stack trace is written into the StringWriter and then escaped, so markup inside
		// exception messages shows as text in the pre block.
		exception.printStackTrace(new PrintWriter(w));
		sendInternalError("<pre>" + escapeHtml(w.toString()) + "</pre>");
	}

	private void sendBody(String body) throws IOException
	{
		// Clears any content type, encoding and writer choice left by the handler, so the page
		// goes out as text/html in the default encoding.
		contentType = "text/html";
		characterEncoding = DEFAULT_ENCODING;
		characterEncodingChanged = false;
		writer = null;
		outputStreamUsed = false;
		// The content length counts encoded bytes, not characters, and it is set before the first
		// write so it is known when the headers are written.
		byte[] bytes = body.getBytes(DEFAULT_ENCODING);
		ServletOutputStreamImpl out = getOut();
		out.setContentLength(bytes.length);
		out.write(bytes, 0, bytes.length);
		out.close();
	}

	static String escapeHtml(String text)
	{
		// The buffer starts at the input's length and grows as entities are added. A null text
		// throws NullPointerException.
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

	// Headers =============================================================================

	/**
	 * Content-Type and Content-Length are kept apart from the other headers.
	 */
	public void setHeader(String name, String value)
	{
		// The names are compared without regard to case, so "content-length" also goes to the
		// output stream and never into the map.
		if ("Content-Type".equalsIgnoreCase(name)) {
			setContentType(value);
		} else if ("Content-Length".equalsIgnoreCase(name)) {
			// A value that is not a decimal integer throws NumberFormatException.
			setContentLength(Integer.parseInt(value.trim()));
		} else {
			// Replaces any earlier value, including a list built by addHeader. The map's
			// comparator ignores case, so "X-A" and "x-a" share one entry.
			headers.put(name, value);
		}
	}

	public void addHeader(String name, String value)
	{
		// Content-Type and Content-Length are never stored in the map, so adding either one falls
		// through to setHeader and replaces the earlier value.
		Object old = headers.get(name);
		if (old == null) {
			setHeader(name, value);
		} else if (old instanceof ArrayList) {
			((ArrayList) old).add(value);
		} else {
			// Example: addHeader("Vary","A") followed by addHeader("Vary","B") turns the String
			// "A" into the list ["A","B"].
			ArrayList values = new ArrayList();
			values.add(old);
			values.add(value);
			headers.put(name, values);
		}
	}

	public void setIntHeader(String name, int value)
	{
		setHeader(name, Integer.toString(value));
	}

	public void addIntHeader(String name, int value)
	{
		addHeader(name, Integer.toString(value));
	}

	public void setDateHeader(String name, long date)
	{
		setHeader(name, HeaderUtil.toHeaderDate(date));
	}

	public void addDateHeader(String name, long date)
	{
		addHeader(name, HeaderUtil.toHeaderDate(date));
	}

	public boolean containsHeader(String name)
	{
		// Content-Length is not stored in the map, so for that name the answer comes from the map
		// and stays false even after setContentLength.
		if ("Content-Type".equalsIgnoreCase(name)) {
			return contentType != null;
		}
		return headers.containsKey(name);
	}

	/**
	 * The live map, whose values are each a String or an ArrayList of Strings.
	 */
	Map getHeaders()
	{
		return headers;
	}

	public void addCookie(Cookie cookie)
	{
		cookies.add(cookie);
	}

	List getCookies()
	{
		return cookies;
	}

	// Content =============================================================================

	/**
	 * A charset parameter of the type also sets the character encoding, unless a writer is
	 * already in use.
	 */
	public void setContentType(String contentType)
	{
		// The type is stored even after a writer exists. Only the encoding stays frozen at that
		// point.
		this.contentType = contentType;
		if (contentType == null || writer != null) {
			return;
		}
		// Example: "text/html; charset=\"UTF-8\"; x=1" gives UTF-8. The text after "charset=" is
		// cut at the next ';', trimmed and unquoted, and its case is kept because only the search
		// uses the lowercase copy.
		int idx = contentType.toLowerCase().indexOf("charset=");
		if (idx != -1) {
			String charset = contentType.substring(idx + "charset=".length()).trim();
			int end = charset.indexOf(';');
			if (end != -1) {
				charset = charset.substring(0, end).trim();
			}
			// The length > 1 check keeps a lone quote from making substring(1, 0) throw.
			if (charset.startsWith("\"") && charset.endsWith("\"") && charset.length() > 1) {
				charset = charset.substring(1, charset.length() - 1);
			}
			characterEncoding = charset;
		}
	}

	public String getContentType()
	{
		return contentType;
	}

	public void setContentLength(int length)
	{
		getOut().setContentLength(length);
	}

	public void setCharacterEncoding(String encoding)
	{
		// The call is ignored once a writer exists or the response is committed, because the
		// writer's encoding and the sent headers are fixed by then.
		if (writer != null || isCommitted()) {
			return;
		}
		characterEncoding = encoding;
		characterEncodingChanged = true;
	}

	public String getCharacterEncoding()
	{
		return characterEncoding;
	}

	boolean isCharacterEncodingChanged()
	{
		return characterEncodingChanged;
	}

	public ServletOutputStream getOutputStream() throws IOException
	{
		// Only one of stream or writer may be used per buffer. resetBuffer clears both flags.
		if (writer != null) {
			throw new IllegalStateException("getWriter() has already been called");
		}
		outputStreamUsed = true;
		return getOut();
	}

	public PrintWriter getWriter() throws IOException
	{
		if (writer == null) {
			if (outputStreamUsed) {
				throw new IllegalStateException("getOutputStream() has already been called");
			}
			// The writer keeps the encoding in effect at this moment, since later encoding changes
			// are refused while the writer exists.
			writer = new PrintWriter(new OutputStreamWriter(getOut(), characterEncoding));
		}
		return writer;
	}

	/**
	 * Called by the output stream before it closes: what the writer still holds is written to the
	 * stream first.
	 */
	void prepareClose()
	{
		if (writer != null) {
			writer.flush();
		}
	}

	public void setBufferSize(int size)
	{
		getOut().setBufferSize(size);
	}

	public int getBufferSize()
	{
		return getOut().getBufferSize();
	}

	public void flushBuffer() throws IOException
	{
		// The writer is flushed first so its buffered characters reach the stream before the
		// stream itself flushes.
		if (writer != null) {
			writer.flush();
		}
		getOut().flush();
	}

	public void closeBuffer() throws IOException
	{
		prepareClose();
		getOut().close();
	}

	public boolean isCommitted()
	{
		return getOut().isCommitted();
	}

	/**
	 * Unlike init, this keeps the character encoding, its changed flag and the request time. It
	 * clears only the buffered output, status, headers, cookies and content type.
	 */
	public void reset()
	{
		resetBuffer();
		statusCode = HttpServletResponse.SC_OK;
		statusMessage = null;
		headers.clear();
		cookies.clear();
		contentType = null;
	}

	/**
	 * What the writer holds is dropped with it; the next getWriter() makes a new one.
	 */
	public void resetBuffer()
	{
		getOut().reset();
		// Characters still held in the dropped writer are lost, because it is discarded without a
		// flush.
		writer = null;
		outputStreamUsed = false;
	}

	// Access log ==========================================================================

	/**
	 * The time the request started, as "29/Nov/2000:16:57:57".
	 */
	String getAccessLogDate()
	{
		// A new SimpleDateFormat is created for each call because instances are not thread-safe.
		// Locale.US keeps the month names in English.
		return new SimpleDateFormat("dd/MMM/yyyy:HH:mm:ss", Locale.US).format(date);
	}

	/**
	 * The offset of the server's time zone, as "+0100".
	 */
	String getTimezone()
	{
		return new SimpleDateFormat("Z", Locale.US).format(date);
	}

	static {
		// Code and reason phrase alternate, so the loop below steps by two.
		String[] messages = {
			"100", "Continue", "101", "Switching Protocols",
			"200", "OK", "201", "Created", "202", "Accepted", "203", "Non-Authoritative Information",
			"204", "No Content", "205", "Reset Content", "206", "Partial Content",
			"300", "Multiple Choices", "301", "Moved Permanently", "302", "Found", "303", "See Other",
			"304", "Not Modified", "305", "Use Proxy", "307", "Temporary Redirect",
			"400", "Bad Request", "401", "Unauthorized", "402", "Payment Required", "403", "Forbidden",
			"404", "Not Found", "405", "Method Not Allowed", "406", "Not Acceptable",
			"407", "Proxy Authentication Required", "408", "Request Timeout", "409", "Conflict",
			"410", "Gone", "411", "Length Required", "412", "Precondition Failed",
			"413", "Request Entity Too Large", "414", "Request-URI Too Long", "415", "Unsupported Media Type",
			"416", "Requested Range Not Satisfiable", "417", "Expectation Failed",
			"500", "Internal Server Error", "501", "Not Implemented", "502", "Bad Gateway",
			"503", "Service Unavailable", "504", "Gateway Timeout", "505", "HTTP Version Not Supported"
		};
		for (int i = 0; i < messages.length; i += 2) {
			statusMessages.put(Integer.valueOf(messages[i]), messages[i + 1]);
		}
	}
}
