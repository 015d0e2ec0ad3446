/*
 * Adapts a container-level HTTPRequest to the HttpServletRequest interface for one web
 * application, and runs the request through service(). Most request methods delegate straight to
 * httpRequest, while paths, session, authentication and roles come from the web application, the
 * mapping result and the authenticated subject. Package-private setters must fill the fields
 * before service() or any delegating getter is used, and init() clears them all again. service()
 * installs the application's naming context and class loader and sets the JACC policy context. It
 * then blocks WEB-INF and META-INF, authenticates, and dispatches inside a privileged action or as
 * the subject. Finally it calls session.afterInvocation and restores the previous naming context.
 */
package com.obnefen.eas.web.container;

import com.obnefen.eas.api.comm.Authenticator;
import com.obnefen.eas.api.http.HTTPRequest;
import com.obnefen.eas.api.metamodel.AuthConstraint;
import com.obnefen.eas.api.metamodel.ModelElement;
import com.obnefen.eas.api.metamodel.SecurityConstraint;
import com.obnefen.eas.api.metamodel.ServletMappingResult;
import com.obnefen.eas.api.metamodel.WebApplication;
import com.obnefen.eas.api.metamodel.WebConApplication;
import com.obnefen.eas.api.service.AuthorizationService;
import com.obnefen.eas.jacc.JACCAuthorizationService;
import com.obnefen.eas.naming.protocol.java.javaURLContextFactory;
import com.obnefen.eas.security.SecurityContext;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.security.AccessController;
import java.security.Principal;
import java.security.PrivilegedExceptionAction;
import java.util.Enumeration;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import javax.naming.Context;
import javax.security.auth.Subject;
import javax.servlet.RequestDispatcher;
import javax.servlet.ServletContext;
import javax.servlet.ServletInputStream;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.log4j.Category;

public class HttpServletRequestImpl implements HttpServletRequest {
   static final Category log =
           Category.getInstance(HttpServletRequestImpl.class.getName());

   /**
    * Target of nearly every getter; while it is null those getters throw NullPointerException.
    */
   private HTTPRequest httpRequest;
   private WebConApplication webApplication;
   private HttpServletResponse httpServletResponse;
   /**
    * Request URI with the context root removed; computed lazily by getLocalURI and cached until
    * init() clears it.
    */
   private String localURI;
   /**
    * Set in service() only when the authenticator returns a login subject; while null,
    * getUserPrincipal returns null.
    */
   private Subject authenticatedSubject;
   private boolean isSessionIdFromCookie = false;
   /**
    * Chosen in service(); isUserInRole and getServletName dereference it, so they work only after
    * service() resolved a target.
    */
   private ReflectiveRequestDispatcher requestDispatcher;
   /**
    * Source of servlet path and path info; getServletPath tolerates null here, but getPathInfo
    * needs it set.
    */
   private ServletMappingResult mappingResult;
   /**
    * Cached by getSession(boolean) and replaced whenever it is null or no longer valid.
    */
   private ObnefenHttpSession session;

   /**
    * Resets every field, including the cached local URI and session, so values from an earlier
    * request cannot carry into the next use of this object.
    */
   void init() {
      httpRequest = null;
      webApplication = null;
      httpServletResponse = null;
      localURI = null;
      authenticatedSubject = null;
      isSessionIdFromCookie = false;
      requestDispatcher = null;
      mappingResult = null;
      session = null;
   }

   protected ObnefenHttpSession getCachedSession() {
      return session;
   }

   void setWebApplication(WebConApplication webApplication) {
      this.webApplication = webApplication;
   }

   public WebConApplication getWebApplication() {
      return webApplication;
   }

   void setHTTPRequest(HTTPRequest httpRequest) {
      this.httpRequest = httpRequest;
   }

   HTTPRequest getHTTPRequest() {
      return httpRequest;
   }

   void setHttpServletResponse(HttpServletResponse httpServletResponse) {
      this.httpServletResponse = httpServletResponse;
   }

