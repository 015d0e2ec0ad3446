/*
 * Answers JAX-RPC Service requests from a parsed WSDL model held in metaModel: it hands out stubs,
 * preconfigured calls, port listings, the service name and the WSDL location. Ports are found by
 * scanning the ports of every service and comparing each port name with only the local part of the
 * given QName. getPort builds a dynamic proxy whose StubInvocationHandler works through the
 * enclosing WSService. getCalls and the createCall variants build WSCall objects tied to that same
 * service. setMetaModel, setEnclosingWSService and setWebServiceRef must all be called first,
 * since the other methods read those fields directly.
 */
package com.obnefen.jaxrpc.client;

import com.obnefen.eas.api.metamodel.QNameWrapper;
import com.obnefen.eas.api.metamodel.WebServiceReference;
import com.obnefen.jaxrpc.metamodel.wsdl.WSDLBinding;
import com.obnefen.jaxrpc.metamodel.wsdl.WSDLBindingOperation;
import com.obnefen.jaxrpc.metamodel.wsdl.WSDLDefinition;
import com.obnefen.jaxrpc.metamodel.wsdl.WSDLMessage;
import com.obnefen.jaxrpc.metamodel.wsdl.WSDLOperation;
import com.obnefen.jaxrpc.metamodel.wsdl.WSDLPart;
import com.obnefen.jaxrpc.metamodel.wsdl.WSDLPort;
import com.obnefen.jaxrpc.metamodel.wsdl.WSDLPortType;
import com.obnefen.jaxrpc.metamodel.wsdl.WSDLService;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Proxy;
import java.net.MalformedURLException;
import java.net.URL;
import java.rmi.Remote;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.xml.namespace.QName;
import javax.xml.rpc.Call;
import javax.xml.rpc.ParameterMode;
import javax.xml.rpc.ServiceException;
import javax.xml.rpc.Stub;
import javax.xml.rpc.encoding.TypeMappingRegistry;
import javax.xml.rpc.handler.HandlerRegistry;

import org.apache.log4j.Category;

public class DefaultWSServiceDelegate implements WSServiceDelegate
{

	private static final Category log = Category.getInstance(DefaultWSServiceDelegate.class);

	/**
	 * Parsed WSDL definition that every port, binding, operation and type lookup reads.
	 */
	protected WSDLDefinition metaModel;
	/**
	 * Each WSCall and each stub handler receives this same object, so calls and stubs share one
	 * service.
	 */
	protected WSService enclosingWSService; // to create calls

	/**
	 * Deployment reference whose service QName and WSDL override take precedence over the WSDL
	 * model in getServiceName and getWSDLDocumentLocation.
	 */
	protected WebServiceReference webServiceRef;

	/**
	 * Returns a stub for the given interface if a port with the given local
	 * name exists.
	 */
	public Remote getPort(QName qname, Class serviceEndpointInterface) throws ServiceException
	{
		if (log.isDebugEnabled())
		{
			log.debug("getPort(QName, Class)");
		}

		if (qname == null)
			throw new ServiceException("port QName was null");
		// Only whether a matching port exists is checked; the matched port is not passed on, so
		// the stub is built from the interface alone by getPort(Class).
		boolean found = false;
		WSDLService[] theWSDLService = metaModel.getServices();
		for (int i = 0; i < theWSDLService.length; i++)
		{
			WSDLPort[] ports = theWSDLService[i].getPorts();
			for (int j = 0; j < ports.length; j++)
			{
				// ports are matched on their local name only
				if (ports[j].getName().equals(qname.getLocalPart()))
				{
					found = true;
					// The break leaves only the inner loop; the outer loop keeps scanning the
					// remaining services, which does not change the result.
					break;
				}
			}
		}
		if (found)
		{
			return getPort(serviceEndpointInterface);
		}
		else
			throw new ServiceException("No port for QName: " + qname);
	}

