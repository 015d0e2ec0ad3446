/*
 * Loads the servlet class that a port component's servlet reference names and calls its operations
 * by reflection on an object created at construction. init finds the matching ServletComponent in
 * the web application, loads its class through the thread's context class loader and instantiates
 * it. Each invoke looks up the operation method by the operation's local name and parameter types
 * and calls it through invokeMethod. When the object implements ServiceLifecycle, each invoke also
 * calls init(Object) with the endpoint context before the operation and destroy() after it. One
 * invoke derives parameter types from WSDL parts and returns the raw result; the other reads the
 * signature from request operation info and returns response info carrying the result, the
 * arguments and any recorded exception.
 */
package com.obnefen.jaxrpc.server;

import com.obnefen.eas.api.metamodel.NameTypePredicate;
import com.obnefen.eas.api.metamodel.Namespace;
import com.obnefen.eas.api.metamodel.PortComponent;
import com.obnefen.eas.api.metamodel.ServletComponent;
import com.obnefen.eas.api.metamodel.ServletReference;
import com.obnefen.eas.api.metamodel.WebApplication;
import com.obnefen.eas.api.metamodel.WebComponent;
import com.obnefen.jaxrpc.encoding.OperationInfo;
import com.obnefen.jaxrpc.encoding.ServerRequestOperationInfo;
import com.obnefen.jaxrpc.encoding.ServerResponseOperationInfo;
import com.obnefen.jaxrpc.metamodel.wsdl.WSDLDefinition;
import com.obnefen.jaxrpc.metamodel.wsdl.WSDLPart;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import javax.xml.namespace.QName;
import javax.xml.rpc.server.ServiceLifecycle;
import javax.xml.rpc.server.ServletEndpointContext;

public class ClassServiceImplComponent implements ServiceImplComponent {

	protected PortComponent portComponent;
	protected WebApplication webApplication;
	protected Object componentObject;
	protected WSDLDefinition wsdlMetaModel;
	protected ServletEndpointContext servletEndpointContext;
	/**
	 * Set once by init and read by both invoke methods to decide whether the lifecycle init and
	 * destroy calls are made around each operation.
	 */
	protected boolean implementsServiceLifecycleInterface;
	/**
	 * Class references filled on first use and then shared by every instance, so later lookups
	 * skip Class.forName.
	 */
	static Class<?> servletComponentClass;
	static Class<?> objectClassCache;

	public ClassServiceImplComponent(PortComponent portComponent,
			WebApplication webApplication, WSDLDefinition wsdlMetaModel,
			ServletEndpointContext servletEndpointContext) {
		this.portComponent = portComponent;
		this.webApplication = webApplication;
		this.wsdlMetaModel = wsdlMetaModel;
		this.servletEndpointContext = servletEndpointContext;

		// Runs last because it reads portComponent and webApplication; any failure here propagates
		// out of the constructor.
		init();
	}

	protected void init() {
		// Precondition: the port component's implementation reference is a servlet reference,
		// otherwise this cast throws ClassCastException.
		ServletReference servletRef = (ServletReference) portComponent
				.getServiceImplBeanRef();
		String servletName = servletRef.getServletName();
		ServletComponent servletComponent = null;
		Class<?> servletComponentType;

		Namespace namespace = webApplication;
		servletComponentType = servletComponentClass;
		if (servletComponentClass == null) {
			try {
				servletComponentType = Class
						.forName("com.obnefen.eas.api.metamodel.ServletComponent");
			} catch (ClassNotFoundException e) {
				throw new NoClassDefFoundError(e.getMessage());
			}
			servletComponentClass = servletComponentType;
		}
		ServletComponent[] servletComponents = (ServletComponent[]) namespace
				.selectModelElements(new NameTypePredicate(servletName,
						servletComponentType), new ServletComponent[0]);
		// Only a single match is taken; no match or several matches leave servletComponent null.
		if (servletComponents.length == 1) {
			servletComponent = servletComponents[0];
		}

		String componentClassName = ((WebComponent) servletComponent)
				.getClassname();

		try {
			ClassLoader classLoader = Thread.currentThread()
					.getContextClassLoader();
			// Passing true initializes the class on load; the context class loader is used so that
			// classes of the deployed application are visible.
			Class<?> componentClass = Class.forName(componentClassName, true,
					classLoader);
			// One instance serves every invocation through this object. A failed load or
			// construction is printed and thrown to the caller.
			componentObject = componentClass.newInstance();
			if (componentObject instanceof ServiceLifecycle) {
				implementsServiceLifecycleInterface = true;
			} else {
				implementsServiceLifecycleInterface = false;
			}
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
			throw new RuntimeException(e);
		} catch (InstantiationException e) {
			e.printStackTrace();
			throw new RuntimeException(e);
		} catch (IllegalAccessException e) {
			e.printStackTrace();
			throw new RuntimeException(e);
		}
	}

