/*
 * Wraps the enclosing response for a servlet run under an include and turns each overridden
 * header, status, error, redirect, reset, content-type, content-length and locale call into log
 * output. Each override logs a warning naming the include request URI, which it reads from the
 * javax.servlet.include.request_uri attribute of the stored request. At debug level it also logs a
 * new Throwable, so the stack shows who made the call. Buffer and character-encoding calls are not
 * overridden, so they reach the enclosing response through the parent's forwarding.
 */
package com.obnefen.eas.web.container;

import java.io.IOException;
import java.util.Locale;

import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Category;

/**
 * Response given to a servlet that runs under an include. Calls that would reset the response or
 * change its status, headers, content type, length or locale are dropped with a warning instead of
 * reaching the enclosing response. Methods not overridden here still pass through to the enclosing
 * response via NestedHttpServletResponse. These include writing output, flushing and addCookie.
 */
public class IncludedHttpServletResponse extends NestedHttpServletResponse
{
  ////////////////////////////////////////////////////////////////////////
  // Initialization
  static final Category log =
    Category.getInstance(IncludedHttpServletResponse.class.getName()) ;
  /**
   * Keeps no state of its own; the parent stores the request that the warnings read the include
   * URI from, and the responses that calls not overridden here still reach.
   */
  protected IncludedHttpServletResponse(EasWebApplication theWebApplication,
                                        ServletRequest theServletRequest,
                                        HttpServletRequest theHttpServletRequest,
                                        ServletResponse theServletResponse,
                                        HttpServletResponse theHttpServletResponse)
  {
    super(theWebApplication, theServletRequest, theHttpServletRequest, theServletResponse, theHttpServletResponse) ;
  }

  ////////////////////////////////////////////////////////////////////////
  // Main body of object.
  public void reset()
  {
    // The attribute value is cast and concatenated, so when it is absent the message begins with
    // the text null instead of failing.
    IncludedHttpServletResponse.log.warn((String)nextServletRequest.getAttribute("javax.servlet.include.request_uri") + ": reset() from an included servlet is ignored.") ;
    if (IncludedHttpServletResponse.log.isDebugEnabled())
    {
      // The Throwable is only built, never thrown, so its stack trace shows the caller inside the
      // included servlet without interrupting that servlet.
      IncludedHttpServletResponse.log.debug("reset() from an included servlet is ignored", new Throwable()) ;
    }
  }

  public void setContentLength(int length)
  {
    IncludedHttpServletResponse.log.warn((String)nextServletRequest.getAttribute("javax.servlet.include.request_uri") + ": setContentLength() from an included servlet is ignored") ;
    if (IncludedHttpServletResponse.log.isDebugEnabled())
    {
      IncludedHttpServletResponse.log.debug("setContentLength() from an included servlet is ignored", new Throwable()) ;
    }
  }

  /**
   * resetBuffer() and setCharacterEncoding() are not overridden here, so an included servlet can
   * still clear buffered output and change the encoding even though this call and reset() are
   * blocked.
   */
  public void setContentType(String type)
  {
    IncludedHttpServletResponse.log.warn((String)nextServletRequest.getAttribute("javax.servlet.include.request_uri") + ": setContentType() from an included servlet is ignored") ;
    if (IncludedHttpServletResponse.log.isDebugEnabled())
    {
      IncludedHttpServletResponse.log.debug("setContentType() from an included servlet is ignored", new Throwable()) ;
    }
  }

  public void setLocale(Locale loc)
  {
    IncludedHttpServletResponse.log.warn((String)nextServletRequest.getAttribute("javax.servlet.include.request_uri") + ": setLocale() from an included servlet is ignored") ;
    if (IncludedHttpServletResponse.log.isDebugEnabled())
    {
      IncludedHttpServletResponse.log.debug("setLocale() from an included servlet is ignored", new Throwable()) ;
    }
  }

  /**
   * Each add and set header variant is overridden on its own because the parent forwards each one
   * directly; a header method added to the parent would pass through unless it were also
   * overridden here.
   */
  public void addDateHeader(String name, long date)
  {
    IncludedHttpServletResponse.log.warn((String)nextServletRequest.getAttribute("javax.servlet.include.request_uri") + ": addDateHeader() from an included servlet is ignored") ;
    if (IncludedHttpServletResponse.log.isDebugEnabled())
    {
      IncludedHttpServletResponse.log.debug("addDateHeader() from an included servlet is ignored", new Throwable()) ;
    }
  }

  public void addHeader(String name, String value)
  {
    IncludedHttpServletResponse.log.warn((String)nextServletRequest.getAttribute("javax.servlet.include.request_uri") + ": addHeader() from an included servlet is ignored") ;
    if (IncludedHttpServletResponse.log.isDebugEnabled())
    {
      IncludedHttpServletResponse.log.debug("addHeader() from an included servlet is ignored", new Throwable()) ;
    }
  }