	/**
	 * Creates stubs for a specific portname.
	 */
	public Remote getPort(Class serviceEndPointInterface) throws ServiceException
	{
		if (log.isDebugEnabled())
		{
			log.debug("getPort(Class)");
		}
		if (serviceEndPointInterface != null)
		{

			WSDLPortType[] wsdlPortTypes = metaModel.getPortTypes();
			Class sei = null;

			// Every port type is compared with no early exit, so if several map to the same
			// interface name the Class of the last one is used.
			for (int i = 0; i < wsdlPortTypes.length; i++)
			{

				String seiName = wsdlPortTypes[i].getJavaInterface().asFullyQualifiedName();
				if (serviceEndPointInterface.getName().equals(seiName)) sei = wsdlPortTypes[i].getJavaInterface().getClassType();
			}

			if (sei == null) { throw new ServiceException("Could not create stub for port with Service Endpoint Interface: " + serviceEndPointInterface); }

			// The handler is given only the enclosing service and the interface name, not a port.
			InvocationHandler invocationHandler = new StubInvocationHandler(enclosingWSService, serviceEndPointInterface.getName());
			// The proxy implements both the model's interface and Stub, so callers can cast to
			// either; if the context class loader cannot see both types, newProxyInstance throws
			// IllegalArgumentException.
			Object returnObject = Proxy.newProxyInstance(Thread.currentThread().getContextClassLoader(), new Class[]
			{ sei, Stub.class }, invocationHandler);

			return (Remote) returnObject;
		}
		throw new ServiceException("Service endpoint interface was null");
	}

	/**
	 * Creates a preconfigured call for every operation bound to the port.
	 */
	public Call[] getCalls(QName qname) throws ServiceException
	{
		if (log.isDebugEnabled())
		{
			log.debug("getCalls(QName)");
		}

		if (qname != null)
		{
			WSDLService[] theWSDLService = metaModel.getServices();

			WSDLPort theWSDLPort = null;
			// This scan does not stop at a match, so the last port with that local name across all
			// services is the one used.
			for (int i = 0; i < theWSDLService.length; i++)
			{
				WSDLPort[] ports = theWSDLService[i].getPorts();
				for (int j = 0; j < ports.length; j++)
				{
					// ports are matched on their local name only
					if (ports[j].getName().equals(qname.getLocalPart()))
					{
						theWSDLPort = ports[j];
					}
				}
			}

			if (theWSDLPort != null)
			{
				WSDLBinding binding = theWSDLPort.getBinding();
				WSDLBindingOperation[] bindingOperations = binding.getBindingOperations();
				WSDLPortType wsdlPortType = binding.getPortType();

				// One call per binding operation, in the binding's order; a binding with no
				// operations yields an empty array.
				Call[] theCalls = new WSCall[bindingOperations.length];

				// The binding-level SOAP style is copied onto every call.
				String soapStyle = binding.getSOAPBinding().getStyle();

				for (int i = 0; i < bindingOperations.length; i++)
				{
					WSDLBindingOperation bindingOperation = bindingOperations[i];
					// This overload checks that the operation exists in the port type, throwing
					// otherwise, and marks the call as stub-used.
					WSCall theCall = (WSCall) createCall(qname, bindingOperations[i].getName());
					theCall.setProperty("javax.xml.rpc.soap.operation.style", soapStyle);

					// Set encoding style
					String encoding = bindingOperation.getBindingInput().getSoapBody().getUse();

					// The use attribute of the input soap:body picks the encoding: "literal" maps
					// to the literal marker, and any other value, such as "encoded", maps to the
					// SOAP encoding namespace.
					if (encoding.equals("literal"))
					{
						theCall.setProperty("javax.xml.rpc.encodingstyle.namespace.uri", "literal");
					}
					else
					{

						theCall.setProperty("javax.xml.rpc.encodingstyle.namespace.uri", "http://schemas.xmlsoap.org/soap/encoding/");
					}

					String soapAction = bindingOperation.getSOAPOperation().getSoapAction();
					// The SOAPAction property is set only when the WSDL gives one.
					if (soapAction != null) theCall.setProperty("javax.xml.rpc.soap.http.soapaction.uri", soapAction);

					// The abstract operation is found by the binding operation's name in the port
					// type the binding refers to.
					WSDLOperation wsdlOperation = wsdlPortType.findOperation(bindingOperation.getName());
					// Add input parameters

					WSDLMessage inputMessage = wsdlOperation.getInput().getInputMessage();
					// Each input part becomes an IN parameter in part order; its XML type is the
					// part's type attribute, or its element name when no type is given, mapped to
					// a Java class through the model's type repository.
					WSDLPart[] inputParts = inputMessage.getParts();

					for (int j = 0; j < inputParts.length; j++)
					{
						WSDLPart wsdlPart = inputParts[j];
						QName paramType = wsdlPart.getType();
						if (paramType == null)
						{
							paramType = wsdlPart.getElementName();
						}

						Class clazz = metaModel.getTypeRepository().getJavaClassFromXmlType(paramType);

						theCall.addParameter(wsdlPart.getName(), paramType, clazz, ParameterMode.IN);
					}

					// Set return parameters
					WSDLMessage outputMessage = wsdlOperation.getOutput().getOutputMessage();
					WSDLPart[] outputParts = outputMessage.getParts();
					// At most one output part is accepted and it becomes the return type; with
					// zero parts no return type is set.
					if (outputParts.length > 1) { throw new ServiceException("More than one output part for operation: " + wsdlOperation.getName()); }
					if (outputParts.length != 0)
					{
						WSDLPart wsdlPart = outputParts[0];
						QName elementQName = wsdlPart.getType();
						if (elementQName == null)
						{
							elementQName = wsdlPart.getElementName();
						}
						theCall.setReturnType(elementQName);
					}
					// Set target address

					theCall.internalSetTargetEndpointAddress(theWSDLPort.getSOAPAddress().getLocation());
					// Each call has already had the port's soap:address location set as its
					// endpoint before it is stored.
					theCalls[i] = theCall;
				}

				return theCalls;

			}
			else
				throw new ServiceException("No port for QName: " + qname);
		}
		else
			throw new ServiceException("port QName was null");

	}