	public Object invoke(QName methodQName, Object[] arguments,
			WSDLPart[] wsdlParts) {
		if (implementsServiceLifecycleInterface) {
			try {
				Class<?> componentClass = componentObject.getClass();
				Method initMethod;
				Class<?> cl = objectClassCache;
				if (objectClassCache == null) {
					try {
						cl = Class.forName("java.lang.Object");
					} catch (ClassNotFoundException e) {
						throw new NoClassDefFoundError(e.getMessage());
					}
					objectClassCache = cl;
				}
				// getDeclaredMethod sees only methods declared on the runtime class itself, not
				// inherited ones; if init(Object) is not found there, the lookup error is printed
				// and the operation still runs.
				initMethod = componentClass
						.getDeclaredMethod("init", new Class[] { cl });
				invokeMethod(initMethod,
						new Object[] { this.servletEndpointContext }, null);
			} catch (SecurityException e1) {
				e1.printStackTrace();
			} catch (NoSuchMethodException e1) {
				e1.printStackTrace();
			}
		}

		// Entry i holds the Java class for WSDL part i, so parts must be in the same order as the
		// method's parameters.
		Class<?>[] parameterTypes = new Class[arguments.length];

		for (int i = 0; i < wsdlParts.length; i++) {
			QName typeQName = wsdlParts[i].getType();
			Class cl;

			// A part declared by element rather than by type falls back to the element QName for
			// the type lookup.
			if (typeQName == null) {
				typeQName = wsdlParts[i].getElementName();
			}

			// Add this class to the list of parameter types
			cl = this.wsdlMetaModel.getTypeRepository()
					.getJavaClassFromXmlType(typeQName);
			parameterTypes[i] = cl;
		}

		Object methodReturn = null;

		Method method;
		try {
			// Lookup needs an exact match on name and parameter types; for example operation
			// {urn:calc}add with parts resolving to A and B looks for add(A, B). A lookup failure
			// is printed and null is returned.
			method = componentObject.getClass().getDeclaredMethod(
					methodQName.getLocalPart(), parameterTypes);
			// With no operation info, an exception thrown by the operation leaves this method as a
			// RuntimeException before destroy is reached.
			methodReturn = invokeMethod(method, arguments, null);
		} catch (SecurityException e) {
			e.printStackTrace();
		} catch (NoSuchMethodException e) {
			e.printStackTrace();
		}

		if (implementsServiceLifecycleInterface) {
			Method destroyMethod;
			try {
				// destroy() is looked up with no parameters and, like init, only among methods
				// declared on the runtime class.
				destroyMethod = componentObject.getClass().getDeclaredMethod(
						"destroy");
				invokeMethod(destroyMethod, new Object[] {}, null);
			} catch (SecurityException e1) {
				e1.printStackTrace();
			} catch (NoSuchMethodException e1) {
				e1.printStackTrace();
			}

		}

		return methodReturn;
	}

