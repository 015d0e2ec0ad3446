/*
 * Presents a request that was mapped to a nested target inside an outer request. Almost every call
 * is forwarded to the wrapped ServletRequest or HttpServletRequest, while the ServletMappingResult
 * supplies the nested URI, path info, servlet path and query string. Parameters are where the two
 * are merged: the nested query string is parsed once into a cached map, and its values are
 * consulted before the outer request's values. The public path getters still answer with the outer
 * request's values, and the nested ones are reachable only through the getNested methods. Real
 * paths always come from this object's web application, and request dispatchers do too when the
 * wrapped request belongs to a different one.
 */
package com.obnefen.eas.web.container;

import com.obnefen.eas.api.metamodel.ServletMappingResult;
import com.obnefen.util.CltnUtil;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.security.Principal;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;

import javax.servlet.RequestDispatcher;
import javax.servlet.ServletInputStream;
import javax.servlet.ServletRequest;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.apache.log4j.Category;

class NestedHttpServletRequest implements HttpServletRequest
{
  ////////////////////////////////////////////////////////////////////////
  // Static data

  private static final Category log =
    Category.getInstance(NestedHttpServletRequest.class.getName()) ;


  ////////////////////////////////////////////////////////////////////////
  // Object data.
  protected final EasWebApplication webApplication ;
  /**
   * Both wrapped requests are given separately and are not null-checked; generic servlet calls use
   * delegate and HTTP-specific calls use httpDelegate.
   */
  protected final ServletRequest delegate ;
  protected final HttpServletRequest httpDelegate ;
  protected final ServletMappingResult mappingResult ;
  ////////////////////////////////////////////////////////////////////////
  // Initialization
  protected NestedHttpServletRequest(EasWebApplication webApplication,
                                     ServletRequest delegate,
                                     HttpServletRequest httpDelegate,
                                     ServletMappingResult mappingResult)
  {
    super() ;
    this.webApplication = webApplication ;
    this.delegate = delegate ;
    this.httpDelegate = httpDelegate ;
    this.mappingResult = mappingResult ;

    // The check runs after the fields are set but still aborts construction, so a built instance
    // always has a mapping result and the nested getters need no null test on it.
    if (mappingResult == null) throw new IllegalArgumentException("Request Mappingresult is null!") ;
  }

  ////////////////////////////////////////////////////////////////////////
  // Main body of object
  protected String getLocalURI()
  {
    return mappingResult.getLocalURI() ;
  }
  protected ServletMappingResult getMappingResult()
  {
    return mappingResult ;
  }

  ////////////////////////////////////////////////////////////////////////
  // Requests delegated "upstream"
  public void setAttribute(String name, Object value)
  {
    delegate.setAttribute(name, value) ;
  }
  public Object getAttribute(String key)
  {
    return delegate.getAttribute(key) ;
  }
  public Enumeration getAttributeNames()
  {
    return delegate.getAttributeNames() ;
  }
  public void removeAttribute(String name)
  {
    delegate.removeAttribute(name) ;
  }

  public String getCharacterEncoding()
  {
    return delegate.getCharacterEncoding() ;
  }

  public int getContentLength()
  {
    return delegate.getContentLength() ;
  }
  public String getContentType()
  {
    return delegate.getContentType() ;
  }
  public ServletInputStream getInputStream()
    throws IOException
  {
    return delegate.getInputStream() ;
  }
  public Locale getLocale()
  {
    return delegate.getLocale() ;
  }
  public Enumeration getLocales()
  {
    return delegate.getLocales() ;
  }

  protected String getNestedRequestURI()
  {
    // Example: local URI /page.jsp?x=1 with context root /app gives /app/page.jsp; the query part
    // is dropped here and is read separately through getNestedQueryString.
    String uri = getMappingResult().getLocalURI() ;
    int index ;
    // A null local URI yields null, not a path made of the context root alone.
    if (uri == null) return null ;
    if ((index = uri.indexOf('?')) != -1)
    {
      return getNestedContextPath() +
             uri.substring(0, index) ;
    }
    else
    {
      return getNestedContextPath() +
             uri ;
    }
  }

