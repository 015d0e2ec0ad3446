package com.obnefen.eas.web.model;

import com.obnefen.eas.api.metamodel.JSPComponent;
import com.obnefen.eas.api.metamodel.WebConApplication;
import com.obnefen.eas.web.container.ReflectiveRequestDispatcher;
import com.obnefen.util.SingleThreadPrintWriter;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;

import javax.servlet.RequestDispatcher;
import javax.servlet.Servlet;
import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpServletResponseWrapper;
import javax.servlet.http.HttpSession;
import javax.servlet.jsp.JspWriter;
import javax.servlet.jsp.PageContext;
import javax.servlet.jsp.el.ExpressionEvaluator;
import javax.servlet.jsp.el.VariableResolver;
import javax.servlet.jsp.tagext.BodyContent;

import org.apache.log4j.Category;

/**
 * PageContext implementation used by JSP pages running in a WebConApplication.
 */
public class DefaultPageContext extends PageContext {
	
    public DefaultPageContext() {
    }

    protected Servlet        servlet;
    protected ServletRequest request;
    protected ServletResponse response;
    protected String         errorPageURL;
    protected boolean        needsSession;
    protected int            bufferSize;
    protected boolean        autoFlush;
    protected boolean        included;
    protected WebConApplication     application;
    protected JspWriter      out;

    /**
     * The evaluator and resolver are built before initialize() runs. Expression compilation reads
     * the application field, so it only works after initialize().
     */
    protected ExpressionEvaluator expressionEvaluator = new ExpressionEvaluatorImpl(this);

    protected VariableResolver   variableResolver = new VariableResolverImpl(this);

    // Page attributes
    protected HashMap  pageAttributes;

    /**
     * Created lazily. Every page-scope read and write goes through this method.
     */
    protected HashMap getPageAttributes () {
        if (pageAttributes == null) {
            pageAttributes = new HashMap ();
        }
        return pageAttributes;
    }
    
    static final Category log = Category.getInstance(DefaultPageContext.class);
    
    /** 
     * Initializes an uninitialized PageContext so that it can be used by a JspPage
     * object to service a request.
     * <p>This method is typically called from JspFactory.getPageContext() in 
     * order to initialize a newly instantiated PageContext.</p>
     */
    public void initialize(
            Servlet        servlet, 
            ServletRequest request, 
            ServletResponse response, 
            String         errorPageURL, 
            boolean        needsSession, 
            int            bufferSize, 
            boolean        autoFlush)
    throws IOException, IllegalStateException, IllegalArgumentException {

        this.servlet      = servlet;
        this.request      = request;
        this.response     = response;
        this.errorPageURL = errorPageURL;
        this.needsSession = needsSession;
        this.bufferSize   = bufferSize;
        this.autoFlush    = autoFlush;

        // The servlet's context must be a WebConApplication, or this cast throws. The application
        // scope and the EL compile classpath both depend on it.
        application = 
            (WebConApplication) servlet.getServletConfig().getServletContext();
    
        // Create proper JspWriter
        out = new DefaultJspWriter(bufferSize, autoFlush, (HttpServletResponse)response);
    }


    /** Called by the Container
     *  Release all resources
     */
    public void release() {
        // Resets the fields to their defaults: session needed, buffer 8192, autoflush on. Page
        // attributes are kept.
        servlet  = null;
        request  = null;
        response = null;
        errorPageURL = null;
        needsSession = true;
        bufferSize = 8192;
        autoFlush = true;
        application = null;

        // release() must follow initialize(), because out is dereferenced here. A close failure is
        // swallowed so that the writer is still released.
        try {
            out.close();
        }
        catch (IOException ioe) {
            // Ignore
        }

        if (out instanceof DefaultJspWriter) {
            DefaultJspWriter oout = (DefaultJspWriter)out;
            oout.release();                                                    
        }
    
        out = null;
    }

    /**
     * Registers the specified attribute and its corresponding value with this page context in the page scope.
     * <p>
     * <b>Note:</b> This implementation is not identical to the method described in
     * the <code>javax.servlet.jsp.PageContext</code> interface. This method
     * does only use and modify the internal page attribute list. Use the other version
     * of <code>setAttribute</code> to update other contexts.
     * 
     * @param name Name of the attribute
     * @param attribute Attribute value to set
     */
    public void setAttribute(String name, Object attribute) {

        if (name == null) {
            throw new NullPointerException("Name is null");
        }

        // A null value removes the name from page scope instead of storing null. This keeps nulls
        // out of the page map.
        if (attribute == null) {
            removeAttribute(name, PAGE_SCOPE);
        }
        else {
            getPageAttributes().put(name, attribute);
        }
    }

