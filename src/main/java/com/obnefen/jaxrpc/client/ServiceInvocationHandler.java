/*
 * Acts as the InvocationHandler behind a service proxy and forwards each call to a lazily created
 * service object chosen by the method's declaring type. Methods declared by javax.xml.rpc.Service
 * go to an instance of WSService, or of the superclass of the configured implementation. Methods
 * of the generated service interface go to an instance of the implementation class itself. Both
 * instances receive the WSDL model and the deployment reference when created, are cached in fields
 * and are reused afterwards. executeMethod invokes reflectively and rethrows the target's own
 * exception, so callers see what the service method threw.
 */
package com.obnefen.jaxrpc.client;

import com.obnefen.eas.api.metamodel.WebServiceReference;
import com.obnefen.jaxrpc.metamodel.wsdl.WSDLDefinition;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import org.apache.log4j.Category;

public class ServiceInvocationHandler implements InvocationHandler
{
	private static final Category log = Category.getInstance(ServiceInvocationHandler.class);

	protected WSDLDefinition wsdlMetaModel;
	protected String serviceInterfaceName;
	/**
	 * Class name taken from the deployment reference and loaded through the thread context class
	 * loader on first use.
	 */
	protected String serviceInterfaceImplName;
	/**
	 * Caches filled by getServiceInstance, the first for generated-interface methods and the
	 * second for Service methods; each stays null until its first call.
	 */
	protected Object generatedServiceInstance;
	protected Object serviceInstance;
	protected WebServiceReference webServiceRef;

	public ServiceInvocationHandler(
			WSDLDefinition wsdlMetaModel, 
			String serviceInterfaceName, 
			WebServiceReference webServiceRef)
	{
		this.wsdlMetaModel 						= wsdlMetaModel;
		this.serviceInterfaceName 				= serviceInterfaceName;
		this.serviceInterfaceImplName 			= webServiceRef.getServiceInterfaceImpl();
		this.webServiceRef = webServiceRef;
		
	}
	public Object invoke(Object proxy, Method method, Object[] args)
	throws Throwable
	{
		String declaringClassName = method.getDeclaringClass().getName();
		
		Object returnObject = null;
		
		// Methods are routed by the type that declares them; Object's methods are answered for the
		// proxy itself, and any other declaring type falls through and returns null.
		if (declaringClassName.equals("javax.xml.rpc.Service"))
		{
			Object serviceInstance 	= getServiceInstance(false);
			returnObject 			 = executeMethod(serviceInstance, method, args);
		}
		else if (declaringClassName.equals(this.serviceInterfaceName))
		{
			Object generatedServiceInstance  = getServiceInstance(true);
			returnObject 				= executeMethod(generatedServiceInstance, method, args);
		}
		else if (declaringClassName.equals("java.lang.Object"))
		{
			if (method.getName().equals("equals"))
			{
				// equals compares proxy identity, so two proxies are equal only when they are the
				// same object, and a null argument yields false.
				returnObject = Boolean.valueOf(proxy == args[0]);
			}
			else if (method.getName().equals("hashCode"))
			{
				returnObject = new Integer(System.identityHashCode(proxy));
			}
			else
			{
				// Other Object methods, such as toString, run on this handler rather than on a
				// service instance.
				returnObject = method.invoke(this, args);
			}
		}

		return returnObject;
		
	}
	protected Object getServiceInstance(boolean generatedServiceInterface)
	{
		if (generatedServiceInterface)
		{
			if (this.generatedServiceInstance != null)
			{
				return this.generatedServiceInstance;
			}
		}
		else
		{
			if (this.serviceInstance != null)
			{
				return this.serviceInstance;
			}
		}
		
		// Both kinds of instance are built from the same implementation class name.
		ClassLoader classLoader = Thread.currentThread().getContextClassLoader();

		if (log.isDebugEnabled()) log.debug(this.serviceInterfaceImplName);
		try
		{
			// set WSDLMetaModel on the instance which has been created from the
			// ServiceInterfaceImpl which is the implementation of the
			// ServiceInteface
			Class c = Class.forName(this.serviceInterfaceImplName, true,
			classLoader);
			if (generatedServiceInterface)
			{
				this.generatedServiceInstance = c.newInstance();
				// The new instance must be a WSService, or this cast throws ClassCastException.
				ObnefenWSService wsService = (WSService) this.generatedServiceInstance;
				wsService.setMetaModel(wsdlMetaModel);
				wsService.setWebServiceRef(webServiceRef);
				return this.generatedServiceInstance;
			}
			else
			{
				if (log.isDebugEnabled()) log.debug(c.getName());
				// Unless the class is WSService itself, its superclass is instantiated, so a
				// generated subclass of WSService yields a plain WSService; that superclass needs
				// an accessible no-arg constructor.
				if (c.getName().equals("com.obnefen.jaxrpc.client.WSService"))
				{
					serviceInstance = c.newInstance();
				}
				else
				{
					Class subClass = c.getSuperclass();
					if (log.isDebugEnabled()) log.debug(subClass.getName());
					serviceInstance = subClass.newInstance(); // new WSService instance
				}
				ObnefenWSService wsService = (WSService) serviceInstance;
				wsService.setMetaModel(wsdlMetaModel);
				wsService.setWebServiceRef(webServiceRef);
				return serviceInstance;
			}
		}
		catch (ClassNotFoundException e)
		{
			log.error(e);
		}
		catch (InstantiationException e)
		{
			log.error(e);
		}
		catch (IllegalAccessException f)
		{
			log.error(f);
		}
		// Load or creation errors are logged and then reported to the caller.
		throw new IllegalStateException("Service instance could not be created: " + this.serviceInterfaceImplName);
	}
	
	protected Object executeMethod(Object serviceInstance, Method method, Object[] args)
	throws Throwable
	{
		Object returnObject = null;
		
		try
		{
			// Only methods declared by the instance's own class pass this check; inherited ones
			// are logged and reported to the caller.
			serviceInstance.getClass().getDeclaredMethod(method.getName(), method.getParameterTypes());
			// The Method comes from the interface, so it can be invoked on the instance only if
			// the instance's class implements that interface; otherwise IllegalArgumentException
			// is caught below.
			returnObject = method.invoke(serviceInstance, args);
		}
		catch (SecurityException e)
		{
			log.error(e);
			throw new IllegalStateException("Service method could not be called: " + method, e);
		}
		catch (NoSuchMethodException e1)
		{
			log.error(e1);
			throw new IllegalStateException("Service method could not be called: " + method, e1);
		}
		catch (IllegalArgumentException e2)
		{
			log.error(e2);
			throw new IllegalStateException("Service method could not be called: " + method, e2);
		}
		catch (IllegalAccessException e3)
		{
			log.error(e3);
			throw new IllegalStateException("Service method could not be called: " + method, e3);
		}
		catch (InvocationTargetException e5)
		{
			// The service method's own exception is rethrown unwrapped, so checked exceptions
			// declared on the interface reach the caller unchanged.
			throw e5.getTargetException();
		}
		
		return returnObject;
	}
}