  ////////////////////////////////////////////////////////////////////////
  // Nested
  protected String getNestedQueryString()
  {
    return getMappingResult().getQueryString() ;
  }


  ////////////////////////////////////////////////////////////////////////
  // GET parameter.
  protected Map nestedParameterMap ;
  /**
   * Parses the nested query string on the first call and caches the result in nestedParameterMap
   * without synchronization, so concurrent first calls may each parse it. Each name maps to a
   * String for one occurrence or to a String[] in query order for repeats; for example a=1&a=2&b
   * maps a to {1, 2} and b to the empty string.
   */
  protected Map getNestedParameterMap()
  {
    Map result = nestedParameterMap ;
    if (result != null) return result ;

    String queryString = getNestedQueryString() ;
    if (queryString != null && queryString.length() != 0)
    {
      int index ;
      String parameter = null ;
      String name ;
      String value ;

      result = new HashMap() ;
      nestedParameterMap = result ;

      do
      {
        // Separate out a single parameter.
        if ((index = queryString.indexOf('&')) == -1)
        {
          parameter = queryString ;
          // Setting queryString to null ends the do-while after this last segment.
          queryString = null ;
        }
        else
        {
          parameter = queryString.substring(0, index) ;
          queryString = queryString.substring(index + 1) ;
        }

        // Parse as <param>=<value>.
        if ((index = parameter.indexOf('=')) == -1)
        {
          // <param> with no value, i.e. boolean parameter
          name = parameter ;
          // The name in this branch is not URL-decoded, unlike names followed by an = sign, so
          // b%20c stays as typed. An empty segment, such as the one between &&, gives a parameter
          // whose name is the empty string.
          value = "" ;
        }
        else
        {
          // <param>=<value>.
          try
          {
            // The one-argument URLDecoder.decode uses the platform default encoding and turns +
            // into a space.
            name = URLDecoder.decode(parameter.substring(0, index)) ;
            value = URLDecoder.decode(parameter.substring(index + 1)) ;
          }
          catch (IllegalArgumentException e)
          {
            log.warn("getNestedParameterMap: skipping malformed param " + parameter) ;
            // In a do-while, continue jumps to the loop test, so parsing goes on with the
            // remaining segments, or stops if this was the last one.
            continue ;
          }
        }

        // What to assign.
        Object oldValue = result.get(name) ;
        if (oldValue == null)
        {
          result.put(name, value) ;
        }
        else if (oldValue instanceof String)
        {
          // A second occurrence turns the String into a two-element array; each later occurrence
          // copies the values into an array one element longer.
          result.put(name, new String[] {(String)oldValue, value}) ;
        }
        else if (oldValue instanceof String[])
        {
          String array[] = (String[])oldValue ;
          String newValue[] = new String[array.length + 1] ;
          for (int i = 0 ; i < array.length ; i++)
          {
            newValue[i] = array[i] ;
          }
          newValue[array.length] = value ;
          result.put(name, newValue) ;
        }
      }
      while (queryString != null) ;
    }
    else
    {
      // An empty or missing query string caches the shared immutable empty map, so this branch
      // runs only once and nothing may be put into the result.
      nestedParameterMap = Collections.EMPTY_MAP ;
      result = nestedParameterMap ;
    }

    return result ;
  }

  /**
   * For repeated names this returns the first value in query order.
   */
  protected String getNestedParameter(String name)
  {
    Object value = getNestedParameterMap().get(name) ;
    if (value != null)
    {
      if (value instanceof String)
      {
        return (String)value ;
      }
      else if (value instanceof String[])
      {
        return ((String[])value)[0] ;
      }
    }
    return null ;
  }
  public String getParameter(String name)
  {
    if (log.isDebugEnabled())
    {
      log.debug(new StringBuffer().append("getParameter(").append(name).append(")").toString()) ;
    }
    String value = getNestedParameter(name) ;
    // The outer request is consulted only when the nested query lacks the name, so a nested b with
    // an empty value still hides an outer b.
    return value != null ? value : delegate.getParameter(name) ;
  }

