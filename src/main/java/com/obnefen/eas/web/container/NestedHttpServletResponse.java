/*
 * Forwards each HttpServletResponse call unchanged to the wrapped response, using
 * nextServletResponse for generic ServletResponse methods and nextHttpServletResponse for
 * HTTP-specific ones. The constructor sets both responses once. It also stores the wrapped request
 * pair without reading it here, for subclasses such as the include response that reads the include
 * URI from nextServletRequest. Subclasses block behaviour by overriding single methods. How
 * sendError and the deprecated URL encoders route their calls internally decides which overrides
 * cover which calls.
 */
package com.obnefen.eas.web.container;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.Locale;

import javax.servlet.ServletOutputStream;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Category;

public class NestedHttpServletResponse implements HttpServletResponse
{

  ////////////////////////////////////////////////////////////////////////
  // Initialization
  static final Category log =
    Category.getInstance(NestedHttpServletResponse.class.getName()) ;

  /**
   * Arguments are stored as given without checks, so each must be non-null for the calls that
   * forward to it.
   */
  protected NestedHttpServletResponse(EasWebApplication theWebApplication,
                                      ServletRequest theServletRequest,
                                      HttpServletRequest theHttpServletRequest,
                                      ServletResponse theServletResponse,
                                      HttpServletResponse theHttpServletResponse)
  {
    this.webApplication = theWebApplication ;
    this.nextServletResponse = theServletResponse ;
    this.nextHttpServletResponse = theHttpServletResponse ;
    this.nextServletRequest = theServletRequest ;
    this.nextHttpServletRequest = theHttpServletRequest ;
  }

  ////////////////////////////////////////////////////////////////////////
  // Main body of object.

  protected ServletResponse nextServletResponse ;
  /**
   * These fields are protected and non-final, and subclasses read them directly.
   */
  protected HttpServletResponse nextHttpServletResponse ;
  protected ServletRequest nextServletRequest ;
  protected HttpServletRequest nextHttpServletRequest ;
  protected EasWebApplication webApplication ;

  /**
   * Returns the wrapped HTTP response itself, so calls made on it bypass any overrides in this
   * object or a subclass.
   */
  public HttpServletResponse getNextHttpServletReponse()
  {
    return nextHttpServletResponse ;
  }

  public void flushBuffer()
    throws IOException
  {
    nextServletResponse.flushBuffer() ;
  }

  public int getBufferSize()
  {
    return nextServletResponse.getBufferSize() ;
  }

  public void setCharacterEncoding(String theEncoding)
  {
    nextServletResponse.setCharacterEncoding(theEncoding) ;
  }

  public String getCharacterEncoding()
  {
    return nextServletResponse.getCharacterEncoding() ;
  }

  public Locale getLocale()
  {
    return nextServletResponse.getLocale() ;
  }

  public ServletOutputStream getOutputStream()
    throws IOException
  {
    return nextServletResponse.getOutputStream() ;
  }

  public PrintWriter getWriter()
    throws IOException
  {
    return nextServletResponse.getWriter() ;
  }

  public boolean isCommitted()
  {
    return nextServletResponse.isCommitted() ;
  }

  /**
   * Clears the whole wrapped response, including what outer servlets have already buffered,
   * because the call goes straight through.
   */
  public void reset()
  {
    nextServletResponse.reset() ;
  }

  public void resetBuffer()
  {
    nextServletResponse.resetBuffer() ;
  }

  public void setBufferSize(int theSize)
  {
    nextServletResponse.setBufferSize(theSize) ;
  }

  public void setContentLength(int theLength)
  {
    nextServletResponse.setContentLength(theLength) ;
  }

  public void setContentType(String theType)
  {
    nextServletResponse.setContentType(theType) ;
  }

  public String getContentType()
  {
    return nextServletResponse.getContentType() ;
  }

  public void setLocale(Locale theLocale)
  {
    nextServletResponse.setLocale(theLocale) ;
  }

  public void addCookie(Cookie theCookie)
  {
    nextHttpServletResponse.addCookie(theCookie) ;
  }

  public void addDateHeader(String theName, long theTimestamp)
  {
    nextHttpServletResponse.addDateHeader(theName, theTimestamp) ;
  }

  public void addHeader(String theName, String theValue)
  {
    nextHttpServletResponse.addHeader(theName, theValue) ;
  }

  public void addIntHeader(String theName, int theInt)
  {
    nextHttpServletResponse.addIntHeader(theName, theInt) ;
  }

  public boolean containsHeader(String theName)
  {
    return nextHttpServletResponse.containsHeader(theName) ;
  }

  public String encodeRedirectURL(String theURL)
  {
    return nextHttpServletResponse.encodeRedirectURL(theURL) ;
  }

  /** @deprecated */
  public String encodeRedirectUrl(String theURL)
  {
    // Calls the overridable encodeRedirectURL instead of the wrapped response, so an override of
    // the URL form also covers this deprecated one.
    return encodeRedirectURL(theURL) ;
  }

  public String encodeURL(String theURL)
  {
    return nextHttpServletResponse.encodeURL(theURL) ;
  }

  /** @deprecated */
  public String encodeUrl(String theURL)
  {
    // Likewise routed through encodeURL, so its overrides apply here too.
    return encodeURL(theURL) ;
  }

  public void setDateHeader(String theName, long theTimestamp)
  {
    nextHttpServletResponse.setDateHeader(theName, theTimestamp) ;
  }

  public void setHeader(String theName, String theValue)
  {
    nextHttpServletResponse.setHeader(theName, theValue) ;
  }

  public void setIntHeader(String theName, int theInt)
  {
    nextHttpServletResponse.setIntHeader(theName, theInt) ;
  }

  public void setStatus(int theErrorCode)
  {
    nextHttpServletResponse.setStatus(theErrorCode) ;
  }

  /** @deprecated */
  public void setStatus(int theErrorCode, String theMessage)
  {
    // Forwarded directly instead of through setStatus(int), so a subclass must override both forms
    // to block status changes.
    nextHttpServletResponse.setStatus(theErrorCode, theMessage) ;
  }

  public void sendError(int theErrorCode)
   throws IOException
  {
    // Passes a null message to the two-argument form, so an override of that form also intercepts
    // this call.
    sendError(theErrorCode, null) ;
  }

  public void sendError(int theErrorCode, String theMessage)
   throws IOException
  {
    nextHttpServletResponse.sendError(theErrorCode, theMessage) ;
  }

  public void sendRedirect(String theURL)
   throws IOException
  {
    // Forwarded directly; no URL encoding is applied here before the redirect.
    nextHttpServletResponse.sendRedirect(theURL) ;
  }
}
