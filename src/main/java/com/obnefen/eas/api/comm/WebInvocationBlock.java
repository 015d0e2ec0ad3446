package com.obnefen.eas.api.comm;

import com.obnefen.eas.api.metamodel.WebComponent;
import com.obnefen.eas.api.metamodel.WebConApplication;
import com.obnefen.util.ByteString;

import java.net.Socket;
import java.security.Principal;

import javax.servlet.ServletInputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * The protocol specific implemantations may access the http content
 * by checking if the invocation block implements the protocol specific
 * interface, like "HttpInvocationBlock".
 *
 */
public interface WebInvocationBlock extends InvocationBlock {

    /**
     * Returns the HTTP method of the invocation. For HTTP:GET and HTTP:POST
     * it should return "GET" and "POST" respectively.
     * <p/>
     * This method is required for web invocations.
     */
    public String getMethod();

    /**
     * Get the requested URI. This string is the http-encoded version of the
     * requested URI. The string follows the following syntax:
     * <p/>
     * &lt;path&gt;?&lt;param-spec&gt;#&lt;anchor&gt;
     * <p/>
     * or
     * <p/>
     * &lt;path&gt;#&lt;anchor&gt;
     */
    public String getURI();

    /**
     * Set the protocol of the request.
     */
    public void setProtocol(String protocol);

    /**
     * Get the protocol specification e.g. "HTTP/1.0". The string is
     * suited for logging conent.
     */
    public String getProtocol();

    /**
     * Get the request header lines. The HTTP interceptor may choose to stuff
     * stuff the array of offsets and buffer chain into its own data structures.
     * If the result for some reason select to read the request body, it should
     * call discard() on the array and elements to notify the container that the
     * buffers has been leased for other purposes.
     * <p/>
     * The first entry included in the returned array contains
     * the request line (i.e. "GET /foo/Bar HTTP/1.0",
     * "POST /ABC HTTP/1.1" etc). The following entries are actual
     * HTTP header lines.
     *
     * @return All received HTTP header lines (including the request line)
     *         is returned.
     */
    public ByteString[] getHeaderLines();

    /**
     * Returns the stream used for reading the body of the request.
     *
     * @return the input stream.
     */
    public ServletInputStream getServletInputStream();

    /**
     * Sets the WebApplication that handles this invocation block.
     */
    public void setWebApplication(WebConApplication application);


    /**
     * Returns the WebApplication that handles this invocation block.
     */
    public WebConApplication getWebApplication();


    /**
     * Sets the user exception of this invocation block.
     */
    public void setUserException(Throwable exception);


    /**
     * Requests a user exception that has been explicitly thrown by the
     * implementation bean or an unchecked runtime exception (RuntimeException)
     * of type EJBException.
     *
     * @return a user exception
     */
    public Throwable getUserException();


    /**
     * Sets the system exception of this invocation block.
     */
    public void setSystemException(Throwable exception);


    /**
     * Gets the system exception that has been set on this invocation block.
     * May either be an internal http exception like NotFound, BadRequestexception
     * etc. in case the http processing failed, or it may be a 
     * proper InternalServerError.
     */
    public Throwable getSystemException();


    /**
     * Gets the host server name to which the request was sent.
     * The servername is the first part of the Host+Uri
     * requested. e.g. if you request http://www.host.example/app the
     * "www.host.example" will be returned my this method
     */
    public String getServerName();

    /**
     * Gets the host server port to which the request was.
     */
    public int getServerPort();

    /**
     * Gets the default host which can be used when creating absolute
     * url's to the webcontainer. For the address "http://www.host.example/app"
     * the "http://www.host.example" will be returned.
     */
    public String getDefaultHost();

    /**
     * Returns the HTTP request.
     *
     * @return the servlet request object.
     */
    public HttpServletRequest getRequest();

    /**
     * Returns the HTTP response.
     *
     * @return the servlet response object.
     */
    public HttpServletResponse getResponse();

    /**
     * The socket used to send the request
     *
     * @return the socket object used for communication
     */
    public Socket getSocket();

    /**
     * Checks whether the remote user is a member of the specified role.
     *
     * @param role the name of the role to test membership for.
     * @return true if the remote user is a member of the role
     * @see HttpServletRequest#isUserInRole(java.lang.String)
     */
    public boolean isUserInRole(String role);

    /**
     * Get the Principal of the remote user of the processed webrequest
     *
     * @return the remote user principal
     */
    public Principal getUserPrincipal();

    /**
     * Return the instance of the invoked web component.
     *
     * @return the component instance
     */
    public WebComponent getWebComponent();

    /**
     * Returns the URL scheme of the http-request e.g. "http" or "https"
     */
    public String getScheme();

}