  public Map getParameterMap()
  {
    if (log.isDebugEnabled())
    {
      log.debug("getParameterMap") ;
    }
    Map first = getNestedParameterMap() ;
    Map second = delegate.getParameterMap() ;

    // No values from this request.
    if (first == null || first.isEmpty())
    {
      // Returns the outer map itself, not a copy, when the nested query contributed nothing.
      return second ;
    }

    // Merge.
    Map result = new HashMap() ;
    if (second != null) result.putAll(second) ;
    // Applied last so nested entries replace same-named outer entries instead of adding to them.
    // Nested values are stored as a plain String or a String[], the map gives String[] only.
    Iterator names = first.keySet().iterator() ;
    while (names.hasNext())
    {
      String name = (String)names.next() ;
      result.put(name, getNestedParameterValues(name)) ;
    }
    return result ;
  }

  public Enumeration getParameterNames()
  {
    if (log.isDebugEnabled())
    {
      log.debug("getParameterNames") ;
    }
    // Names come from the merged map, so a name present in both requests is listed once.
    return CltnUtil.createEnumeration(getParameterMap().keySet()) ;
  }

  protected String[] getNestedParameterValues(String name)
  {
    Object value = getNestedParameterMap().get(name) ;
    if (value != null)
    {
      if (value instanceof String)
      {
        return new String[] {(String)value} ;
      }
      else if (value instanceof String[])
      {
        // Returns the cached array itself, not a copy, so changes made by a caller would show up
        // in later parameter lookups.
        return (String[])value ;
      }
    }
    return null ;
  }

  public String[] getParameterValues(String name)
  {
    String array[] = getNestedParameterValues(name) ;
    // As in getParameter, nested values fully replace the outer ones instead of being combined
    // with them.
    return array != null ? array : delegate.getParameterValues(name) ;
  }

  public String getProtocol()
  {
    return delegate.getProtocol() ;
  }
  public BufferedReader getReader()
    throws IOException
  {
    return delegate.getReader() ;
  }
  public String getRealPath(String path)
  {
    // Resolved by this request's own web application instead of being forwarded to the outer
    // request.
    return webApplication.getRealPath(path) ;
  }
  public String getRemoteAddr()
  {
    return delegate.getRemoteAddr() ;
  }
  public String getRemoteHost()
  {
    return delegate.getRemoteHost() ;
  }
  public RequestDispatcher getRequestDispatcher(String path)
  {
    // Use this web application's dispatcher when the delegate belongs
    // to a different web application.
    if (delegate instanceof NestedHttpServletRequest)
    {
      NestedHttpServletRequest request = (NestedHttpServletRequest)delegate ;
      if (!request.webApplication.equals(webApplication))
      {
        return webApplication.getRequestDispatcher(path) ;
      }
    }
    else if (delegate instanceof HttpServletRequestImpl)
    {
      HttpServletRequestImpl request = (HttpServletRequestImpl)delegate ;
      if (!request.getWebApplication().equals(webApplication))
      {
        return webApplication.getRequestDispatcher(path) ;
      }
    }


    // Reached when the outer request belongs to the same web application or is of neither checked
    // type, in which case the outer request resolves the path.
    return delegate.getRequestDispatcher(path) ;
  }
  public String getScheme()
  {
    return delegate.getScheme() ;
  }
  public String getServerName()
  {
    return delegate.getServerName() ;
  }
  public int getServerPort()
  {
    return delegate.getServerPort() ;
  }
  public boolean isSecure()
  {
    return delegate.isSecure() ;
  }
  public void setCharacterEncoding(String charset)
    throws UnsupportedEncodingException
  {
    delegate.setCharacterEncoding(charset) ;
  }


