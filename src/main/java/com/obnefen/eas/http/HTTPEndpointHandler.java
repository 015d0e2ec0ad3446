/*
 * Serves HTTP requests on an accepted socket: it reads the request line and headers from the
 * servlet input stream, fills in server name and port, passes the request to a handler chosen by
 * path and host, and reports whether the connection may carry another request. The same class
 * writes the response status line and headers, and builds and reads chunked transfer-encoding
 * framing inside shared byte buffers. The prolog and epilog have fixed widths, and callers reserve
 * room for them through maxChunkProlog and maxChunkEpilog. processRequest calls parseRequestHeader
 * before the body is touched, because that call sets chunking, the header end and, through
 * processRequest, the content length on the input stream.
 */
package com.obnefen.eas.http;

import com.obnefen.eas.api.http.HTTPHandler;
import com.obnefen.eas.api.tcp.Endpoint;
import com.obnefen.eas.security.ssl.SSLUtil;
import com.obnefen.eas.util.Util;
import com.obnefen.util.BinarySearchMap;
import com.obnefen.util.HexUtil;

import java.io.IOException;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.net.URISyntaxException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.net.ssl.SSLSocket;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Category;

/**
 * HTTP-specific request parsing and chunk framing on top of the endpoint handling in
 * AbstractEndpointHandler.
 */
class HTTPEndpointHandler extends AbstractEndpointHandler {

	private static final Category log = Category.getInstance(HTTPEndpointHandler.class);

	/**
	 * Size in chars of the header line buffer: 16384.
	 */
	static final int MAX_HEADER_LINE = 16*1024;
	String defaultHost;

	HTTPEndpointHandler(String defaultHost) {
		this.defaultHost = defaultHost;
	}

	public void connectionEstablished(Socket socket, Endpoint endpoint) {
		try {
			// With a read timeout, a silent client makes readLine throw SocketTimeoutException,
			// and parseRequestHeader turns that into a false return. If the timeout cannot be set,
			// the error is only logged and the connection goes on.
			socket.setSoTimeout(60000); // 60 sec.
		} catch (SocketException ex) {
			if(log.isDebugEnabled()) {
				log.debug( "SocketException on endpoint " + endpoint + ": " + ex.getMessage(), ex);
			}
		}
		super.connectionEstablished(socket, endpoint);
	}


