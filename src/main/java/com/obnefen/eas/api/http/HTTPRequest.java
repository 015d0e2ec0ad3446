package com.obnefen.eas.api.http;

import com.obnefen.util.BinarySearchMap;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Enumeration;
import java.util.Locale;
import java.util.Map;

import javax.servlet.ServletInputStream;
import javax.servlet.http.Cookie;

/**
 * Reified HTTP-Request, akin to the Java-interfaces
 * 	HttpServletRequest
 * and
 *  ServletRequest
 * Note:
 *  This implements only a subset of these interfaces. Should it become neccesary to expand in the future, the possibility
 *  is definitely there, but at present the only interface that is being implemented partially is the getAttribute().
 *  Here we only handle Strings as attributes, and where a namespace clash could occur, this is handled by
 *  utilizing the already existing setAttribute().
 *
 *   A namespace clash occurs if  both a parameter and an attribute has the same name,
 *   through setAttribute(String name, Object value) it is possible to use objects, that
 *   are not strings, as data body.  Using this is is easy to change or view something on
 *   the "client end". If the same operation was attempted using setAttribute(String name, String value),
 *   a collusion would occur between this data and already existing parameters with the same names.
 */
public interface HTTPRequest
{
	/**
	 * Store an attribute in this request Object. Attributes are reset between requests.
	 */
	Object setAttribute(String pName, Object pValue);


	/**
	 * return the attribute named by key.
	 */
	Object getAttribute(String pName);


	/**
	 * Returns an Enumeration of strings containing the names of the attributes
	 * available to this request.
	 */
	Enumeration getAttributeNames();


	/**
	 * Remove the attribute named by the key.
	 */
	Object removeAttribute(String pName);


	/**
	 * Returns the name of the character encoding used in the body of this request.
	 */
	String getCharacterEncoding();


	/**
	 * Returns the length, in bytes, of the request body and made available by the input stream,
	 * or -1 if the length is not known.
	 */
	int getContentLength();


	/**
	 * Returns the MIME type of the body of the request,
	 * or null if the type is not known.
	 */
	String getContentType();


	/**
	 * Use getParameter or getAttribute with the given name
	 * Only possible to read the inputStream if neither the
	 * getReader method or any of the getParameter methods have
	 * yet been run.
	 */
	ServletInputStream getInputStream() throws IOException;


	/**
	 * Returns the preferred Locale in which the client will accept content, based on the
	 * Accept-Language header.
	 */
	Locale getLocale();


	/**
	 * Returns an Enumeration of Locale objects indicating, in decreasing order based
	 * on preference, the locales that are acceptable to the client based on the Accept-Language
	 * header.
	 */
	Enumeration getLocales();


	/**
	 * Returns the value of a request parameter as a String, or null if the parameter does
	 * not exist.
	 *
	 */
	String getParameter(String pName);


	/**
	 * Returns a java.util.Map of the parameters of this request.
	 */
	Map getParameterMap();


	/**
	 * Returns an Enumeration of String objects containing the names of the parameters
	 * contained in this request.
	 */
	Enumeration getParameterNames();


	/**
	 * Returns an array of String objects containing all of the values the given request
	 * parameter has, or null if the parameter does not exist.
	 */
	String[] getParameterValues(String pName);


	/**
	 * Returns the name and version of the protocol the request uses in the form
	 * protocol/majorVersion.minorVersion, for example, HTTP/1.1.
	 */
	String getProtocol();


	/**
	 * Checks that the Protocol/Majorversion/MinorVersion
	 * <p/>
	 * This is made shorter due to, that these informations are often not used at the same time.
	 */
	boolean isProtocol(int pVersion, int pProtocol);


	/**
	 * Returns the body of the request as character data using a BufferedReader.
	 */
	BufferedReader getReader() throws IOException;


	/**
	 * Returns the Internet Protocol (IP) address of the client or last proxy that sent
	 * the request.
	 */
	String getRemoteAddr();


	/**
	 * Returns the fully qualified name of the client or the last proxy that sent the
	 * request.
	 */
	String getRemoteHost();


	/**
	 * Returns the name of the scheme used to make this request, for example, http,
	 * https, or ftp.
	 */
	String getScheme();