	public Call createCall(QName portTypeQName) throws ServiceException
	{

		if (log.isDebugEnabled())
		{
			log.debug("createCall(QName)");
		}

		// The QName is stored as the port type name exactly as given, with no lookup in the model
		// and no operation set.
		WSCall theCall = (WSCall) createCall();
		theCall.setPortTypeName(portTypeQName);
		return theCall;

	}

	/**
	 * @see com.obnefen.jaxrpc.client.ObnefenWSService#createCall(QName, QName)
	 */
	public Call createCall(QName portQName, QName operationQName) throws ServiceException
	{

		if (log.isDebugEnabled())
		{
			log.debug("createCall(QName, QName)");
		}

		// Neither name is checked against the model here; createCall(QName, String) does that
		// check before delegating.
		WSCall theCall = (WSCall) createCall();
		// Marked as used by a stub, unlike the calls returned by createCall() and
		// createCall(QName).
		theCall.setUsedByStub();
		theCall.setPortTypeName(portQName);
		theCall.setOperationName(operationQName);
		return theCall;

	}

	/**
	 * @see com.obnefen.jaxrpc.client.ObnefenWSService#createCall(QName, String)
	 */
	public Call createCall(QName portQName, String operationName) throws ServiceException
	{

		if (log.isDebugEnabled())
		{
			log.debug("createCall(QName, String)");
		}
		if (portQName == null) throw new ServiceException("Port name was null");
		if (operationName == null) throw new ServiceException("Operation name was null");

		WSDLPortType wsdlPortType = null;

		QName operationQName = null;
		// As in getCalls, the last port whose local name matches decides the port type.
		WSDLService[] theWSDLService = metaModel.getServices();
		// Find the portype bound to the port

		for (int i = 0; i < theWSDLService.length; i++)
		{
			WSDLPort[] wsdlPorts = theWSDLService[i].getPorts();
			for (int j = 0; j < wsdlPorts.length; j++)
			{
				// ports are matched on their local name only
				if (wsdlPorts[j].getName().equals(portQName.getLocalPart()))
				{
					WSDLBinding binding = wsdlPorts[j].getBinding();
					wsdlPortType = binding.getPortType();
				}
			}
		}

		if (wsdlPortType != null)
		{
			// Find the operation
			WSDLOperation[] wsdlOperations = wsdlPortType.getOperations();
			for (int i = 0; i < wsdlOperations.length; i++)
			{
				if (wsdlOperations[i].getName().equals(operationName))
				{
					// The operation QName takes the definition's target namespace; for example,
					// operation "getQuote" in target namespace T becomes {T}getQuote.
					operationQName = new QName(metaModel.getTargetNamespace(), operationName);
				}
			}

			if (operationQName != null) { return createCall(portQName, operationQName); }
			throw new ServiceException("The port: " + portQName + " has no operation called: " + operationName);

		}
		else
			throw new ServiceException("No port for QName: " + portQName);

	}