    /**
     * Stores the specified object as an attribute of this PageContext in the specified
     * scope. If the given name duplicates one of those accessed by the 
     * <code>findAttribute</code> method, then the new value must be accessed using 
     * <code>getAttribute</code>.
     */
    public void setAttribute(String name, Object o, int scope) {

        if (name == null) {
            throw new NullPointerException("Name is null");
        }

        if (o == null) {
            removeAttribute(name, scope);
        }
        else {
            switch (scope) {
                case PAGE_SCOPE:
                    getPageAttributes().put(name, o);
                    break;
                case REQUEST_SCOPE:
                    request.setAttribute(name, o);
                    break;
                case SESSION_SCOPE:
                    {
                        // The session is never created here. Using session scope without an
                        // existing session throws IllegalStateException.
                        HttpSession session = getSession(false);
                        if (session == null) {
                            throw new IllegalStateException("No current session");
                        }
                        session.setAttribute(name,o);
                        break;
                    }
                case APPLICATION_SCOPE:
                    application.setAttribute(name,o);
                    break;
                default:
                    throw new IllegalArgumentException("Invalid scope: " + scope);
            }
        }
    }

    /**
     * Return the object associated with the respective name in the page scope.
     * <P>
     * <b>Note:</b> This implementation is not identical to the method described in
     * the <code>javax.servlet.jsp.PageContext</code> interface. This method
     * does only use the internal page attribute list. Use the other version
     * of <code>getAttribute</code> to read other contexts. The behaviour
     * does not differ from that of <code>setAttribute()</code>.
     */
    public Object getAttribute(String name) {

        if (name == null) {
            throw new NullPointerException("Name is null");
        }

        return getPageAttributes().get(name);

    }

    /**
     * Return the object associated with the respective name in the 
     * specified scope or null if no such object exist.
     */
    public Object getAttribute(String name, int scope) {

        if (name == null) {
            throw new NullPointerException("Name is null");
        }

        switch (scope) {
            case PAGE_SCOPE:
                return (getPageAttributes().get(name));
            case REQUEST_SCOPE:
                return (request.getAttribute(name));
            case SESSION_SCOPE:
                {
                    HttpSession session = getSession(false);
                    if (session == null) {
                        throw new IllegalStateException("No current session");
                    }
                    return (session.getAttribute(name));
                }
            case APPLICATION_SCOPE:
                return ( application.getAttribute(name) );
            default:
                throw new IllegalArgumentException("Invalid scope: " + scope);
        }
    }
	
    /**
     *  Check if an attribute exist in the following order :
     *			1) page scope
     *			2) request scope
     *			3) session scope
     *			4) application scope
     *  returns the attribute object or null if the attribute is not found.
     */
    public Object findAttribute(String name) {
        if (name == null) {
            throw new NullPointerException("Name is null");
        }

        // The first non-null value wins, in page, request, session, application order. A missing
        // session is skipped rather than treated as an error.
        Object obj = getPageAttributes().get(name);
        if (obj == null) {
            obj = request.getAttribute(name);
        }
        if (obj == null) {
            HttpSession session = getSession(false);
            if (session != null) {
                obj = session.getAttribute(name);
            }
        }
        if (obj == null) {
            obj = application.getAttribute(name);
        }

        return obj;
    }


    public void removeAttribute(String name) {
        // A scope of 0 means the name was not found anywhere. Only the first scope that holds the
        // name is cleared, and copies in later scopes remain.
        int scope = getAttributesScope(name);
        if (scope != 0) {
            removeAttribute(name, scope);
        }
    }

    public void removeAttribute(String name, int scope) {
        if (name == null) {
            throw new NullPointerException("Name is null");
        }
        
        switch (scope) {
            case PageContext.PAGE_SCOPE:
                getPageAttributes().remove(name);
                break;
            case PageContext.REQUEST_SCOPE:
                request.removeAttribute(name);
                break;
            case PageContext.SESSION_SCOPE:
                {
                    HttpSession session = getSession(false);
                    if (session == null) {
                        throw new IllegalStateException("No current session");
                    }
                    session.removeAttribute(name);
                    break;
                }
            case PageContext.APPLICATION_SCOPE:
                application.removeAttribute(name);
                break;
            default:
                throw new IllegalArgumentException("Invalid scope: " + scope);
        }
    }