	/**
	 * Returns true when the connection may be kept for another request and false when it should
	 * end, including after an error response.
	 */
	boolean processRequest(ConnectionContext ctx) throws IOException {

		HTTPRequestImpl request = ctx.getRequest();
		HTTPResponseImpl response = ctx.getResponse();
		ServletInputStreamImpl in = ctx.getServletInputStream();
		ServletOutputStreamImpl out = ctx.getServletOutputStream();

		// The stream, request and response are reset before each request because this context
		// serves every request on the connection.
		in.reopen();
		request.init();
		response.init();

		if(HTTPKernlet.shuttingDown()) {
			response.sendError(HttpServletResponse.SC_SERVICE_UNAVAILABLE);
			return false;
		}

		// A false result here means a timeout or end of stream before a request line, so no
		// response is written.
		if(!parseRequestHeader(in, request)) {
			return false;
		}

		String uri = request.getRequestURI();
		if(request.getMethod() == null || uri == null) {
			response.sendError( HttpServletResponse.SC_NOT_FOUND, "Cannot parse request");
			log.error("Cannot parse request");
			return false;
		}

		if(ctx.getEndpoint().isSecure()) {
			request.setSecure(true);

			SSLSocket sslsocket = (SSLSocket)ctx.getSocket();
			// Client certificates are published under the servlet attribute only when the SSL
			// socket asked for client authentication.
			if(sslsocket.getWantClientAuth()) {
				X509Certificate[] javaCertificates = SSLUtil.getPeerCertificate(sslsocket);

				request.setAttribute("javax.servlet.request.X509Certificate", javaCertificates);
			}
		}

		int serverPort = -1;
		String serverName;

		int contentLength = -1;
		String cl = request.getHeader("Content-Length");
		if(cl != null) {
			contentLength = Integer.parseInt(cl.trim());
			// Bounds body reads to the declared length; parseInt is applied to the trimmed header
			// value.
			in.setContentLength(contentLength);
		}

		try {
			if(isAbsoluteUri(uri)) {
				try {
					URI u = new URI(uri);
					serverPort = u.getPort();
					serverName = u.getHost();

					String queryString = u.getRawQuery();
					if(queryString != null) {
						request.setQueryString(queryString);
					}

					uri = u.getRawPath();
					request.setRequestURI(uri);

				} catch(URISyntaxException e) {
					response.sendError(HttpServletResponse.SC_BAD_REQUEST, "Illegal absolute uri in http request: \"" + uri + "\"");
					return false;
				}
			} else {
				// An origin-form URI takes the host from the Host header. HTTP/1.1 requests
				// without one are rejected with 400, while older requests fall back to the
				// obnefen.local.host property and then to the socket's local host name.
				serverName = request.getHeader("Host");
				if(serverName == null) {
					if(request.isProtocol(1, 1)) {
						response.sendError( HttpServletResponse.SC_BAD_REQUEST, "Host header must be supplied for HTTP version >= 1.1");
						return false;

					} else {
						serverName = System.getProperty("obnefen.local.host");
						if(serverName == null)
							serverName = ctx.getSocket().getLocalAddress().getHostName();
					}
				}

				// "h:8080" splits into name "h" and port 8080. A non-numeric port makes parseInt
				// throw NumberFormatException, which leaves this method after the finally block
				// has run.
				int idx = serverName.indexOf(":");
				if(idx != -1) {
					serverPort = Integer.parseInt(serverName.substring(idx+1));
					serverName = serverName.substring(0, idx);
				}
			}

			// URI.getPort gives -1 when no port is present, as does a Host header without a colon.
			// The port then comes from the request scheme, and the socket's local port is used for
			// any scheme not listed.
			if(serverPort == -1) {
				String scheme = request.getScheme();
				if("ftp".equals(scheme)) {
					serverPort = 21;

				} else if("https".equals(scheme)) {
					serverPort = 443;

				} else if("http".equals(scheme)) {
					serverPort = 80;

				} else {
					serverPort = ctx.getSocket().getLocalPort();
				}
			}

			request.setServerPort(serverPort);
			request.setServerName(serverName);

			HTTPHandler httpHandler = getHTTPHandler(uri, serverName);
			ctx.setHTTPHandler(httpHandler);
			// With no handler, an empty or "/" path gets the welcome page and every other path
			// gets 404.
			if(httpHandler == null) {
				if(log.isDebugEnabled()) {
					log.debug( "No HTTP handler for uri \"" + uri + "\", serverName \"" + serverName + "\"");
				}

				if("/".equals(uri) || "".equals(uri)) {
					sendWelcomePage(response);

				} else {
					response.sendError( HttpServletResponse.SC_NOT_FOUND, "Unable to locate: " + uri);
				}

			} else {
				httpHandler.service(request, response);
			}
		}
		finally {
			// The finally block logs the access even when a return above ends the request early or
			// when the handler throws.
			writeAccessLog(request, response, ctx.getSocket(), out);
		}

		in.close();
		out.close();
		// The output stream is re-initialised after closing so the next response on this
		// connection starts empty.
		out.init();


		// HTTP1.1 -> persistant by default
		// a Connection:close header overrides this behaviour
		if(request.isProtocol(1, 1)) {
			// Any Connection value equal to "close", in any letter case, ends a 1.1 connection.
			// Requests of other protocol versions are never kept open.
			Object[] connHeaders = request.getHeaderMap().getAll("Connection");
			if(connHeaders != null) {
				for(int i=0 ; i < connHeaders.length ; i++) {
					if("close".equalsIgnoreCase((String)connHeaders[i]))
						return false;
				}
			}
			return true;

		} else {
			return false;
		}
	}

	private boolean isAbsoluteUri(String uri) {
		// Only the lowercase http: and https: prefixes count as absolute.
		if(uri != null && (uri.startsWith("http:") || uri.startsWith("https:")))
			return true;

		return false;
	}

