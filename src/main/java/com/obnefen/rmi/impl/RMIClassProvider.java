/*
 * Serves Java class files over HTTP from the RMI state's class loader. A request is accepted only
 * if its URI starts with the configured path and ends in ".class"; the prefix is stripped and the
 * rest is used as the resource name. Each request is handled by a fresh GetClass, which runs the
 * lookup inside AccessController.doPrivileged. A missing prefix, a non-class suffix or a missing
 * resource each gets a 404. Found class data is buffered in full so its length can be set before
 * the body is written.
 */
package com.obnefen.rmi.impl;

import com.obnefen.eas.api.http.HTTPHandler;
import com.obnefen.eas.api.http.HTTPRequest;
import com.obnefen.eas.api.http.HTTPResponse;
import com.obnefen.util.StreamUtil;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.log4j.Category;

public class RMIClassProvider implements HTTPHandler
{
	/**
	 * One logger shared by every provider; debug messages are built only when debug logging is
	 * enabled.
	 */
	static Category log = Category.getInstance(RMIClassProvider.class);
        /**
         * Supplies the class loader used for lookups and the name shown by toString.
         */
        final RMIState state;

    	/**
	 * The path of the URL from which this class provider loads class files.
	 */
	final String _url_path;

	/**
	 * Creates a class provider for the URL path <code>url_path</code>
	 * using RMI state <code>state</code>
	 */
	public RMIClassProvider(String url_path, RMIState state)
	{
		_url_path = url_path;
                this.state = state;
	}

	/**
	 * Services a request in HTTP format.
	 */
	public void service(HTTPRequest request, HTTPResponse response)
	{
            // The request and response are bound into a new GetClass per call, so no state is
            // shared between concurrent requests.
            new GetClass(request, response).execute();
	}

	/**
	 * Callback for before sending response header.
	 */
	public void beforeWriteResponseHeader()
	{
            
	}

        /**
         * execute() passes this object to doPrivileged, which calls run() with this code's own
         * permissions rather than those of its callers on the stack.
         */
        class GetClass implements java.security.PrivilegedAction
        {
            HTTPRequest request;
            HTTPResponse response;
            GetClass(HTTPRequest req,
                     HTTPResponse resp)
            {
                request = req;
                response = resp;
            }

            public void execute()
            {
                // run() returns null on every path, so the result of doPrivileged is ignored.
                java.security.AccessController.doPrivileged(this);
            }

            public Object run()
            {
                String uri = request.getRequestURI();
                InputStream source = null;
                OutputStream resp_out = null;

                if (log.isDebugEnabled()) {
                    log.debug("attempting loading of class " + uri +
                              " from " + request.getRemoteHost());
                }

                try
                {
                    // Check that request begins with expected url path
                    if (!uri.startsWith(_url_path))
                    {
                        response.sendError(404, "Bad request prefix.");
                        return null;
                    }

                    // Trim request to class path
                    uri = uri.substring(_url_path.length());

                    // Check that request is for a class file.
                    if (!uri.endsWith(".class"))
                    {
                        // The prefix has already been stripped: with _url_path "/classes/" and URI
                        // "/classes/a/B.class", the name checked here and later looked up is
                        // "a/B.class".
                        response.sendError(404, "Requested resource is not a class.");
                        return null;
                    }

                    byte[] buf = new byte[2048];

                    // Request is ok.
                    if (log.isDebugEnabled()) {
                        log.debug("request OK: " + uri);
                    }
            
                    
                    // Look up the class file through the RMI class loader.
                    ClassLoader classloader = state.getClassLoader();
                    // The stripped URI is used directly as a resource path; a null result means
                    // the loader could not find it.
                    source = classloader.getResourceAsStream(uri);

                    // Could not obtain class.
                    if (source == null)
                    {
                        log.debug("did not find class data for " + uri);
                        response.sendError(404, "class not found");
                        return null;
                    }

                    if (log.isDebugEnabled()) {
                        log.debug("found class data for " + uri);
                    }
                               
                    resp_out = response.getOutputStream();
                    if (log.isDebugEnabled()) {
                        log.debug("got output stream");
                    }

                    response.setContentType("application/java");
                    // The whole class is copied into memory first so the exact byte count is
                    // known; the content length must be set before any body bytes are written.
                    ByteArrayOutputStream class_data = new ByteArrayOutputStream();
                    StreamUtil.copyStream(source, class_data);
                    response.setContentLength(class_data.size());

                    if (log.isDebugEnabled()) {
                        log.debug("wrote header");
                    }

                    class_data.writeTo(resp_out);

                    if (log.isDebugEnabled()) {
                        log.debug("done reading class data");
                    }

                }
                catch (IOException e)
                {
                    // An IOException from any step is only logged; no error status is sent from
                    // here, so the client may receive a partial or empty response.
                    log.error("", e);
                    if (log.isDebugEnabled()) {
                        log.debug("got io exception");
                    }
                }
                finally
                {
                    // Close source stream if it was opened.
                    if (source != null) {
                        // A failure while closing is swallowed so the response stream below is
                        // still closed.
                        try { source.close(); } catch (IOException e) {}
                    }

                    // Close response stream if it was opened.
                    if (resp_out != null) {
                        try { resp_out.close(); } catch (IOException e) {}
                    }
                }
                return null;
            }
        }


	public String toString()
	{
            // Identifies the provider by the RMI state's name, not by its URL path.
            return "RMIClassProvider for " + state.getName();
	}
}
