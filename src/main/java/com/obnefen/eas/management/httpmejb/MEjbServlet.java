/*
 * Serves JMX operation calls over HTTP, with both GET and POST going through doPost. doPost reads
 * the target object name, operation name and signature from request parameters, and a serialized
 * Object[] of arguments from the request body. It resolves the MBeanServer once through the web
 * container's J2EEManagementService and invokes the operation. It then writes either the result or
 * an exception object back as one serialized object, so invocation failures reach the client as a
 * return value rather than an HTTP error.
 */
package com.obnefen.eas.management.httpmejb;

import com.obnefen.eas.api.container.WebContainer;
import com.obnefen.eas.api.service.J2EEManagementService;
import com.obnefen.eas.web.container.HttpServletRequestImpl;

import java.beans.beancontext.BeanContextServices;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.rmi.RemoteException;
import java.util.TooManyListenersException;

import javax.management.MBeanException;
import javax.management.MBeanServer;
import javax.management.MalformedObjectNameException;
import javax.management.ObjectName;
import javax.management.RuntimeErrorException;
import javax.management.RuntimeMBeanException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Category;

/**
 * Minimal sample how to implement/use HTTP Management. It handles only basic
 * invocation. Does not handle 'transactions' or 'notifications'!
 */
public class MEjbServlet extends HttpServlet {
	private static final Category log = Category.getInstance(MEjbServlet.class);

	/**
	 * Cached after the first successful lookup in getMBeanServer and shared by all requests to
	 * this servlet instance.
	 */
	private MBeanServer mBeanServer;

	@Override
	public void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException {
		doPost(request, response);
	}

	@Override
	public void doPost(HttpServletRequest request, HttpServletResponse response) throws IOException {
		// ObjectName.
		ObjectName objectName;
		// HttpBasedManagementProxy encodes the query's values in UTF-8.
		request.setCharacterEncoding("UTF-8");
		try {
			String name = request.getParameter("objectName");
			// A malformed name is raised as an IOException with the original as its cause, so the
			// request fails before the body is read and no serialized result is sent.
			objectName = new ObjectName(name);
		}
		catch (MalformedObjectNameException e) {
			IOException ex = new IOException("Malformed object name");
			ex.initCause(e);
			throw ex;
		}

		// Operation name.
		String operationName = request.getParameter("operationName");

		// Signature.
		String[] signature = request.getParameterValues("signature");

		// Absent signature parameters mean an empty signature, that is, an operation that takes no
		// arguments.
		if (signature == null) {
			signature = new String[0];
		}

		// Parameters.
		ObjectInputStream objectIn = new ObjectInputStream(request.getInputStream());
		Object[] params;
		try {
			// The body must begin with a serialized Object[] of arguments matching the signature
			// order; a class unknown to this server becomes an IOException below.
			params = (Object[]) objectIn.readObject();
		}
		catch (ClassNotFoundException e) {
			IOException ex = new IOException("Error reading parameters");
			ex.initCause(e);
			throw ex;
		}

		// Invoke.
		getMBeanServer(request);

		if (log.isDebugEnabled()) {
			log.debug("Invoking " + objectName + "." + operationName);
		}

		// Each outcome of the invoke, normal or failing, ends up in result, so the response
		// carries exactly one serialized object.
		Object result;
		try {
			result = mBeanServer.invoke(objectName, operationName, params, signature);
		}
		catch (RuntimeErrorException e) {
			e.getTargetError().printStackTrace();
			// An Error thrown inside the MBean is printed on the server and sent back only as text
			// inside a RemoteException, not as the Error object itself.
			result = new RemoteException("Error: " + e.getTargetError());
		}
		catch (RuntimeMBeanException e) {
			// A runtime exception from the MBean is rewrapped as an MBeanException, the checked
			// type JMX uses for exceptions thrown by an MBean operation.
			MBeanException mex = new MBeanException(e.getTargetException());
			try {
				mex.initCause(e.getTargetException());
			}
			catch (IllegalStateException ex) {
				// cause already set; keep the exception as is
			}

			result = mex;
		}
		catch (Exception ex) {
			// Other exceptions from invoke, such as an unknown instance or a reflection failure,
			// are returned unchanged.
			result = ex;
		}

		// Return.
		ObjectOutputStream objectOut = new ObjectOutputStream(response.getOutputStream());
		objectOut.writeObject(result);
		// Closing the stream flushes the serialized object into the response.
		objectOut.close();
	}

	/**
	 * Dynamically get MBeanServer.
	 * 
	 * @param request the current request, used to reach the web container
	 * @return the MBeanServer, or null if the management service could not be discovered
	 */
	private MBeanServer getMBeanServer(HttpServletRequest request) {
		if (mBeanServer == null) {
			synchronized (this) {
				// Checked again inside the lock so that concurrent first requests perform the
				// lookup only once.
				if (mBeanServer == null) {
					// The cast requires the request to be the container's own
					// HttpServletRequestImpl, which exposes the web application and its container.
					WebContainer container = ((HttpServletRequestImpl) request).getWebApplication().getContainer();
					BeanContextServices bcs = (BeanContextServices) container.getBeanContext();

					// J2EEMBeanServer.
					try {
						J2EEManagementService j2eeManagementService = (J2EEManagementService) bcs.getService(container, new Object(), J2EEManagementService.class, null, container);
						mBeanServer = j2eeManagementService.getMBeanServer();
					}
					catch (TooManyListenersException ex) {
						// On failure the field stays null, so the next request tries the lookup
						// again.
						log.error("Unable to discover J2EEManagementService", ex);
					}
				}
			}
		}
		return mBeanServer;
	}
}