	public boolean parseRequestHeader(ServletInputStreamImpl in, HTTPRequestImpl request) throws IOException {

		// The line buffer comes from the request, so its size caps the length of a single header
		// line.
		char[] buffer = request.getHeaderLineBuffer(MAX_HEADER_LINE);
		in.setChunkedMessage(false);

		int count;
		while(true) {
			try {
				count = in.readLine(buffer, 0, buffer.length);
			} catch(SocketTimeoutException e) {
				log.debug( "Read timed out", e);
				return false;
			}
			if (count == -1) {
				return false;
			}

			// Trailing CR and LF are stripped. Blank lines before the request line are skipped by
			// looping until a line has content.
			while(count > 0 && (buffer[count-1] == '\n' || buffer[count-1] == '\r')) {
				count--;
			}

			if(count > 0) {
				break;
			}
		}

		if(log.isDebugEnabled()) {
			log.debug( "Parsing command: \"" + new String(buffer, 0, count) + "\"");
		}

		/* we should be reading the request line */
		int idx1, idx2;
		// The method is everything before the first space. With no space the whole line is the
		// method, and the request URI ends up as an empty string at the null check below.
		for (idx1 = 0; idx1 < count; idx1++) {
			if (buffer[idx1] == ' ') {
				request.setMethod(new String(buffer, 0, idx1));
				break;
			}
		}

		if (idx1 == count) {
			/* Simple 1-line HTTP request.  (only valid for HTTP/0.9) */

			request.setMethod(new String(buffer, 0, count));
			request.setRequestURI(null);
			request.setProtocol(1, 1);

		} else {
			idx1++;
			// The scan runs right to left over " HTTP/", and the bound idx2 + 8 < count keeps both
			// version digit reads inside the line. Each match overwrites the URI and version, so
			// the leftmost match is the one kept. Versions are single digits: "GET /a HTTP/1.0"
			// gives URI "/a", major 1, minor 0.
			for (idx2 = count - 1; idx2 >= idx1; idx2--) {
				if (idx2 + 8 < count &&
					buffer[idx2] == ' ' &&
					buffer[idx2+1] == 'H' &&
					buffer[idx2+2] == 'T' &&
					buffer[idx2+3] == 'T' &&
					buffer[idx2+4] == 'P' &&
					buffer[idx2+5] == '/') {

					request.setRequestURI(new String(buffer, idx1, idx2 - idx1));

					char major = buffer[idx2 + 6];
					char minor = buffer[idx2 + 8];

					int majorVersion = major - '0';
					int minorVersion = minor - '0';

					request.setProtocol(majorVersion, minorVersion);
				}
			}
		}

		// Without an " HTTP/" marker, the rest of the line after the method becomes the URI.
		if (request.getRequestURI() == null) {
			request.setRequestURI(new String(buffer, idx1, count - idx1));
		}

		if(log.isDebugEnabled()) {
			log.debug( "Method: " + request.getMethod() + ", uri: " + request.getRequestURI() + ", protocol: " + request.getProtocol());
		}

		extractSessionFromUrl(request);


		// run through header analyzer

		Map headers = request.getHeaderMap();
		String lastHeaderBody = null, headerName = null;
		boolean isDebugEnabled = log.isDebugEnabled();
		for(; true ; ) {
			int length = in.readLine(buffer, 0, buffer.length);
			if(isDebugEnabled) {
				log.debug( "Request header line: \"" + new String(buffer, 0, length).trim() + "\"");
			}

			// A line of at most two chars is the blank "\r\n" or "\n" separator that ends the
			// headers, and the -1 returned at end of stream also stops the loop.
			if(length <= 2) {
				break;
			}

			// A full buffer without a trailing newline means the line was cut. It is logged and
			// still parsed as it stands.
			if(length == MAX_HEADER_LINE && buffer[length-1] != '\n') {
				log.error(
					"value of MAX_HEADER_LINE too small (" + MAX_HEADER_LINE
					+ "), got partial header line: \"" + 
					new String(buffer, 0, length) + "\". Method: "
					+ request.getMethod() + ", uri: "
					+ request.getRequestURI() + ", protocol: "
					+ request.getProtocol());
			}

			// A header line is split at its first colon. Whitespace after the colon and trailing
			// whitespace or CR/LF are removed, and a line with no colon is ignored.
			if(buffer[0] != ' ' && buffer[0] != '\t') { // if not overlap line
				for(int i=0 ; i < length ; i++) {
					if(buffer[i] == ':') {
						headerName = new String(buffer, 0, i);

						i++;
						while(i < length && (buffer[i] == ' ' || buffer[i] == '\t'))
							i++;

						while(length > i && (buffer[length-1] == ' ' || buffer[length-1] == '\t' || buffer[length-1] == '\r' || buffer[length-1] == '\n'))
							length--;

						String value = new String(buffer, i, length-i);
						headers.put(headerName, value);
						lastHeaderBody = value;

						break;
					}
				}
			} else {
				// A line starting with space or tab continues the previous header. Its trimmed
				// text is appended after one space and stored over the old value through
				// BinarySearchMap.set, which requires the header map to be that type.
				if(lastHeaderBody != null) {
					int i = 0;
					while(i < length && (buffer[i] == ' ' || buffer[i] == '\t'))
						i++;

					while(length > i && (buffer[length-1] == ' ' || buffer[length-1] == '\t' || buffer[length-1] == '\r' || buffer[length-1] == '\n'))
						length--;

					String value = new String(buffer, i, length-i);
					lastHeaderBody += ' ' + value;

					((BinarySearchMap)headers).set(headerName, lastHeaderBody);

				} else {
					log.error( "HTTP header continuation line, but no previous header line");
				}
			}
		}

		// Marks the end of the header block on the stream before any body read.
		in.endOfHeader();

		String transferEncoding = (String)headers.get("Transfer-Encoding");
		// Chunked decoding is enabled only for the exact, case-sensitive value "chunked".
		if(transferEncoding != null && "chunked".equals(transferEncoding)) {
			in.setChunkedMessage(true);
		}

		return true;
	}

