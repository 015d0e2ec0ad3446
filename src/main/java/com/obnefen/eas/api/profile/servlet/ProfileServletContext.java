/*
 * Wraps a container's ServletContext so that every call through the interface is timed as its own
 * operation under the "Servlet" profiler category, then handed to the wrapped context. wrap adds a
 * layer only while Profiler.isEnabled() is true and never wraps a wrapper, and unwrap peels that
 * single layer back off. A static initializer resolves one ProfileOperation per interface method
 * by name and parameter types. Each delegating method calls enter() on its operation, forwards to
 * the wrapped context and calls exit() in a finally block. Request dispatchers and other contexts
 * returned by the delegate are wrapped too, so profiling carries on past the first context.
 */
package com.obnefen.eas.api.profile.servlet;

import com.obnefen.eas.api.profile.ProfileCategory;
import com.obnefen.eas.api.profile.ProfileOperation;
import com.obnefen.eas.api.profile.Profiler;

import javax.servlet.ServletContext;

public class ProfileServletContext
  implements ServletContext
{
  /**
   * Get the referenced ServletContext object.
   *
   * @return the referenced ServletContext object.
   */
  public static ServletContext unwrap(ServletContext in)
  {
    // Null passes through. A wrapper is peeled whether or not the profiler is currently enabled.
    if (in == null)
      return in;

    // One layer is enough because wrap returns an existing wrapper unchanged and the constructor
    // is private, so nested wrappers cannot be built. For example, unwrap(wrap(ctx)) gives back
    // ctx when profiling is on, and gives back ctx unchanged when it is off.
    if (in instanceof ProfileServletContext)
      return ((ProfileServletContext) in).ref;
    
    return in;
  }

  /**
   * Wrap the given ServletContext for profiling when the profiler is enabled.
   */
  public static ServletContext wrap(ServletContext in)
  {
    // The check happens only here, at wrap time. While profiling is off the raw context is
    // returned and no overhead is added. The delegating methods below do not check again, so a
    // wrapper made while profiling was on keeps calling enter and exit after it is turned off.
    if (in == null || !Profiler.isEnabled())
      return in;

    // Wrapping again would make each call enter and exit two operations, counting its time twice.
    if (in instanceof ProfileServletContext)
      return in;

    // Any exception thrown while building the wrapper is rethrown as ExceptionInInitializerError.
    // That is an Error, so callers that catch Exception around wrap will not intercept it.
    try {
      return new ProfileServletContext(in);
    }
    catch (Exception e) {
      throw new ExceptionInInitializerError(e);
    }
  }

  /**
   * The wrapped context. It is never null, because wrap returns early on null and is the only path
   * to the private constructor.
   */
  private final ServletContext ref;

  private ProfileServletContext(ServletContext ref)
  {
    this.ref = ref;
  }

  /**
   * This must stay above the static block. Static fields initialise in text order, so moving it
   * below would leave category null when the block calls getOperation.
   */
  private static final ProfileCategory category
    = Profiler.getCategory("Servlet");

  /**
   * Each operation is static and shared by every wrapper instance, so the timings for a method add
   * up across all wrapped contexts rather than per context.
   */
  private static final ProfileOperation equalsOp;
  private static final ProfileOperation setAttributeOp;
  private static final ProfileOperation getResourceAsStreamOp;
  private static final ProfileOperation removeAttributeOp;
  private static final ProfileOperation getInitParameterNamesOp;
  private static final ProfileOperation getResourcePathsOp;
  private static final ProfileOperation getAttributeNamesOp;
  private static final ProfileOperation getResourceOp;
  private static final ProfileOperation getServletContextNameOp;
  private static final ProfileOperation getServletNamesOp;
  private static final ProfileOperation getInitParameterOp;
  private static final ProfileOperation hashCodeOp;
  private static final ProfileOperation getServletOp;
  private static final ProfileOperation getServerInfoOp;
  private static final ProfileOperation getMinorVersionOp;
  private static final ProfileOperation toStringOp;
  private static final ProfileOperation getNamedDispatcherOp;
  private static final ProfileOperation getServletsOp;
  private static final ProfileOperation getMimeTypeOp;
  private static final ProfileOperation logOp;
  private static final ProfileOperation logExceptionOp;
  private static final ProfileOperation logThrowableOp;
  private static final ProfileOperation getRequestDispatcherOp;
  private static final ProfileOperation getContextOp;
  private static final ProfileOperation getMajorVersionOp;
  private static final ProfileOperation getAttributeOp;
  private static final ProfileOperation getRealPathOp;

  static {
    Class servletContextClass;
    Class[] methodParams = null;

    // Each lookup is keyed on ServletContext.class, the method name and the exact parameter types
    // in order. The Class array must match the interface method it stands for.
    servletContextClass = javax.servlet.ServletContext.class;
    methodParams = new Class[1];
    methodParams[0] = java.lang.Object.class;
    equalsOp = category.getOperation(servletContextClass, "equals", methodParams);

    servletContextClass = javax.servlet.ServletContext.class;
    methodParams = new Class[2];
    methodParams[0] = java.lang.String.class;
    methodParams[1] = java.lang.Object.class;
    setAttributeOp = category.getOperation(servletContextClass, "setAttribute", methodParams);

    servletContextClass = javax.servlet.ServletContext.class;
    methodParams = new Class[1];
    methodParams[0] = java.lang.String.class;
    getResourceAsStreamOp = category.getOperation(servletContextClass, "getResourceAsStream", methodParams);

    servletContextClass = javax.servlet.ServletContext.class;
    methodParams = new Class[1];
    methodParams[0] = java.lang.String.class;
    removeAttributeOp = category.getOperation(servletContextClass, "removeAttribute", methodParams);

    servletContextClass = javax.servlet.ServletContext.class;
    methodParams = new Class[0];
    getInitParameterNamesOp = category.getOperation(servletContextClass, "getInitParameterNames", methodParams);

    servletContextClass = javax.servlet.ServletContext.class;
    methodParams = new Class[1];
    methodParams[0] = java.lang.String.class;
    getResourcePathsOp = category.getOperation(servletContextClass, "getResourcePaths", methodParams);

    servletContextClass = javax.servlet.ServletContext.class;
    methodParams = new Class[0];
    getAttributeNamesOp = category.getOperation(servletContextClass, "getAttributeNames", methodParams);

    servletContextClass = javax.servlet.ServletContext.class;
    methodParams = new Class[1];
    methodParams[0] = java.lang.String.class;
    getResourceOp = category.getOperation(servletContextClass, "getResource", methodParams);

    servletContextClass = javax.servlet.ServletContext.class;
    methodParams = new Class[0];
    getServletContextNameOp = category.getOperation(servletContextClass, "getServletContextName", methodParams);

    servletContextClass = javax.servlet.ServletContext.class;
    methodParams = new Class[0];
    getServletNamesOp = category.getOperation(servletContextClass, "getServletNames", methodParams);

    servletContextClass = javax.servlet.ServletContext.class;
    methodParams = new Class[1];
    methodParams[0] = java.lang.String.class;
    getInitParameterOp = category.getOperation(servletContextClass, "getInitParameter", methodParams);

    servletContextClass = javax.servlet.ServletContext.class;
    methodParams = new Class[0];
    hashCodeOp = category.getOperation(servletContextClass, "hashCode", methodParams);

    servletContextClass = javax.servlet.ServletContext.class;
    methodParams = new Class[1];
    methodParams[0] = java.lang.String.class;
    getServletOp = category.getOperation(servletContextClass, "getServlet", methodParams);

    servletContextClass = javax.servlet.ServletContext.class;
    methodParams = new Class[0];
    getServerInfoOp = category.getOperation(servletContextClass, "getServerInfo", methodParams);

    servletContextClass = javax.servlet.ServletContext.class;
    methodParams = new Class[0];
    getMinorVersionOp = category.getOperation(servletContextClass, "getMinorVersion", methodParams);

    servletContextClass = javax.servlet.ServletContext.class;
    methodParams = new Class[0];
    toStringOp = category.getOperation(servletContextClass, "toString", methodParams);

    servletContextClass = javax.servlet.ServletContext.class;
    methodParams = new Class[1];
    methodParams[0] = java.lang.String.class;
    getNamedDispatcherOp = category.getOperation(servletContextClass, "getNamedDispatcher", methodParams);

    servletContextClass = javax.servlet.ServletContext.class;
    methodParams = new Class[0];
    getServletsOp = category.getOperation(servletContextClass, "getServlets", methodParams);

    servletContextClass = javax.servlet.ServletContext.class;
    methodParams = new Class[1];
    methodParams[0] = java.lang.String.class;
    getMimeTypeOp = category.getOperation(servletContextClass, "getMimeType", methodParams);

    servletContextClass = javax.servlet.ServletContext.class;
    methodParams = new Class[1];
    methodParams[0] = java.lang.String.class;
    // This is the first of three log overloads. They are told apart only by their parameter
    // arrays: (String), (Exception, String) and (String, Throwable). Each gets its own operation,
    // so their times are never mixed.
    logOp = category.getOperation(servletContextClass, "log", methodParams);

    servletContextClass = javax.servlet.ServletContext.class;
    methodParams = new Class[2];
    methodParams[0] = java.lang.Exception.class;
    methodParams[1] = java.lang.String.class;
    // The order is Exception then String, which matches the log(Exception, String) method further
    // down.
    logExceptionOp = category.getOperation(servletContextClass, "log", methodParams);

    servletContextClass = javax.servlet.ServletContext.class;
    methodParams = new Class[2];
    methodParams[0] = java.lang.String.class;
    methodParams[1] = java.lang.Throwable.class;
    // The order here is reversed from the previous lookup: String then Throwable.
    logThrowableOp = category.getOperation(servletContextClass, "log", methodParams);

    servletContextClass = javax.servlet.ServletContext.class;
    methodParams = new Class[1];
    methodParams[0] = java.lang.String.class;
    getRequestDispatcherOp = category.getOperation(servletContextClass, "getRequestDispatcher", methodParams);

    servletContextClass = javax.servlet.ServletContext.class;
    methodParams = new Class[1];
    methodParams[0] = java.lang.String.class;
    getContextOp = category.getOperation(servletContextClass, "getContext", methodParams);

    servletContextClass = javax.servlet.ServletContext.class;
    methodParams = new Class[0];
    getMajorVersionOp = category.getOperation(servletContextClass, "getMajorVersion", methodParams);

    servletContextClass = javax.servlet.ServletContext.class;
    methodParams = new Class[1];
    methodParams[0] = java.lang.String.class;
    getAttributeOp = category.getOperation(servletContextClass, "getAttribute", methodParams);

    servletContextClass = javax.servlet.ServletContext.class;
    methodParams = new Class[1];
    methodParams[0] = java.lang.String.class;
    getRealPathOp = category.getOperation(servletContextClass, "getRealPath", methodParams);
  }

  public boolean equals(java.lang.Object obj)
  {
    try {
      // enter() sits inside the try so that the finally block always pairs it with exit(), even
      // when the delegate throws. Every method below follows the same shape, and new ones should
      // keep it.
      equalsOp.enter();
      // The other side is unwrapped when it is also a wrapper, so two wrappers of the same context
      // compare by their delegates. With a raw context as the argument, the result is whatever
      // ref.equals gives for it.
      if (obj instanceof ProfileServletContext)
        return ref.equals(((ProfileServletContext) obj).ref);
      else
        return ref.equals(obj);
    }
    finally {
      equalsOp.exit();
    }
  }

  public void setAttribute(java.lang.String name, java.lang.Object attribute)
  {
    try {
      setAttributeOp.enter();
      // The value is stored as given, so anything wrapped that is passed in comes back wrapped
      // from getAttribute.
      ref.setAttribute(name, attribute);
    }
    finally {
      setAttributeOp.exit();
    }
  }

  public java.io.InputStream getResourceAsStream(java.lang.String file)
  {
    try {
      getResourceAsStreamOp.enter();
      // Only the lookup is timed. The stream is returned as is, so time spent reading from it is
      // not counted under this operation.
      return ref.getResourceAsStream(file);
    }
    finally {
      getResourceAsStreamOp.exit();
    }
  }

  public void removeAttribute(java.lang.String name)
  {
    try {
      removeAttributeOp.enter();
      ref.removeAttribute(name);
    }
    finally {
      removeAttributeOp.exit();
    }
  }

  public java.util.Enumeration getInitParameterNames()
  {
    try {
      getInitParameterNamesOp.enter();
      // The Enumeration comes straight from the delegate and is not wrapped, and neither are the
      // other collections returned below.
      return ref.getInitParameterNames();
    }
    finally {
      getInitParameterNamesOp.exit();
    }
  }

  public java.util.Set getResourcePaths(java.lang.String s)
  {
    try {
      getResourcePathsOp.enter();
      return ref.getResourcePaths(s);
    }
    finally {
      getResourcePathsOp.exit();
    }
  }

  public java.util.Enumeration getAttributeNames()
  {
    try {
      getAttributeNamesOp.enter();
      return ref.getAttributeNames();
    }
    finally {
      getAttributeNamesOp.exit();
    }
  }

  public java.net.URL getResource(java.lang.String file)
    throws java.net.MalformedURLException
  {
    try {
      getResourceOp.enter();
      // A MalformedURLException from the delegate passes through unchanged after the finally block
      // has called exit().
      return ref.getResource(file);
    }
    finally {
      getResourceOp.exit();
    }
  }

  public java.lang.String getServletContextName()
  {
    try {
      getServletContextNameOp.enter();
      return ref.getServletContextName();
    }
    finally {
      getServletContextNameOp.exit();
    }
  }

  public java.util.Enumeration getServletNames()
  {
    try {
      getServletNamesOp.enter();
      return ref.getServletNames();
    }
    finally {
      getServletNamesOp.exit();
    }
  }

  public java.lang.String getInitParameter(java.lang.String name)
  {
    try {
      getInitParameterOp.enter();
      return ref.getInitParameter(name);
    }
    finally {
      getInitParameterOp.exit();
    }
  }

  public int hashCode()
  {
    try {
      hashCodeOp.enter();
      // Hashing the delegate keeps hashCode in line with equals. A wrapper and the context it
      // wraps produce the same hash.
      return ref.hashCode();
    }
    finally {
      hashCodeOp.exit();
    }
  }

  public javax.servlet.Servlet getServlet(java.lang.String name)
    throws javax.servlet.ServletException
  {
    try {
      getServletOp.enter();
      // A ServletException propagates to the caller, and the operation is still exited by the
      // finally block.
      return ref.getServlet(name);
    }
    finally {
      getServletOp.exit();
    }
  }

  public java.lang.String getServerInfo()
  {
    try {
      getServerInfoOp.enter();
      return ref.getServerInfo();
    }
    finally {
      getServerInfoOp.exit();
    }
  }

  public int getMinorVersion()
  {
    try {
      getMinorVersionOp.enter();
      return ref.getMinorVersion();
    }
    finally {
      getMinorVersionOp.exit();
    }
  }

  public java.lang.String toString()
  {
    try {
      toStringOp.enter();
      // The delegate's text is returned, so logs show the wrapped context rather than this
      // wrapper.
      return ref.toString();
    }
    finally {
      toStringOp.exit();
    }
  }

  public javax.servlet.RequestDispatcher getNamedDispatcher(java.lang.String s)
  {
    try {
      getNamedDispatcherOp.enter();
      // This operation times only the dispatcher lookup. The result goes through
      // ProfileRequestDispatcher.wrap so that calls on the returned dispatcher can be profiled by
      // that class.
      return ProfileRequestDispatcher.wrap(ref.getNamedDispatcher(s));
    }
    finally {
      getNamedDispatcherOp.exit();
    }
  }

  public java.util.Enumeration getServlets()
  {
    try {
      getServletsOp.enter();
      return ref.getServlets();
    }
    finally {
      getServletsOp.exit();
    }
  }

  public java.lang.String getMimeType(java.lang.String file)
  {
    try {
      getMimeTypeOp.enter();
      return ref.getMimeType(file);
    }
    finally {
      getMimeTypeOp.exit();
    }
  }

  public void log(java.lang.String msg)
  {
    try {
      logOp.enter();
      ref.log(msg);
    }
    finally {
      logOp.exit();
    }
  }

  public void log(java.lang.Exception exception, java.lang.String msg)
  {
    try {
      logExceptionOp.enter();
      ref.log(exception, msg);
    }
    finally {
      logExceptionOp.exit();
    }
  }

  public void log(java.lang.String message, java.lang.Throwable throwable)
  {
    try {
      logThrowableOp.enter();
      ref.log(message, throwable);
    }
    finally {
      logThrowableOp.exit();
    }
  }

  public javax.servlet.RequestDispatcher getRequestDispatcher(java.lang.String path)
  {
    try {
      getRequestDispatcherOp.enter();
      // Path-based lookup works the same way as getNamedDispatcher: the returned dispatcher is
      // passed through ProfileRequestDispatcher.wrap.
      return ProfileRequestDispatcher.wrap(ref.getRequestDispatcher(path));
    }
    finally {
      getRequestDispatcherOp.exit();
    }
  }

  public javax.servlet.ServletContext getContext(java.lang.String uripath)
  {
    try {
      getContextOp.enter();
      // The other context is rewrapped through wrap. A null from the delegate therefore comes back
      // as null, and the context stays raw if profiling has been switched off by now.
      return ProfileServletContext.wrap(ref.getContext(uripath));
    }
    finally {
      getContextOp.exit();
    }
  }

  public int getMajorVersion()
  {
    try {
      getMajorVersionOp.enter();
      return ref.getMajorVersion();
    }
    finally {
      getMajorVersionOp.exit();
    }
  }

  public java.lang.Object getAttribute(java.lang.String name)
  {
    try {
      getAttributeOp.enter();
      // The stored object is returned exactly as the delegate holds it, with no wrapping or
      // unwrapping.
      return ref.getAttribute(name);
    }
    finally {
      getAttributeOp.exit();
    }
  }

  public java.lang.String getRealPath(java.lang.String path)
  {
    try {
      getRealPathOp.enter();
      // The delegate's answer is returned unchanged, null included. Only the time of the call is
      // recorded.
      return ref.getRealPath(path);
    }
    finally {
      getRealPathOp.exit();
    }
  }
}