  ////////////////////////////////////////////////////////////////////////
  // Requests delegated to HTTP servlet request.
  public String getAuthType()
  {
    return httpDelegate.getAuthType() ;
  }
  protected String getNestedContextPath()
  {
    // This context root is the prefix used by getNestedRequestURI, while getContextPath below
    // still reports the outer request's context path.
    return webApplication.getContextRoot() ;
  }
  public String getContextPath()
  {
    return httpDelegate.getContextPath() ;
  }
  public Cookie[] getCookies()
  {
    return httpDelegate.getCookies() ;
  }
  public long getDateHeader(String name)
  {
    return httpDelegate.getDateHeader(name) ;
  }
  public String getHeader(String name)
  {
    return httpDelegate.getHeader(name) ;
  }
  public Enumeration getHeaderNames()
  {
    return httpDelegate.getHeaderNames() ;
  }
  public Enumeration getHeaders(String name)
  {
    return httpDelegate.getHeaders(name) ;
  }
  public int getIntHeader(String name)
  {
    return httpDelegate.getIntHeader(name) ;
  }
  public String getMethod()
  {
    return httpDelegate.getMethod() ;
  }
  protected String getNestedPathInfo()
  {
    return getMappingResult().getPathInfo() ;
  }
  public String getPathInfo()
  {
    return httpDelegate.getPathInfo() ;
  }
  public String getPathTranslated()
  {
    return httpDelegate.getPathTranslated() ;
  }
  public String getQueryString()
  {
    return httpDelegate.getQueryString() ;
  }
  public String getRemoteUser()
  {
    return httpDelegate.getRemoteUser() ;
  }
  public String getRequestURI()
  {
    return httpDelegate.getRequestURI() ;
  }
  public StringBuffer getRequestURL()
  {
    return httpDelegate.getRequestURL() ;
  }
  public StringBuffer getNestedRequestURL()
  {
    StringBuffer result = new StringBuffer() ;
    result.append(getScheme()) ;
    result.append("://") ;
    result.append(getServerName()) ;
    result.append(":") ;
    result.append(getServerPort()) ;
    result.append(getNestedRequestURI()) ;
    return result ;
  }

  protected String getNestedServletPath()
  {
    return getMappingResult().getServletPath() ;
  }
  public String getServletPath()
  {
    return httpDelegate.getServletPath() ;
  }
  public HttpSession getSession()
  {
    // Same as getSession(true), so the outer request creates a session when none exists.
    return getSession(true) ;
  }
  public HttpSession getSession(boolean bln)
  {
    return httpDelegate.getSession(bln) ;
  }
  public Principal getUserPrincipal()
  {
    return httpDelegate.getUserPrincipal() ;
  }
  public boolean isRequestedSessionIdFromCookie()
  {
    return httpDelegate.isRequestedSessionIdFromCookie() ;
  }
  public boolean isRequestedSessionIdFromURL()
  {
    return httpDelegate.isRequestedSessionIdFromURL() ;
  }
  /** @deprecated */
  public boolean isRequestedSessionIdFromUrl()
  {
    return isRequestedSessionIdFromURL() ;
  }
  public boolean isRequestedSessionIdValid()
  {
    return httpDelegate.isRequestedSessionIdValid() ;
  }
  public String getRequestedSessionId()
  {
    return httpDelegate.getRequestedSessionId() ;
  }
  public boolean isUserInRole(String role)
  {
    return httpDelegate.isUserInRole(role) ;
  }

  public String getServletName() {
	  // A name is read only from the container's HttpServletRequestImpl; any other wrapped request
	  // gives the empty string.
	  if(httpDelegate instanceof HttpServletRequestImpl) {
		  return ((HttpServletRequestImpl)httpDelegate).getServletName() ;
	  }
	  
	  return "";
  }
  
  public int getRemotePort() {
	  return delegate.getRemotePort() ;
  }

public String getLocalName() {
	return delegate.getLocalName() ;
}

public String getLocalAddr() {
	return delegate.getLocalAddr() ;
}

public int getLocalPort() {
	return delegate.getLocalPort() ;
}

  ////////////////////////////////////////////////////////////////////////
  // Resolves a value from a nested request.
  static abstract class AttributeResolver
  {
    /**
     * resolve receives the nested request, which gives implementations in this package access to
     * its protected getNested methods and its mapping result.
     */
    abstract Object resolve(NestedHttpServletRequest request) ;
  }
}