	/**
	 * @see com.obnefen.jaxrpc.client.ObnefenWSService#createCall()
	 */
	public Call createCall() throws ServiceException
	{
		if (log.isDebugEnabled())
		{
			log.debug("createCall()");
		}
		return new WSCall(enclosingWSService);
	}

	/**
	 * @see com.obnefen.jaxrpc.client.ObnefenWSService#getServiceName()
	 */
	public QName getServiceName()

	{
		// The deployment reference's service QName wins; otherwise the first service in the model
		// is used, and a model with no services makes this throw ArrayIndexOutOfBoundsException.
		QNameWrapper serviceQNameWrapper = webServiceRef.getServiceQName();
		if (serviceQNameWrapper != null) return serviceQNameWrapper.asQName();

		return metaModel.getServices()[0].getQName();
	}

	/**
	 * @see com.obnefen.jaxrpc.client.ObnefenWSService#getPorts()
	 */
	public Iterator getPorts() throws ServiceException
	{
		List returnList = new ArrayList();
		// The iterator yields one port type QName per port type in the model, not the QNames of
		// the WSDL ports.
		WSDLPortType portTypes[] = metaModel.getPortTypes();
		for (int i = 0; i < portTypes.length; i++)
		{
			returnList.add(portTypes[i].getQName());
		}

		return returnList.iterator();
	}

	/**
	 * @see com.obnefen.jaxrpc.client.ObnefenWSService#getWSDLDocumentLocation()
	 */
	public URL getWSDLDocumentLocation()
	{
		// An override is used with "?wsdl" appended, so an override X gives X?wsdl; if that is not
		// a valid URL, the first port address of the named service is tried the same way, and null
		// is returned if that also fails.
		String wsdlOverride = webServiceRef.getWsdlOverride();

		if (wsdlOverride != null)
		{
			try
			{
				return new URL(wsdlOverride + "?wsdl");
			}
			catch (MalformedURLException e)
			{
			}
		}

		WSDLService wsdlService = metaModel.findService(getServiceName());
		try
		{
			return new URL(wsdlService.getPorts()[0].getSOAPAddress().getLocation() + "?wsdl");
		}
		catch (MalformedURLException e)
		{
			return null;
		}
	}

	/**
	 * @see com.obnefen.jaxrpc.client.ObnefenWSService#getTypeMappingRegistry()
	 */
	public TypeMappingRegistry getTypeMappingRegistry()
	{
		// Both registry getters reject the call with an unchecked exception rather than a
		// ServiceException.
		throw new UnsupportedOperationException("getTypeMappingRegistry not allowed to be called in Service");
	}

	/**
	 * @see com.obnefen.jaxrpc.client.ObnefenWSService#getHandlerRegistry()
	 */
	public HandlerRegistry getHandlerRegistry()
	{
		throw new UnsupportedOperationException("getHandlerRegistry not allowed to be called in Service");
	}

	public void setMetaModel(WSDLDefinition theModel)
	{
		metaModel = theModel;
	}

	public WSDLDefinition getMetaModel()
	{
		return metaModel;
	}

	public void setEnclosingWSService(WSService theWSService)
	{
		enclosingWSService = theWSService;
	}

	public WebServiceReference getWebServiceRef()
	{
		return webServiceRef;
	}
	public void setWebServiceRef(WebServiceReference webServiceRef)
	{
		this.webServiceRef = webServiceRef;
	}

}