  public void addIntHeader(String name, int value)
  {
    IncludedHttpServletResponse.log.warn((String)nextServletRequest.getAttribute("javax.servlet.include.request_uri") + ": addIntHeader() from an included servlet is ignored") ;
    if (IncludedHttpServletResponse.log.isDebugEnabled())
    {
      IncludedHttpServletResponse.log.debug("addIntHeader() from an included servlet is ignored", new Throwable()) ;
    }
  }

  /**
   * The parent's sendError(int) calls sendError(code, null), which dispatches to this override, so
   * the one-argument form is dropped too without its own override.
   */
  public void sendError(int code, String message)
    throws IOException
  {
    IncludedHttpServletResponse.log.warn((String)nextServletRequest.getAttribute("javax.servlet.include.request_uri") + ": sendError() from an included servlet is ignored") ;
    if (IncludedHttpServletResponse.log.isDebugEnabled())
    {
      IncludedHttpServletResponse.log.debug("sendError() from an included servlet is ignored", new Throwable()) ;
    }
  }

  /**
   * This does not override a parent method, because the parent has no sendError(Throwable), so
   * only callers holding this type reach it; the given Throwable is not logged.
   */
  public void sendError(Throwable throwable)
    throws IOException
  {
    IncludedHttpServletResponse.log.warn((String)nextServletRequest.getAttribute("javax.servlet.include.request_uri") + ": sendError() from an included servlet is ignored") ;
    if (IncludedHttpServletResponse.log.isDebugEnabled())
    {
      IncludedHttpServletResponse.log.debug("sendError() from an included servlet is ignored", new Throwable()) ;
    }
  }

  /**
   * encodeRedirectURL and encodeURL still forward to the enclosing response, so an included
   * servlet can build redirect URLs but cannot send them.
   */
  public void sendRedirect(String location)
    throws IOException
  {
    IncludedHttpServletResponse.log.warn((String)nextServletRequest.getAttribute("javax.servlet.include.request_uri") + ": sendRedirect() from an included servlet is ignored") ;
    if (IncludedHttpServletResponse.log.isDebugEnabled())
    {
      IncludedHttpServletResponse.log.debug("sendRedirect() from an included servlet is ignored", new Throwable()) ;
    }
  }

  public void setDateHeader(String name, long date)
  {
    IncludedHttpServletResponse.log.warn((String)nextServletRequest.getAttribute("javax.servlet.include.request_uri") + ": setDateHeader() from an included servlet is ignored") ;
    if (IncludedHttpServletResponse.log.isDebugEnabled())
    {
      IncludedHttpServletResponse.log.debug("setDateHeader() from an included servlet is ignored", new Throwable()) ;
    }
  }

  public void setHeader(String name, String value)
  {
    IncludedHttpServletResponse.log.warn((String)nextServletRequest.getAttribute("javax.servlet.include.request_uri") + ": setHeader() from an included servlet is ignored") ;
    if (IncludedHttpServletResponse.log.isDebugEnabled())
    {
      IncludedHttpServletResponse.log.debug("setHeader() from an included servlet is ignored", new Throwable()) ;
    }
  }

  public void setIntHeader(String name, int value)
  {
    IncludedHttpServletResponse.log.warn((String)nextServletRequest.getAttribute("javax.servlet.include.request_uri") + ": setIntHeader() from an included servlet is ignored") ;
    if (IncludedHttpServletResponse.log.isDebugEnabled())
    {
      IncludedHttpServletResponse.log.debug("setIntHeader() from an included servlet is ignored", new Throwable()) ;
    }
  }

  public void setStatus(int code)
  {
    IncludedHttpServletResponse.log.warn((String)nextServletRequest.getAttribute("javax.servlet.include.request_uri") + ": setStatus() from an included servlet is ignored") ;
    if (IncludedHttpServletResponse.log.isDebugEnabled())
    {
      IncludedHttpServletResponse.log.debug("setStatus() from an included servlet is ignored", new Throwable()) ;
    }
  }

  /**
   * The deprecated two-argument form needs its own override because the parent forwards it
   * straight to the enclosing response and not through setStatus(int).
   */
  public void setStatus(int code, String message)
  {
    IncludedHttpServletResponse.log.warn((String)nextServletRequest.getAttribute("javax.servlet.include.request_uri") + ": setStatus() from an included servlet is ignored") ;
    if (IncludedHttpServletResponse.log.isDebugEnabled())
    {
      IncludedHttpServletResponse.log.debug("setStatus() from an included servlet is ignored", new Throwable()) ;
    }
  }
}