	private String protocol = "HTTP/1.1 ";
	/**
	 * Starts with CRLF to end the status line, then adds the Server header and its own line end.
	 */
	private String serverVersion = "\r\nServer: Obnefen/"+Util.getVersion()+"\r\n";

	/**
	 * The status line always says HTTP/1.1 whatever the request version. Body-framing decisions
	 * come from the context's output stream, while every header byte goes to out.
	 */
	void writeResponseHeader(ServletOutputStreamImpl out, ConnectionContext connectionContext) throws IOException {
		HTTPResponseImpl response = connectionContext.getResponse();
		ServletOutputStreamImpl servletOutputStream = connectionContext.getServletOutputStream();
		int status = response.getStatusCode();

		out.print(protocol);
		out.print(Integer.toString(status));
		out.print(" ");
		out.print(response.getStatusMessage());
		out.print(serverVersion);

		String contentType = response.getContentType();
		if(contentType != null && contentType.length() > 0) {
			out.print("Content-Type: ");
			out.print(contentType);

			// A charset is appended only when the encoding was changed and the content type does
			// not name one already.
			if (response.isCharacterEncodingChanged()	&& contentType.indexOf("charset") == -1) {
				out.print(";charset=");
				out.print(response.getCharacterEncoding());
			}

			out.print("\r\n");
		}

		// For 1xx, 204 and 304 no length or encoding header is written, and a body set on such a
		// response is only logged as a warning.
		if (status < 200 || status == HttpServletResponse.SC_NO_CONTENT || status == HttpServletResponse.SC_NOT_MODIFIED) {
			//Per the HTTP 1.1 spec, 204, 304 and 1xx messages
			//should not include a message body

			if(servletOutputStream.getContentLength() > 0) {
				log.warn( "Responses with status " + status + " must not have a body, but contentlength of response is " + servletOutputStream.getContentLength());
			} else if (servletOutputStream.isChunkedMessage()) {
				log.warn( "Responses with status " + status + " must not have a body, but chunked encoding was selected");
			}

		} else if (servletOutputStream.isChunkedMessage()) {
			if(log.isDebugEnabled()) {
				log.debug( "Using chunked transfer-encoding");
			}

			out.print("Transfer-Encoding: chunked\r\n");

		} else if (servletOutputStream.getContentLength() != -1) {
			if(log.isDebugEnabled()) {
				log.debug( "Emitting content length header: " + servletOutputStream.getContentLength());
			}

			out.print("Content-Length: ");
			out.print(Integer.toString(servletOutputStream.getContentLength()));
			out.print("\r\n");

		} else {
			if(log.isDebugEnabled()) {
				log.debug( "Unknown content-length and not using chunked transfer-encoding");
			}
		}

		List cookies = response.getCookies();
		for(int i=0, l=cookies.size() ; i < l ; i++) {
			Cookie cookie = (Cookie)cookies.get(i);
			// Secure cookies are sent only over a secure endpoint, and other cookies over any
			// endpoint.
			if(!cookie.getSecure() || connectionContext.getEndpoint().isSecure()) {
				out.print(HeaderUtil.toHeaderCookie(cookie, "Set-Cookie: "));
				out.print("\r\n");
			}
		}

		Map headers = response.getHeaders();
		for (Iterator i = headers.keySet().iterator(); i.hasNext();) {
			String key = (String)i.next();
			Object obj = headers.get(key);
			// A header whose value is an ArrayList is written as one line per element under the
			// same name.
			if(obj instanceof ArrayList) {
				for (Iterator itr = ((ArrayList)obj).iterator() ; itr.hasNext();) {
					String str = (String)itr.next();
					out.print(key);
					out.print(": ");
					out.print(str);
					out.print("\r\n");
				}
			} else {
				out.print(key);
				out.print(": ");
				out.print((String)obj);
				out.print("\r\n");
			}
		}

		// The empty line ends the header block.
		out.print("\r\n");
	}