	public ServerResponseOperationInfo invoke(
			ServerRequestOperationInfo requestOperationInfo) {
		if (implementsServiceLifecycleInterface) {
			try {
				Class<?> componentClass = componentObject.getClass();
				Method initMethod;

				Class<?> cl = objectClassCache;
				if (objectClassCache == null) {
					try {
						cl = Class.forName("java.lang.Object");
					} catch (ClassNotFoundException e) {
						throw new NoClassDefFoundError(e.getMessage());
					}
					objectClassCache = cl;
				}
				initMethod = componentClass
						.getDeclaredMethod("init", new Class[] { cl });
				invokeMethod(initMethod,
						new Object[] { this.servletEndpointContext }, null);
			} catch (SecurityException e1) {
				e1.printStackTrace();
			} catch (NoSuchMethodException e1) {
				e1.printStackTrace();
			}
		}

		Class<?>[] parameterTypes = requestOperationInfo.getOperationSignature();
		Object[] arguments = requestOperationInfo.getParameters();

		Object methodReturn = null;

		Method method;
		try {
			// Lookup failures are both printed and recorded on the request info, so the response
			// built below carries them.
			method = componentObject.getClass().getDeclaredMethod(requestOperationInfo.getOperationQName().getLocalPart(), parameterTypes);
			methodReturn = invokeMethod(method, arguments, requestOperationInfo);
		} catch (SecurityException e) {
			e.printStackTrace();
			requestOperationInfo.setOperationException(e);
		} catch (NoSuchMethodException e) {
			e.printStackTrace();
			requestOperationInfo.setOperationException(e);
		}

		// Built after the call so it picks up any exception that the lookup or invokeMethod
		// recorded on the request info.
		ServerResponseOperationInfo responseOperationInfo = new ServerResponseOperationInfo(requestOperationInfo);
		responseOperationInfo.setReturnValue(methodReturn);
		// The same argument array passed to the call is returned as the parameter values.
		responseOperationInfo.setParameterValues(arguments);

		if (implementsServiceLifecycleInterface) {
			Method destroyMethod;

			try {
				destroyMethod = componentObject.getClass().getDeclaredMethod(
						"destroy");

				// Passing the response info means an exception thrown by destroy is recorded on
				// the response instead of being thrown.
				invokeMethod(destroyMethod, new Object[] {},
						responseOperationInfo);
			} catch (SecurityException e1) {
				e1.printStackTrace();
			} catch (NoSuchMethodException e1) {
				e1.printStackTrace();
			}

		}

		return responseOperationInfo;
	}

	/**
	 * Returns null whenever the call fails; reflection errors are printed and, when operation info
	 * is given, recorded on it.
	 */
	protected Object invokeMethod(Method method, Object[] arguments,
			OperationInfo requestOperationInfo) {
		Object result = null;
		try {
			// Returns at once on success; every catch path falls through to return the still-null
			// result.
			result = method.invoke(componentObject, arguments);
			return result;
		} catch (SecurityException e) {
			// SecurityException is printed but never recorded on the operation info.
			e.printStackTrace();
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
			if (requestOperationInfo != null)
				requestOperationInfo.setOperationException(e);
		} catch (IllegalAccessException e) {
			e.printStackTrace();
			if (requestOperationInfo != null)
				requestOperationInfo.setOperationException(e);
		} catch (InvocationTargetException e) {
			// If we have a target, just use it
			Throwable targetException = e.getTargetException();
			// Only an Exception is recorded or rethrown; an Error from the operation is printed
			// and null is returned. Without operation info the exception is wrapped in
			// RuntimeException and thrown.
			if (targetException != null && targetException instanceof Exception) {
				Exception exception = (Exception) targetException;
				if (requestOperationInfo == null)
					throw new RuntimeException(exception);
				requestOperationInfo.setOperationException(exception);
			} else
				e.printStackTrace();
		}

		return result;
	}

}