   /**
    * Strips the context root by length alone, without checking that the URI starts with it: root
    * "/shop" (5 chars) and URI "/shop/cart/view" give "/cart/view". An empty root leaves the URI
    * whole, and the cached result ignores any later setHTTPRequest until init().
    */
   String getLocalURI() {
      if (localURI == null) {
         int offset = ((WebApplication) webApplication).getContextRoot().length();
         if (offset > 0) {
            localURI = httpRequest.getRequestURI().substring(offset);
         } else {
            localURI = httpRequest.getRequestURI();
         }
      }
      return localURI;
   }

   void setMappingResult(ServletMappingResult mappingResult) {
      this.mappingResult = mappingResult;
   }

   ServletMappingResult getMappingResult() {
      return mappingResult;
   }

   // javax.servlet.ServletRequest ========================================================

   public void setAttribute(String name, Object attribute) {
      // A null value is treated as removal, so listeners get a remove notification rather than a
      // set with a null value.
      if (attribute == null) {
         removeAttribute(name);
         return;
      }
      // The replaced value, if any, is passed to the listeners together with the new one.
      Object oldValue = httpRequest.setAttribute(name, attribute);
      webApplication.notifyServletRequestAttributeSet(this, name, oldValue, attribute);
   }

   public Object getAttribute(String attr) {
      return httpRequest.getAttribute(attr);
   }

   public Enumeration getAttributeNames() {
      return httpRequest.getAttributeNames();
   }

   public void removeAttribute(String name) {
      Object oldValue = httpRequest.removeAttribute(name);
      webApplication.notifyServletRequestAttributeRemove(this, name, oldValue);
   }

   public String getCharacterEncoding() {
      return httpRequest.getCharacterEncoding();
   }

   public int getContentLength() {
      return httpRequest.getContentLength();
   }

   public String getContentType() {
      return httpRequest.getContentType();
   }

   public ServletInputStream getInputStream() throws IOException {
      return httpRequest.getInputStream();
   }

   public Locale getLocale() {
      return httpRequest.getLocale();
   }

   public Enumeration getLocales() {
      return httpRequest.getLocales();
   }

   public String getParameter(String parameterName) {
      if (log.isDebugEnabled()) {
         log.debug(new StringBuffer("getParameter(").append(parameterName).append(")")
                 .toString());
      }
      return httpRequest.getParameter(parameterName);
   }

   public Map getParameterMap() {
      if (log.isDebugEnabled()) {
         log.debug("getParameterMap");
      }
      return httpRequest.getParameterMap();
   }

   public Enumeration getParameterNames() {
      if (log.isDebugEnabled()) {
         log.debug("getParameterNames");
      }
      return httpRequest.getParameterNames();
   }

   public String[] getParameterValues(String parameterName) {
      if (log.isDebugEnabled()) {
         log.debug(new StringBuffer("getParameterValues(").append(parameterName)
                 .append(")").toString());
      }
      return httpRequest.getParameterValues(parameterName);
   }

   public String getProtocol() {
      return httpRequest.getProtocol();
   }

   public BufferedReader getReader() throws IOException {
      return httpRequest.getReader();
   }

   /**
    * @deprecated use {@link ServletContext#getRealPath} instead.
    */
   public String getRealPath(String string) {
      // Casts the web application to ServletContext, so the WebConApplication in use must
      // implement that interface.
      return ((ServletContext) webApplication).getRealPath(string);
   }

   public String getRemoteAddr() {
      return httpRequest.getRemoteAddr();
   }

   public String getRemoteHost() {
      return httpRequest.getRemoteHost();
   }

   public int getRemotePort() {
      return httpRequest.getRemotePort();
   }

   public String getLocalName() {
      return httpRequest.getLocalName();
   }

   public String getLocalAddr() {
      return httpRequest.getLocalAddr();
   }

   public int getLocalPort() {
      return httpRequest.getLocalPort();
   }

   public RequestDispatcher getRequestDispatcher(String string) {
      // Relative paths are resolved against the directory of the local URI: with local URI
      // "/app/list.jsp", "edit.jsp" becomes "/app/edit.jsp". An empty string throws from
      // charAt(0).
      if (string.charAt(0) != '/') {
         String local = getLocalURI();
         int idx = local.lastIndexOf('/');
         // A local URI without any slash leaves the relative path unchanged.
         if (idx != -1) {
            string = new StringBuffer(String.valueOf(local.substring(0, idx + 1)))
                    .append(string).toString();
         }
      }
      return ((ServletContext) webApplication).getRequestDispatcher(string);
   }