	/**
	 * The prolog is five length chars plus CRLF, seven bytes. The last-chunk epilog is CRLF, a
	 * zero-size chunk line and the final CRLF, eleven bytes, so MAX_CHUNK_EPILOG is 11.
	 */
	static final byte[] CHUNK_PROLOG = "00000\r\n".getBytes();
	static final byte[] INTERMEDIATE_CHUNK_EPILOG = "\r\n".getBytes();
	static final byte[] LAST_CHUNK_EPILOG = "\r\n00000\r\n\r\n".getBytes();
	static final int MAX_CHUNK_EPILOG = Math.max(INTERMEDIATE_CHUNK_EPILOG.length, LAST_CHUNK_EPILOG.length);

	/**
	 * The prolog is written into the seven bytes just before messageStart, which the caller must
	 * have kept free. HeaderUtil.toHexValue fills the first five with the data length, and CRLF
	 * follows. For a 300-byte message, bufStart is messageStart - 7.
	 */
	int writeChunkProlog(byte[] buffer, int messageStart, int messageEnd, boolean isHeader) {
		int bufStart = messageStart - CHUNK_PROLOG.length;
		int chunkLength = messageEnd-messageStart;

		HeaderUtil.toHexValue(buffer, bufStart, CHUNK_PROLOG.length-2, chunkLength);
		buffer[bufStart + CHUNK_PROLOG.length-2] = '\r';
		buffer[bufStart + CHUNK_PROLOG.length-1] = '\n';

		if(log.isDebugEnabled()) {
			log.debug( "messageStart: " + messageStart + ", bufStart: " + bufStart + ", messageEnd: " + messageEnd + ", chunkLength: " + chunkLength + " (hex: \"" + new String(buffer, bufStart, CHUNK_PROLOG.length-2) + "\")");
		}

		return CHUNK_PROLOG.length;
	}


	int writeChunkEpilog(byte[] buffer, int messageStart, int messageEnd, boolean isLastChunk, boolean isHeader) {
		byte[] epilog;
		// A last chunk that carries data gets the zero-size chunk appended after it. An empty last
		// chunk already has a zero length in its own prolog, so it only needs CRLF.
		if (isLastChunk && messageStart != messageEnd) {
			epilog = LAST_CHUNK_EPILOG;
		} else {
			epilog = INTERMEDIATE_CHUNK_EPILOG;
		}
		System.arraycopy(epilog, 0, buffer, messageEnd, epilog.length);
		return epilog.length;
	}

	int maxChunkProlog() {
		return CHUNK_PROLOG.length;
	}

	int maxChunkEpilog() {
		return MAX_CHUNK_EPILOG;
	}



	/**
	 * Returns the byte count up to and including the first CRLF, or -1 when the buffer does not
	 * yet hold a full size line. For "1a\r\n" the CRLF is at i = 2, so the result is 4.
	 */
	int getChunkPrologLength(byte[] buffer, int readPos, int length) {
		for (int i=0; i< length-1; i++) {
			if (buffer[readPos + i] == '\r' && buffer[readPos + i + 1] =='\n') {
				return i + 2;
			}
		}
		return -1;
	}

	/**
	 * The length passed is the prolog length with CRLF, and the two CR/LF bytes are dropped first.
	 * Digits are then summed from the right, each shifted by four more bits: for "1a\r\n" the 'a'
	 * value goes in unshifted and '1' is shifted by 4.
	 */
	int readChunkProlog(byte[] buffer, int readPos, int length, int contentLeft, ConnectionContext connectionContext) {
		length -= 2;
		int result = 0;
		for (int i=0; i< length; i++) {
			result += HexUtil.charToInt((char)buffer[readPos + length - 1 - i]) << (i * 4);
		}
		return result;
	}

	int getChunkEpilogLength() {
		// Each chunk's data is followed by CRLF, two bytes.
		return 2;
	}
}