    public int getAttributesScope(String name) {

        if (name == null) {
            throw new NullPointerException("name is null");
        }

        Object obj = getPageAttributes().get(name);
        if (obj == null) {
            obj = request.getAttribute(name);
            if (obj == null) {
                // Like the other lookups, a missing session is skipped and never created here.
                HttpSession session = getSession(false);
                obj = (session != null) ? session.getAttribute(name) : null;
                if (obj == null) {
                    obj = application.getAttribute(name);
                    if (obj == null) {
                        return 0;
                    }
                    else {
                        return APPLICATION_SCOPE;
                    }
                }
                else {
                    return SESSION_SCOPE;
                }
            }
            else {
                return REQUEST_SCOPE;
            }
        }
        else {
            return PAGE_SCOPE;
        }
    }

    /** 
     * Enumerates the names of all attributes in the given scope.
     */
    public Enumeration getAttributeNamesInScope(int scope) {
        switch (scope) {
            case PAGE_SCOPE:
                // Copies the keys into a Hashtable, so the enumeration is a snapshot unaffected by
                // later page-scope changes.
                return new Hashtable (getPageAttributes()).keys();
            case REQUEST_SCOPE:
                return request.getAttributeNames();	
            case SESSION_SCOPE:
                {
                    HttpSession session = getSession(false);
                    if (session == null) {
                        throw new IllegalStateException("No current session");
                    }
                    return session.getAttributeNames();
                }
            case APPLICATION_SCOPE:
                return application.getAttributeNames();
	
            default:
                throw new IllegalArgumentException("Invalid scope: " + scope); 
        }
    }
    


    public JspWriter getOut() {
        return out;
    }
    
    /** Implements {@link PageContext#getSession()} */
    public HttpSession getSession() {
    	return getSession(true);
    }

    /**
     * Internal accessor for the session scope.
     * Used by the attribute methods to reach the session of the current request.
     */
    protected HttpSession getSession(boolean create) {
        // The request must be an HttpServletRequest, or this cast throws.
        return ( ( (HttpServletRequest) request ).getSession(create) );
    }

    public Object getPage() {
        return servlet;
    }

    /** Implements {@link PageContext#getRequest()}. */
    public ServletRequest getRequest() {  
    	return request;
    }

    /** Implements {@link PageContext#getResponse()}. */
    public ServletResponse getResponse() {
    	return response;
    }

    /** Implements {@link PageContext#getException()}. */
    public Exception getException() {
    	// Reads the attribute that handlePageException stores before dispatching to the error
    	// page.
    	return (Exception) request.getAttribute("javax.servlet.jsp.jspException");
    }
    

    /** Implements {@link PageContext#getServletConfig()}. */
    public ServletConfig getServletConfig() {
        return servlet.getServletConfig();
    }

    /** Implements {@link PageContext#getServletContext()}. */
    public ServletContext getServletContext() {
    	return application;
    }

    /**
     * Forwards the current ServletRequest and ServletResponse to another active component in the application.
     */
    public void forward(String relativeUrlPath) throws ServletException, IOException {
        if (log.isDebugEnabled()) {
            log.debug("forward: "+relativeUrlPath);
        }

        // Make sure output is empty
        try {	
            // The buffered page output is discarded before forwarding. A clear() that fails with
            // IOException means output was already flushed, so the forward is refused.
            out.clear();
        }
        catch (IllegalStateException ex) {
            // Ignore
        }
        catch (IOException ex) {
            throw new IllegalStateException("Cannot forward - contents already flushed");
        }

        RequestDispatcher dispatcher = request.getRequestDispatcher(relativeUrlPath);
        dispatcher.forward(request, response);
    }


    /** 
     * Includes the resource with the specified relativeUrlPath, flushing the current output first. 
     */
    public void include(String relativeUrlPath) throws ServletException, IOException {
        include(relativeUrlPath, true);
    }
    