	/**
	 * Returns the host name of the server to which the request was sent.
	 */
	String getServerName();


	/**
	 * Returns the port number to which the request was sent.
	 */
	int getServerPort();


	/**
	 * Returns a boolean indicating whether this request was made using a secure channel,
	 * such as HTTPS.
	 */
	boolean isSecure();


	/**
	 * Overrides the name of the character encoding used in the body of this request.
	 */
	void setCharacterEncoding(String pCharacterEncoding) throws UnsupportedEncodingException;


	/**
	 * Returns the name of the authentication scheme used to protect the servlet
	 */
	String getAuthType();


	/**
	 * Returns the portion of the request URI that indicates the context of the request.
	 */
	String getContextPath();


	/**
	 * Returns the array of Cookie objects the client sent with this request.
	 */
	Cookie[] getCookies();


	/**
	 * Adds the specified cookie to this request.
	 * @param pCookie the cookie to add.
	 */
	void addCookie(Cookie pCookie);


	/**
	 * Returns the value of the specified request header as a long value that represents
	 * a Date object.
	 */
	long getDateHeader(String pName);


	/**
	 * Returns the value of the specified request header as a String.
	 */
	String getHeader(String pName);


	/**
	 * Returns an enumeration of all the header names this request contains.
	 */
	Enumeration getHeaderNames();


	/**
	 * Returns all the values of the specified request header as an Enumeration of String
	 * objects.
	 */
	Enumeration getHeaders(String pName);


	/**
	 * Returns the value of the specified request header as an int.
	 */
	int getIntHeader(String pName);


	/**
	 * Adds the specified header field to this request.
	 * @param pName Name of the header.
	 * @param pValue Value of the header.
	 */
	void addHeader(String pName, String pValue);


	/**
	 * Returns the name of the HTTP method with which this request was made, for example,
	 * GET, POST, or PUT.
	 */
	String getMethod();


  /**
  * sets the method of the request. 
  * This is used if the client uses POST emulating the GET-method.
  */
  void setMethod(String pMethod);

	/**
	 * Returns the query string contained in the request URL after the path.
	 */
	String getQueryString();


	/**
	 * Returns the login of the user making this request, if the user has been authenticated,
	 * or null if the user has not been authenticated.
	 */
	String getRemoteUser();

  /**
  * sets the remote user.
  */
  void setRemoteUser(String pUser);


	/**
	 * Returns the part of this request's URL from the protocol name up to the query string
	 * in the first line of the HTTP request.
	 */
	String getRequestURI();


  /**
  * Sets the request URI.
  */
  void setRequestURI(String pURI);


	/**
	 * Reconstructs the URL the client used to make the request.
	 */
	StringBuffer getRequestURL();


	/**
	 * Returns the session ID specified by the client.
	 */
	String getRequestedSessionId();


	/**
	 * Checks if the requested sessionId came in as a cookie.
	 */
	boolean isRequestedSessionIdFromCookie();


	/**
	 * Checks if the requested session was obtained from URL rewriting.
	 */
	boolean isRequestedSessionIdFromURL();


	/**
	 * Checks if the requested session was obtained from URL rewriting.
	 */
	boolean isRequestedSessionIdFromUrl();


	/**
	 * Checks if the requested sessionId currently is valid, or has already expired.
	 */
	boolean isRequestedSessionIdValid();


	/**
	 * Returns the session ID associated with the Request object.
	 * This value may be the same or different from the one returned by getRequestedSessionId().
	 */
	String getSessionId();


	/**
	 * Returns the Internet Protocol (IP) source port of the client or last proxy that
	 * sent the request.
	 */
	int getRemotePort();


	/**
	 * Returns the host name of the IP interface on which the request was received.
	 */
	String getLocalName();


	/**
	 * Returns the Internet Protocol (IP) address of the IP interface on which the request
	 * was received.
	 */
	String getLocalAddr();


	/**
	 * Returns the Internet Protocol (IP) port number of the IP interface on which the
	 * request was received.
	 */
	int getLocalPort();


	/**
	 * Returns a map of all headers in this request
	 * @return  the headers in this HTTP requests
	 */
	public BinarySearchMap getHeaderMap();
}