   public String getScheme() {
      return httpRequest.getScheme();
   }

   public String getServerName() {
      if (log.isDebugEnabled()) {
         log.debug(new StringBuffer("getServerName() --> ")
                 .append(httpRequest.getServerName()).toString());
      }
      return httpRequest.getServerName();
   }

   public int getServerPort() {
      if (log.isDebugEnabled()) {
         log.debug(new StringBuffer("getServerPort() --> ")
                 .append(httpRequest.getServerPort()).toString());
      }
      return httpRequest.getServerPort();
   }

   public boolean isSecure() {
      return httpRequest.isSecure();
   }

   public void setCharacterEncoding(String enc)
           throws UnsupportedEncodingException {
      httpRequest.setCharacterEncoding(enc);
   }

   // javax.servlet.http.HttpServletRequest ===============================================

   public String getAuthType() {
      // The type recorded on the request wins; otherwise the application's authenticator supplies
      // it, and without one the result is null.
      String authType = httpRequest.getAuthType();
      if (authType == null) {
         Authenticator auth = webApplication.getAuthenticator();
         if (auth == null) {
            return null;
         }
         authType = auth.getAuthType();
      }
      return authType;
   }

   public String getContextPath() {
      String contextPath = httpRequest.getContextPath();
      // A null from the request falls back to the application's context root, the same prefix that
      // getLocalURI strips.
      if (contextPath == null) {
         contextPath = ((WebApplication) webApplication).getContextRoot();
      }
      if (log.isDebugEnabled()) {
         log.debug(new StringBuffer("getContextPath -> ").append(contextPath).toString());
      }
      return contextPath;
   }

   public Cookie[] getCookies() {
      return httpRequest.getCookies();
   }

   void addCookie(Cookie cookie) {
      httpRequest.addCookie(cookie);
   }

   public long getDateHeader(String arg) {
      return httpRequest.getDateHeader(arg);
   }

   public String getHeader(String name) {
      return httpRequest.getHeader(name);
   }

   public Enumeration getHeaderNames() {
      return httpRequest.getHeaderNames();
   }

   public Enumeration getHeaders(String name) {
      return httpRequest.getHeaders(name);
   }

   public int getIntHeader(String name) {
      return httpRequest.getIntHeader(name);
   }

   public Map getHeaderMap() {
      return httpRequest.getHeaderMap();
   }

   public String getMethod() {
      return httpRequest.getMethod();
   }

   public String getPathInfo() {
      if (log.isDebugEnabled()) {
         log.debug(new StringBuffer("getPathInfo -> ")
                 .append(mappingResult.getPathInfo()).toString());
      }
      // Unlike getServletPath, this assumes a mapping result has been set.
      return mappingResult.getPathInfo();
   }

   public String getPathTranslated() {
      if (log.isDebugEnabled()) {
         log.debug("getPathTranslated");
      }
      // Returns null when the context path or path info is missing; otherwise only the path info,
      // not the servlet path, is mapped through getRealPath.
      if (getContextPath() == null) {
         return null;
      }
      if (getPathInfo() == null) {
         return null;
      }
      String translated = ((ServletContext) webApplication).getRealPath(getPathInfo());
      if (log.isDebugEnabled()) {
         log.debug(new StringBuffer("getPathTranslated -> ").append(translated)
                 .toString());
      }
      return translated;
   }

   public String getQueryString() {
      return httpRequest.getQueryString();
   }

   public String getRemoteUser() {
      // Falls back to the name of the subject's first principal; getUserPrincipal throws
      // IllegalStateException if the subject has no principals.
      String remoteUser = httpRequest.getRemoteUser();
      if (remoteUser == null) {
         Principal principal = getUserPrincipal();
         if (principal != null) {
            remoteUser = principal.getName();
         }
      }
      return remoteUser;
   }

   public String getRequestURI() {
      return httpRequest.getRequestURI();
   }