    /** Includes the resource, optionally flushing the current output first. */
    public void include(String relativeUrlPath, boolean flush) throws IOException, ServletException {
        if (log.isDebugEnabled()) {
            log.debug("include: "+relativeUrlPath);
        }
        
        // Try and determine the current path
        String currentPath;
        try {
            // Our own JSP components know their file name
            JSPComponent config = (JSPComponent)servlet.getServletConfig();
            currentPath = config.getJSPFilename();
        }
        catch (ClassCastException e) {
            // Otherwise use the include attributes or the servlet path
            currentPath = (String)request.getAttribute("javax.servlet.include.servlet_path");
            if (currentPath == null) {
                currentPath = ((HttpServletRequest)request).getServletPath();
            }
        }
    
        // If its a relative path - we expand it using the current path
        if (!relativeUrlPath.startsWith("/") && (currentPath != null)) {
            int index;
            if ((index = currentPath.lastIndexOf("/")) != -1) {
                relativeUrlPath = currentPath.substring(0,index) + "/" + relativeUrlPath;
            }
        }

        RequestDispatcher rd = request.getRequestDispatcher(relativeUrlPath);
        // The dispatcher must be a ReflectiveRequestDispatcher, or this cast throws.
        ReflectiveRequestDispatcher dispatcher = (ReflectiveRequestDispatcher)rd;
    
        // A BodyContent is never flushed, because its content must stay buffered for the enclosing
        // tag.
        if (flush && !(out instanceof BodyContent)) {
            out.flush();
        }
        // Route the included output through the current JspWriter
        final PrintWriter wrappedWriter = new SingleThreadPrintWriter(out);
        // Included output goes through the current out, so it stays in order with the page output,
        // even inside a body.
        ServletResponse wrappedResponse = new HttpServletResponseWrapper((HttpServletResponse) response) {
        	public PrintWriter getWriter() {
        		return wrappedWriter;
        	}
        };
    
        dispatcher.include(request, wrappedResponse);
    }

    public void handlePageException(Exception e) throws ServletException, IOException {
        handlePageException((Throwable)e);
    }
    
    /** Called by the compiled page. */
    public void handlePageException(Throwable t) throws ServletException, IOException {
        if (log.isDebugEnabled()) {
            log.debug("handlePageException", t);
        }
        
        // Check for an included page
        Object included = request.getAttribute("javax.servlet.include.request_uri");
    
        // Handle ServletExceptions
        if ((included != null) && (t instanceof ServletException)) {
            // Rethrow the original exception
            throw (ServletException)t;
        }
        else {
            // Stored before dispatching, so the error page can read it through getException().
            request.setAttribute("javax.servlet.jsp.jspException", t);

            // Forward to the page error handler
		    if (errorPageURL != null) {
	            log.error("Page exception", t);
		    	// Included pages include the error page, and top-level pages forward to it.
		    	if (included != null) {
		    		include(errorPageURL);
		    	}
		    	else {
		    		forward(errorPageURL);
		    	}
		    	return;
		    }
		    else {
		    	// With no error page, IOException, ServletException and unchecked throwables are
		    	// rethrown as they are. Any other throwable is wrapped in a ServletException.
		    	if (t instanceof java.io.IOException) {
					throw (java.io.IOException)t;
		    	}
		    	else if (t instanceof javax.servlet.ServletException) {
					throw (javax.servlet.ServletException)t;
		    	}
		    	else if (t instanceof java.lang.Error) {
		    		throw (java.lang.Error)t;
		    	}
		   		else if (t instanceof java.lang.RuntimeException) {
		    		throw (java.lang.RuntimeException)t;
		    	}
		        else {
		            throw new ServletException("Page exception", t);
		        }
		    }
        }
    }

    
    /**
     * Returns a new BodyContent object wrapping the current writer and
     * makes it the current out.
     * 
     * @return BodyContent a BodyContent object.
     */
    public BodyContent pushBody() {
    	JspWriter previous = out;
    	// Each push wraps the current writer. Pushes and pops must pair up, because the chain of
    	// enclosing writers is the only stack.
    	out = new DefaultBodyContent(previous);
    	// The two-argument setAttribute updates page scope only.
    	setAttribute("javax.servlet.jsp.jspOut", out);
    	return (BodyContent) out;
    }

    /**
     * Returns the previous JspWriter saved by pushBody and makes it the current out.
     * 
     * @throws IllegalStateException - if the current writer is not a BodyContent.
     * @return the enclosing JspWriter.
     */			
    public JspWriter popBody() {
    	BodyContent bc;
    	try {
    		bc = (BodyContent)out;
    	} catch (ClassCastException ex) {
    		// Popping when out is not a BodyContent means there are more pops than pushes.
    		throw new IllegalStateException("BodyContent stack is empty");
    	}
    	
    	out = bc.getEnclosingWriter();
    	setAttribute("javax.servlet.jsp.jspOut", out);
    	
    	return out;
    }

    public ExpressionEvaluator getExpressionEvaluator() {
        return expressionEvaluator;
    }

    public VariableResolver getVariableResolver() {
        return variableResolver;
    }
}
