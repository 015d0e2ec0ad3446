package com.obnefen.eas.api.http;

import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.ServletOutputStream;
import javax.servlet.http.Cookie;

/**
 * Reified HTTP-Response, akin to the Java-interfaces
 * 	HttpServletResponse
 * and
 *  ServletResponse
 * The status, the headers and the cookies are sent with the first flush of the buffered content.
 */
public interface HTTPResponse
{
	void setStatus(int pStatusCode);

	void setStatus(int pStatusCode, String pStatusMessage);

	/**
	 * Sends an error page with the status and the optional message; the response is closed
	 * afterwards.
	 */
	void sendError(int pStatusCode) throws IOException;

	void sendError(int pStatusCode, String pMessage) throws IOException;

	/**
	 * Sends status 500 with the given HTML text as body.
	 */
	void sendInternalError(String pBody) throws IOException;

	/**
	 * Sends status 500 with the stack trace of the exception as body.
	 */
	void sendInternalError(Throwable pException) throws IOException;

	void setHeader(String pName, String pValue);

	void addHeader(String pName, String pValue);

	void setIntHeader(String pName, int pValue);

	void addIntHeader(String pName, int pValue);

	void setDateHeader(String pName, long pDate);

	void addDateHeader(String pName, long pDate);

	boolean containsHeader(String pName);

	void addCookie(Cookie pCookie);

	void setContentType(String pContentType);

	String getContentType();

	void setContentLength(int pLength);

	void setCharacterEncoding(String pEncoding);

	String getCharacterEncoding();

	ServletOutputStream getOutputStream() throws IOException;

	PrintWriter getWriter() throws IOException;

	void setBufferSize(int pSize);

	int getBufferSize();

	/**
	 * Sends what is buffered; the status and headers can no longer change afterwards.
	 */
	void flushBuffer() throws IOException;

	/**
	 * Sends what is buffered and ends the response.
	 */
	void closeBuffer() throws IOException;

	boolean isCommitted();

	/**
	 * Clears the buffered content, the status and the headers.
	 */
	void reset();

	/**
	 * Clears the buffered content only.
	 */
	void resetBuffer();
}