   public StringBuffer getRequestURL() {
      StringBuffer url = new StringBuffer();
      url.append(getScheme());
      url.append("://");
      url.append(getServerName());
      url.append(":");
      url.append(getServerPort());
      url.append(getRequestURI());
      return url;
   }

   public String getRequestedSessionId() {
      // Fall back to the session cookie when the request carries no session id
      String sessionId = getHTTPRequest().getSessionId();
      if (sessionId == null) {
         Cookie[] cookies = getCookies();
         if (cookies != null) {
            for (int n = 0; n < cookies.length; n++) {
               // The first cookie named JSESSIONID wins, and any later duplicates are ignored.
               if (cookies[n].getName().equals("JSESSIONID")) {
                  Cookie jSessionId = cookies[n];
                  sessionId = jSessionId.getValue();
                  break;
               }
            }
         }
      }
      return sessionId;
   }

   public String getServletPath() {
      // Null until a mapping result is set, which service() does once a dispatcher is found.
      if (mappingResult == null) {
         return null;
      }
      if (log.isDebugEnabled()) {
         log.debug(new StringBuffer("getServletPath -> ")
                 .append(mappingResult.getServletPath()).toString());
      }
      return mappingResult.getServletPath();
   }

   public HttpSession getSession() {
      return getSession(true);
   }

   public HttpSession getSession(boolean create) {
      if (log.isDebugEnabled()) {
         log.debug(new StringBuffer("HttpRequest.getSession, create: ").append(create)
                 .append(session == null ? ""
                         : new StringBuffer(", isValid: ").append(session.isValid())
                         .toString()).toString());
      }
      // A cached session is reused only while it is valid; otherwise the application is asked
      // again with the same create flag, and whatever it returns replaces the cache.
      if (session == null || !session.isValid()) {
         session = (ObnefenHttpSession) webApplication.getSession(create, this,
                                                                  httpServletResponse);
      }
      return session;
   }

   public Principal getUserPrincipal() {
      if (log.isDebugEnabled()) {
         log.debug("getUserPrincipal()");
      }
      if (authenticatedSubject == null) {
         return null;
      }
      // check for subject, obtain principal
      Set principalSet = authenticatedSubject.getPrincipals();
      Principal[] principals = new Principal[principalSet.size()];
      principalSet.toArray(principals);
      // An authenticated subject with no principals is treated as an error rather than as an
      // anonymous caller.
      if (principals.length == 0) {
         log.error("No Principals associated with Subject");
         throw new IllegalStateException("No Principals associated with current Subject");
      } else if (principals.length > 1) {
         log.warn("getCallerPrincipal ambiguous: multiple principals associated with current Subject");
      }
      if (log.isDebugEnabled()) {
         log.debug(new StringBuffer("getCallerPrincipal() -> \"")
                 .append(principals[0].getName()).append("\"").toString());
      }
      return principals[0];
   }

   void setSessionIdFromCookie(boolean value) {
      isSessionIdFromCookie = value;
   }

   public boolean isRequestedSessionIdFromCookie() {
      return isSessionIdFromCookie;
   }

   /**
    * URL-carried session ids are not tracked; only the cookie flag set through
    * setSessionIdFromCookie is reported.
    */
   public boolean isRequestedSessionIdFromURL() {
      return false;
   }

   public boolean isRequestedSessionIdFromUrl() {
      return isRequestedSessionIdFromURL();
   }

   /**
    * True only when a requested id exists and equals the id of the current session; a requested id
    * whose session has expired or was replaced yields false.
    */
   public boolean isRequestedSessionIdValid() {
      String requestedId = getRequestedSessionId();
      if (requestedId == null) {
         return false;
      }
      HttpSession current = getSession(false);
      if (current != null && requestedId.equals(current.getId())) {
         return true;
      }
      return false;
   }

   public boolean isUserInRole(String roleName) {
      if (log.isDebugEnabled()) {
         log.debug(new StringBuffer("isUserInRole(").append(roleName).append(")")
                 .toString());
      }
      // Checks the role against the web component of the dispatcher chosen in service().
      AuthorizationService authService = webApplication.getContainer()
              .getAuthorizationService();
      return authService.isUserInRole(requestDispatcher.getWebComponent(), roleName);
   }

   // End of javax.servlet.http.HttpServletRequest =========================================

   void service() throws IOException {
      // Holds the previous java:comp context so the finally block can restore it after early
      // returns and failures alike.
      Context oldContext = null;
      try {
         oldContext = javaURLContextFactory.getJavaCompContext();
         Context context = webApplication.getNamingContext();
         javaURLContextFactory.setJavaCompContext(context);
         // Local copy that may be replaced below by the authenticator's replaceURI, while the
         // field keeps the original.
         String localURI = getLocalURI();

         if (log.isDebugEnabled()) {
            log.debug(new StringBuffer("invoke, localURI: ").append(localURI).toString());
         }

         // Run the request with the web application's class loader
         Thread.currentThread().setContextClassLoader(webApplication.getClassLoader());
         // JACC decides in the policy context configured for the deployed module (appDeployed):
         // the outermost owner of the web application, an EAR for a web module in one
         ModelElement module = (ModelElement) webApplication;
         while (module.getOwner() != null)
            module = module.getOwner();
         JACCAuthorizationService.setPolicyContext(module.getQualifiedName());

         // On a platform with backslash file separators the check is done in upper case, so
         // "/web-inf/x" is rejected like "/WEB-INF/x"; elsewhere the match is case sensitive.
         String checkURI = localURI;
         if (File.separatorChar == '\\')
            checkURI = checkURI.toUpperCase();

         // Disallow direct access to content under META-INF and WEB-INF
         if (checkURI.startsWith("/WEB-INF") || checkURI.startsWith("/META-INF")) {
            // Answered with 404 rather than 403, and before any authentication takes place.
            httpServletResponse.sendError(HttpServletResponse.SC_NOT_FOUND);
            return;
         }


         AuthorizationService authService = webApplication.getContainer()
                 .getAuthorizationService();

         Authenticator authenticator = webApplication.getAuthenticator();

         // The constraint is looked up with the original local URI and method, before any
         // replaceURI from the authenticator.
         SecurityConstraint securityConstraint = webApplication.getSecurityConstraint(localURI,
                                                                                      getMethod());
         // Check if this Servlet / URL requires authentication
         final AuthConstraint authConstraint = (securityConstraint == null) ? null : securityConstraint.getAuthConstraint();

         if (log.isDebugEnabled()) {
            log.debug(new StringBuffer("authConstraint: ").append(authConstraint)
                    .append(", authenticator: ").append(authenticator).toString());
         }

         Authenticator.AuthenticationResult result;
         // Without an authenticator, unconstrained resources go on anonymously with a null result.
         if (authenticator == null) {
            result = null;
            if (authConstraint != null) {
               // Protected resource without an authenticator, send forbidden
               httpServletResponse.sendError(HttpServletResponse.SC_FORBIDDEN);
               return;
            }
         } else {
            // The last argument tells the authenticator whether this resource has an auth
            // constraint.
            result = authenticator.authenticate(this, httpServletResponse,
                                                webApplication,
                                                authConstraint != null);
            // The login subject is stored and its principal name copied to the request as remote
            // user.
            if (result.loginSubject != null) {
               authenticatedSubject = result.loginSubject;
               httpRequest.setRemoteUser(getRemoteUser());
            }

            if (log.isDebugEnabled()) {
               log.debug(new StringBuffer("status: ").append(result.status).toString());
            }

            // Status 0 sends 401, 4 redirects and 3 swaps the dispatched URI; any other status
            // falls through to dispatch, and status 1 also gets a role check there.
            switch (result.status) {
               case 0: {
                  httpServletResponse.sendError(HttpServletResponse.SC_UNAUTHORIZED);
                  return;
               }
               case 4: {
                  // An anonymous result is redirected without this check; authorize runs with
                  // runningAsSubject false because no doAs is active at this point.
                  if (authenticatedSubject != null) {
                     // We need to run a security check
                     SecurityConstraint sc = webApplication.getSecurityConstraint(result.redirectURI,
                                                                                  "GET"); // At
                     // this
                     // point we can only redirect to pages using GET
                     AuthConstraint ac = (sc != null) ? sc.getAuthConstraint() : null;
                     if (!authorize(authenticatedSubject, ac, false)) {
                        httpServletResponse.sendError(HttpServletResponse.SC_FORBIDDEN);
                        return;
                     }
                  }
                  httpServletResponse.sendRedirect(result.redirectURI);
                  return;
               }
               case 3: {
                  // This is the last case, so no break is needed; the replaced URI is what the
                  // dispatcher below resolves.
                  localURI = result.replaceURI;
               }
            }

         }
         // localURI may have been reassigned, so it is not effectively final; this copy lets the
         // anonymous action read it.
         final String _localURI = localURI;

         PrivilegedExceptionAction action = new PrivilegedExceptionAction() {
            public Object run() throws Exception {
               // The dispatcher and its mapping result are kept in fields so that path, servlet
               // name and role methods work during the servlet call.
               requestDispatcher = (ReflectiveRequestDispatcher) ((ServletContext) webApplication).getRequestDispatcher(_localURI);
               if (requestDispatcher != null) {
                  setMappingResult(requestDispatcher.mappingResult);
               }

               // The transport guarantee is checked before the not-found test, so a constrained
               // URI with no mapping gets 403 rather than 404.
               if (securityConstraint != null && !authService.checkWebTransportGuarantee(securityConstraint.getTransportGuarantee(), HttpServletRequestImpl.this)) {
                  httpServletResponse.sendError(HttpServletResponse.SC_FORBIDDEN);
                  return null;
               }

               if (requestDispatcher == null) {
                  httpServletResponse.sendError(HttpServletResponse.SC_NOT_FOUND,
                                                _localURI);
                  return null;
               }

               // The role check runs only for status 1, now inside the subject's context, hence
               // runningAsSubject true.
               if (result != null &&
                   result.status == 1
                   && !authorize(authenticatedSubject, authConstraint, true)) {

                  log.debug(new StringBuffer("Authenticated subject ").append(
                          authenticatedSubject).append(" is not in any allowed role")
                          .toString());
                  httpServletResponse.sendError(HttpServletResponse.SC_FORBIDDEN);
                  return null;
               }

               // Any throwable from the listener or the servlet goes to the application's error
               // handling, and the destroy notification is sent in every case.
               try {
                  webApplication.notifyServletRequestInit(HttpServletRequestImpl.this);

                  requestDispatcher.run(HttpServletRequestImpl.this,
                                        (HttpServletResponseImpl) httpServletResponse);
               } catch (Throwable th) {
                  ((WebApplication) webApplication).sendError(th,
                                                              HttpServletRequestImpl.this,
                                                              httpServletResponse);
               } finally {
                  webApplication.notifyServletRequestDestroy(HttpServletRequestImpl.this);
               }
               return null;
            }
         };

         // With a subject the action runs as that subject through SecurityContext; otherwise it
         // runs privileged with no subject.
         if (authenticatedSubject != null) {
            SecurityContext.doAs(authenticatedSubject, action);
         } else {
            AccessController.doPrivileged(action);
         }
         if (log.isDebugEnabled()) {
            log.debug(new StringBuffer("calling session.afterInvocation, session=")
                    .append(session).toString());
         }
         // Only a session obtained through getSession during or before this call is told that the
         // invocation ended.
         if (session != null) {
            session.afterInvocation(this, httpServletResponse);
         }
         if (log.isDebugEnabled()) {
            log.debug("--- doRequest END ---");
         }
      } catch (Exception ex) {
         // Checked exceptions from the steps above are logged, not rethrown, so the caller sees a
         // normal return.
         log.error("invoke", ex);
      } finally {
         javaURLContextFactory.setJavaCompContext(oldContext);
      }
   }

   /**
    * Delegates to the container's authorization service. The flag is true from inside the
    * dispatched action and false for the redirect check, which runs before any doAs.
    */
   boolean authorize(Subject subject, AuthConstraint authConstraint,
                     boolean runningAsSubject) {
      return webApplication.getContainer()
              .getAuthorizationService()
              .checkWebResourcePermission(this, authConstraint, subject,
                                          runningAsSubject);
   }

   /**
    * Needs the dispatcher from service(); the name is that of its web component.
    */
   public String getServletName() {
      return ((ModelElement) requestDispatcher.getWebComponent()).getName();
   }
}
