package com.obnefen.jaxrpc.client;

import com.obnefen.eas.api.metamodel.JAXRPCHandler;
import com.obnefen.jaxrpc.NullValue;
import com.obnefen.jaxrpc.engine.Message;
import com.obnefen.jaxrpc.engine.Sink;
import com.obnefen.jaxrpc.formatters.Java2SOAPRequestFormatter;
import com.obnefen.jaxrpc.formatters.SOAP2JavaResponseFormatter;
import com.obnefen.jaxrpc.handler.ClientSideHandlerSink;
import com.obnefen.jaxrpc.metamodel.datalayer.ExtendedSEIOperationDataLayer;
import com.obnefen.jaxrpc.metamodel.wsdl.WSDLBinding;
import com.obnefen.jaxrpc.metamodel.wsdl.WSDLBindingOperation;
import com.obnefen.jaxrpc.metamodel.wsdl.WSDLBindingSignatureElement;
import com.obnefen.jaxrpc.metamodel.wsdl.WSDLDefinition;
import com.obnefen.jaxrpc.metamodel.wsdl.WSDLInput;
import com.obnefen.jaxrpc.metamodel.wsdl.WSDLMessage;
import com.obnefen.jaxrpc.metamodel.wsdl.WSDLOperation;
import com.obnefen.jaxrpc.metamodel.wsdl.WSDLOutput;
import com.obnefen.jaxrpc.metamodel.wsdl.WSDLPart;
import com.obnefen.jaxrpc.metamodel.wsdl.WSDLPort;
import com.obnefen.jaxrpc.metamodel.wsdl.WSDLPortType;
import com.obnefen.jaxrpc.metamodel.wsdl.WSDLSOAPAddress;
import com.obnefen.jaxrpc.metamodel.wsdl.WSDLService;
import com.obnefen.jaxrpc.transports.HTTPSOAPInvocationTransport;
import com.obnefen.jaxrpc.wsdl.javatypes.Type;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.namespace.QName;
import javax.xml.rpc.Call;
import javax.xml.rpc.JAXRPCException;
import javax.xml.rpc.ParameterMode;
import javax.xml.rpc.Stub;

import org.apache.log4j.Category;

public class WSCall implements Call 
{
    //---- CLASS SCOPE ----
    
    /** Log4j category for logging in this class. */
    private static final Category log = 
        Category.getInstance(WSCall.class);

    /**
     * Set from the first output part's element name when parameters are derived from the WSDL.
     */
    private QName returnPartElement = null;

    /** The name of the the operation. */
    protected QName operationName;
    /** The name of the the portType. */
    protected QName portTypeName;
    /** A linked list with the parameters. */
    protected LinkedList parameters = new LinkedList();
    /** The target endpoint address for this call. */
    protected String targetEndpointAddress;
    /**
     * The QName of the not-wrapped return message
     * used in document/literal calls.
     * For RPC style calls this can 
     * be ignored.
     */
    protected QName returnMessageQName;
    /**
     * This variable holds the partName of the 
     * wrapped return message (in document/literal style).
     */
    protected String returnMessagePartName;
    /** The return type QName. */
    protected QName returnType;
    /** The return type java class. */
    protected Class returnTypeClass;
    /** A map with the properties for this call. */
    protected Map properties = new HashMap();
    /** An object array with all the arguments for this call. */
    protected Object[] callArguments;
    /** The jaxrpc service that created this call. */
    protected WSService wsService;

    /**
     * An hashset with the property names supported by this implementation.
     */
    protected static Set supportedPropertyKeys;

    /**
     * A map with the classes associated with the supported property keys.
     */
    protected static Map keyClasses;

    /** This flag is true if the invoke method has been called. */
    protected boolean invokeCalled = false;

    /** This flag is true if the invokeOneWay method has been called. */
    protected boolean invokeOnewayCalled = false;

    /** 
     * The port name of this call, passed on to the client side handlers.
     */
    protected String portName;

    /**
     * This field could be used to specify the usage of parts in the WS call.
     */
     protected ExtendedSEIOperationDataLayer extendedSEIOperationDataLayer;

     private boolean usedByStub;


    //---- CONSTRUCTORS ----
    
    /**
     * Constructor.
     * 
     * @param wsService the service that created this call.
     */
    public WSCall(WSService wsService)
    {
        // The defaults go through setProperty, which validates them. Each literal key must equal a
        // Call constant registered in the static block, and each value must have exactly the
        // registered class, or the constructor throws.
        this.wsService = wsService;
        setProperty("javax.xml.rpc.encodingstyle.namespace.uri", "http://schemas.xmlsoap.org/soap/encoding/");
        setProperty("javax.xml.rpc.soap.operation.style", "rpc");
        setProperty("javax.xml.rpc.soap.http.soapaction.use", new Boolean(false));
        // Stays false until setUsedByStub is called, so metamodel-driven parameter derivation is
        // the default when a metamodel exists.
        usedByStub = false;
    }
    
    
    //---- INSTANCE METHODS ----

    /**
	 * Checks if the invoke or the invokeOneway methods has been called.
	 * 
	 * @return true if the invoke or the invokeOneway methods has been called.
	 */
	protected boolean invokeCalled()
	{
		// Either kind of invocation counts, so a one-way call also starts a fresh parameter list.
		if (invokeCalled || invokeOnewayCalled) return true;
		return false;
	}

    /**
     * This methods tells if the invokeOneWay method as been called.
     * 
     * @return true if the invokeOneWay method as been called.
     */
    public boolean invokeOneWayCalled()
    {
        return invokeOnewayCalled;
    }
    
    /**
     * Clears the parameters for this call.
     */
    protected void clearParameters()
    {
        // Both invoke flags are reset here, so only the first addParameter after an invocation
        // clears the list.
        parameters = new LinkedList();
        invokeCalled = false;
        invokeOnewayCalled = false;
    }

	/**
	 * Returns false only when the call is not used by a stub and the service has a WSDL metamodel.
	 * In that case addParameter and setReturnType throw, and invoke derives parameters and return
	 * type from the WSDL instead. The operation argument is not consulted. The cast throws
	 * ClassCastException for any other WSService type.
	 */
	public boolean isParameterAndReturnSpecRequired(QName operation) {
		// The ParameterAndReturnSpec is only required for dynamic proxy and dispatch clients
		// without a WSDL meta model. For a stub, this method returns true.
		if (!usedByStub) {
			if (this.wsService != null) {
				WSDLDefinition meta = ((ObnefenWSService)wsService).getMetaModel();
				if (meta != null) {
					return false;
				}
			}
		}
		return true;
	}

    /**
     * Adds a parameter to the call object.
     * 
     * @see javax.xml.rpc.Call#addParameter(java.lang.String, javax.xml.namespace.QName, javax.xml.rpc.ParameterMode)
     * 
     */
    public void addParameter(String paramName, QName xmlType, ParameterMode mode)
    {
    	// Without a required spec, JAX-RPC expects addParameter to fail, so a JAXRPCException is
    	// thrown and nothing is added.
    	if (this.isParameterAndReturnSpecRequired(this.getOperationName())) {
	        if (log.isDebugEnabled())
	        {
	            log.debug(new StringBuffer("Adding parameter: ")
	                .append(paramName)
	                .append(" - ")
	                .append(xmlType).toString());
	        }
	        
	        WSCallParameter param = new WSCallParameter(paramName, xmlType, mode);
	        //Clears all parameters if this is the first parameter after an invocation.
	        if (invokeCalled())
	        {
	            clearParameters();
	        }
	        parameters.addLast(param);
    	}
    	else {
			throw new JAXRPCException("addParameter: " + "ParameterAndReturnSpec is not required");
    	}
    }
    
    /**
     * Adds a parameter to the call object.
     * 
     * @see javax.xml.rpc.Call#addParameter(java.lang.String, javax.xml.namespace.QName, java.lang.Class, javax.xml.rpc.ParameterMode)
     * 
     */
    public void addParameter(String paramName, QName xmlType, Class clazz, ParameterMode mode)
    {
    	if (this.isParameterAndReturnSpecRequired(this.getOperationName())) {
    		this.addParameterPrivate(paramName, xmlType, clazz, mode);
    	}
    	else {
    		throw new JAXRPCException("addParameter: " + "ParameterAndReturnSpec is not required");
    	}
    }
    
    /**
     * No spec check is made here, so this can also be used when parameters come from the WSDL
     * metamodel.
     */
    public void addParameterPrivate(String paramName, QName xmlType, Class clazz, ParameterMode mode)
    {
        WSCallParameter param = new WSCallParameter(paramName, xmlType, clazz, mode);
        //Clears all parameters if this is the first parameter after an invocation.
        if (invokeCalled())
        {
            clearParameters();
        }
        parameters.addLast(param);
    }

    public void addParameter(String paramName, QName xmlType,
            Class clazz, ParameterMode mode, QName headerMessage, String part) {
    	if (this.isParameterAndReturnSpecRequired(this.getOperationName())) {
	        WSCallParameter param = new WSCallParameter(
	            paramName, xmlType, clazz, mode, headerMessage, part);
	        //Clears all parameters if this is the first parameter after an invocation.
	        if (invokeCalled())
	        {
	            clearParameters();
	        }
	        parameters.addLast(param);
    	}
    	else {
			throw new JAXRPCException("addParameter: " + "ParameterAndReturnSpec is not required");
    	}
    }
    
    /**
     * Finds the QName type for the parameter with the given name. 
     * Iterates over all added parameters to find the one with the given name.
     * 
     * @see javax.xml.rpc.Call#getParameterTypeByName(java.lang.String)
     * 
     */
    public QName getParameterTypeByName(String paramName)
    {
        // With duplicate parameter names, the first one added is found.
        if (paramName == null) return null;
        Iterator paramIterator = parameters.iterator();
        while (paramIterator.hasNext())
        {
            WSCallParameter param = (WSCallParameter) paramIterator.next();
            if (paramName.equals(param.getParamName()))
            {
                return param.getXmlType();
            }
        }
        return null;
    }
    
    /**
     * Sets the return type for this call object.
     * 
     * @see javax.xml.rpc.Call#setReturnType(javax.xml.namespace.QName)
     * 
     */
    public void setReturnType(QName xmlType)
    {
    	if (this.isParameterAndReturnSpecRequired(this.getOperationName())) {
    		this.setReturnTypePrivate(xmlType);
    	}
    	else {
    		throw new JAXRPCException("setReturnType: " + "ParameterAndReturnSpec is not required");
    	}
    }
    
    public void setReturnTypePrivate(QName xmlType)
    {
        this.returnType = xmlType;
    }
    
    /**
     * Sets the return type for this call object.
     * 
     * @see javax.xml.rpc.Call#setReturnType(javax.xml.namespace.QName, java.lang.Class)
     * 
     */
    public void setReturnType(QName xmlType, Class javaType)
    {
        // If setReturnType throws, the Java class is left unchanged.
        setReturnType(xmlType);
        this.returnTypeClass = javaType;
    }

    /**
     * Gets the return type of the call as QName.
     */
    public QName getReturnType()
    {
        return returnType;
    }

    
    /**
     * Gets the return type of the call as a java class.
     */
    public Class getReturnTypeClass()
    {
        return returnTypeClass;
    }


    /**
     * Removes all parameters from this call.
     * 
     * @see javax.xml.rpc.Call#removeAllParameters()
     * 
     */
    public void removeAllParameters()
    {
        // Unlike clearParameters, this leaves the invoke flags set. The next addParameter
        // therefore still clears the (already empty) list.
        parameters = new LinkedList();
    }
    
    /**
     * Gets the operation name for this call object.
     * 
     * @return the operation name for the call.
     */
    public QName getOperationName()
    {
        return operationName;
    }
    
    /**
     * Sets the operation name for this call object.
     * Invokes the removeAllParameters if an invoke method has been called.
     * 
     * @see javax.xml.rpc.Call#setOperationName(javax.xml.namespace.QName)
     * 
     */
    public void setOperationName(QName operationName)
    {
        // Changing the operation after an invocation drops the old operation's parameters.
        if (invokeCalled())
        {
            removeAllParameters();
        }
        this.operationName = operationName;
    }
    
    /**
     * Gets the port type name for the call.
     * 
     * @see javax.xml.rpc.Call#getPortTypeName()
     * 
     */
    public QName getPortTypeName()
    {
        // An empty local name is returned instead of null when no port type was set.
        if (portTypeName == null) return new QName("");
        return portTypeName;
    }
    
    /**
     * Sets the port type name for this operation.
     * 
     * @see javax.xml.rpc.Call#setPortTypeName(javax.xml.namespace.QName)
     * 
     */
    public void setPortTypeName(QName portTypeName)
    {
        this.portTypeName = portTypeName;
    }

    /**
     * Sets the target endpoint address for this operation.
     * 
     * @see javax.xml.rpc.Call#setTargetEndpointAddress(java.lang.String)
     * 
     */
    public void setTargetEndpointAddress(String address)
    {
        // The address is kept in the properties map rather than a field. It must be a String; null
        // is rejected with a JAXRPCException.
        this.setProperty(Stub.ENDPOINT_ADDRESS_PROPERTY, address);
    }

    /** 
     * Gets the target endpoint to call.
     * 
     * @see javax.xml.rpc.Call#getTargetEndpointAddress()
     * 
     */
    public String getTargetEndpointAddress()
    {
        return (String)getProperty(Stub.ENDPOINT_ADDRESS_PROPERTY);
    }

    /**
     * Sets a property.
     * 
     * @see javax.xml.rpc.Call#setProperty(java.lang.String, java.lang.Object)
     * 
     */
    public void setProperty(String key, Object value)
    {
        if (log.isDebugEnabled())
        {
            log.debug(new StringBuffer("key: ").append(key).append(" - value: ").append(value).toString());
        }
        // The key must be registered in supportedPropertyKeys. The value's class must equal the
        // registered class exactly, so subclasses are rejected too.
        if (validatePropertyKey(key))
        {
            if(validatePropertyValue(key, value))
            {
                properties.put(key, value);
            }
            else
            {
                throw new JAXRPCException(
                    new StringBuffer("Invalid property value: ")
                        .append(value).append(" - for property key: ")
                        .append(key).toString());
            }
        }
        else 
        {
            throw new JAXRPCException(new StringBuffer("Unsupported property key: ")
                .append(key).toString());
        }
    }

    /**
     * Gets a property.
     * 
     * @see javax.xml.rpc.Call#getProperty(java.lang.String)
     * 
     */
    public Object getProperty(String key)
    {
        if (log.isDebugEnabled())
        {
            log.debug(new StringBuffer("key: ").append(key).toString());
        }
        // Unsupported keys throw. A supported key that was never set returns null.
        if (validatePropertyKey(key))
        {
            return properties.get(key);
        }
        else
        {
            throw new JAXRPCException(
                new StringBuffer("Unsupported property key: ")
                    .append(key).toString());
        }
    }
    
    /**
     * Remove a specific property
     * */
    public void removeProperty(String key)
    {
        // No key validation is done here, so removing an unknown key is silently ignored.
        if (properties.containsKey(key))
        {
            properties.remove(key);
        }
    }
    
    /**
     * Gets all the property names for this call object.
     * 
     * @see javax.xml.rpc.Call#getPropertyNames()
     * 
     */
    public Iterator getPropertyNames()
    {
        return properties.keySet().iterator();
    }

    /**
     * Invokes the service with the given parameter values and gets 
     * the returned value.
     * 
     * @see javax.xml.rpc.Call#invoke(java.lang.Object[])
     * 
     */
    public Object invoke(Object[] args) throws RemoteException
    {
        // The flag is set before any work, so the next addParameter starts a fresh list even if
        // this invocation throws.
        invokeCalled = true;

		// When there is no ParameterAndReturnSpec, then the parameters and return types
		// have to be set now
		ensureParameterInfo();
		// Deriving parameters resets the invoke flags, so this invocation is marked again.
		invokeCalled = true;

        // This runs after ensureParameterInfo, so parameters derived from the WSDL are counted in
        // checkCallState.
        setCallArguments(args);
        checkCallState();
        Message message = new Message();
        message.put("call", this);
        try
        {
        	// The order matters. The request is serialized first, request handlers then see the
        	// built message, then the transport sends it. Response handlers run before the
        	// response is parsed into Java values.
        	Sink requestSerializer = new Java2SOAPRequestFormatter();
        	Sink clientHandlerSink = null;
        	requestSerializer.handleMessage(message);

            //Get the handler array
            JAXRPCHandler[] jaxrpcHandlers = ((ObnefenWSService)this.wsService).getWebServiceRef().getJAXRPCHandlers();
            // With no handlers, clientHandlerSink stays null and the response handler phase below
            // is skipped.
            if (jaxrpcHandlers != null && jaxrpcHandlers.length != 0) {
                try
                {
                	// "handlerType" tells the handler sink which direction it is processing. It is
                	// removed afterwards so the next phase sets its own value.
                	message.put("handlerType","request");
                	clientHandlerSink = new ClientSideHandlerSink(jaxrpcHandlers,getPortName());
                	clientHandlerSink.handleMessage(message);
                	message.remove("handlerType");
                }
                catch (JAXRPCException jee)
                {
                	// This RemoteException is itself caught by the outer catch and wrapped once
                	// more.
                	throw new RemoteException("Exception thrown while invoking handleRequest on client side handlers",jee);
                }
            }
        	Sink transport = new HTTPSOAPInvocationTransport();
        	// The connection is closed even if sending or the response fails.
        	Object returnValue;
        	try
        	{
        	transport.handleMessage(message);

        	if (clientHandlerSink != null) {
        		try
        		{
            		message.put("handlerType","response");
                	clientHandlerSink.handleMessage(message);
                	message.remove("handlerType");
        		}
        		catch (JAXRPCException jee)
        		{
        			throw new RemoteException("Exception thrown while invoking handleResponse on client side handlers",jee);
        		}
        	}

        	Sink responseParser = new SOAP2JavaResponseFormatter();
        	responseParser.handleMessage(message);
        	
        	// The return value must be read before the message is closed.
        	returnValue = message.get("returnValue");
        	}
        	finally
        	{
        	((HTTPSOAPInvocationTransport)transport).close();
        	message.close();
        	}
			// The response formatter stores either the result, an Exception, or a NullValue marker
			// under "returnValue". An Exception is thrown here and then wrapped by the catch
			// below. The marker becomes a plain null.
			if (returnValue instanceof Exception) throw (Exception)returnValue;
			else if (returnValue instanceof NullValue) return null;
        	else return returnValue;
        }
        catch (Exception e)
        {
        	e.printStackTrace();
            // Every failure, including an Exception returned by the service, reaches the caller as
            // a RemoteException wrapping the cause.
            throw new RemoteException("Exception thrown in invoke", e);
        }
    }

    private void ensureParameterInfo() {
		if (!(this.isParameterAndReturnSpecRequired(this.getOperationName()))) {
				WSDLDefinition meta = ((ObnefenWSService)(this.wsService)).getMetaModel();
				WSDLPortType[] porttypes = meta.getPortTypes();
				int i=0;
				boolean found = false;
				// The search stops at the first port type containing an operation with the same
				// local part. The namespace of the operation name is ignored.
				for (; (i<porttypes.length)&&(!found); ++i) {
					WSDLOperation op = porttypes[i].findOperation(this.getOperationName().getLocalPart());
					found = (null != op);
					if (found) {
						WSDLInput input = op.getInput();
						WSDLMessage message = input.getInputMessage();
						WSDLPart[] parts = message.getParts();
						for (int j=0; j<parts.length; ++j) {
							WSDLPart p = parts[j];
							String name = p.getName();
							QName type = p.getType();
							Type jType = p.getJavaType();
							Class cls = jType.getClassType();
							// Because invoke sets invokeCalled before deriving parameters, the
							// first part added here clears the parameters of any earlier
							// invocation and resets both invoke flags. Repeated invocations
							// therefore do not pile up parameters. With no input parts, nothing is
							// cleared.
							this.addParameterPrivate(name, type, cls, ParameterMode.IN);
						}
						WSDLOutput output = op.getOutput();
						message = output.getOutputMessage();
						parts = message.getParts();
						// Only the first output part becomes the return value. With no output
						// parts, return settings from an earlier call are kept.
						if (parts.length > 0) {
							WSDLPart p = parts[0];
							String name = p.getName();
							QName type = p.getType();
							Type jType = p.getJavaType();
							jType.getClassType();
							this.setReturnMessageQName(message.getQName());
							this.setReturnMessagePartName(name);
							this.setReturnPartElement(p.getElementName());
							this.setReturnTypePrivate(type);
						}
					}
				}
		}
	}

    /**
     * The operation name is set first, so parameters from a previous invocation are dropped before
     * invoking.
     */
    public Object invoke(QName operationName, Object[] args)
            throws RemoteException {
        setOperationName(operationName);        
        return invoke(args);
    }

    /**
     * Invokes a one way operation.
     * 
     * @see javax.xml.rpc.Call#invokeOneWay(java.lang.Object[])
     * 
     */
    public void invokeOneWay(Object[] args)
    {
        invokeOnewayCalled = true;
    }

    /**
     * Gets the ouput params. (Just returns an empty map, this call does not support OUT and INOUT parameters.
     * 
     * @see javax.xml.rpc.Call#getOutputParams()
     * 
     */
    public Map getOutputParams()
    {
        // A one-way invocation takes precedence. If both flags are set, this still throws.
        if (invokeOnewayCalled)
        {
            throw new JAXRPCException("getOutputParams cannot be called after the invokeOneWay method as been called");
        }
        else if (invokeCalled)
        {
            return new HashMap();
        }
        else
        {
            throw new JAXRPCException("getOutputParam method can only be called after an invoke method has been called");
        }
    }

    /**
     * Gets the output values of this call object. (Just returns an empty list, 
     * this call does not support OUT and INOUT parameters.
     * 
     * @see javax.xml.rpc.Call#getOutputValues()
     * 
     */
    public List getOutputValues()
    {
        if (invokeOnewayCalled)
        {
            throw new JAXRPCException("getOutputValues cannot be called after the invokeOneWay method as been called");
        }
        else if (invokeCalled)
        {
            return new ArrayList();
        }
        else
        {
            throw new JAXRPCException("getOutputValues method can only be called after an invoke method has been called");
        }
    }

    /**
     * Sets the target endpoint address unless one has already been set.
     * 
     * @param endpoint the endpoint to set the WSCall to use.
     */
    public void internalSetTargetEndpointAddress(String endpoint)
    {
        // getProperty yields null when the address was never set. Only then is the given endpoint
        // stored, so an address set by the user wins.
        Object tea = getProperty(Stub.ENDPOINT_ADDRESS_PROPERTY);
        // Only set the targetendpointaddres if it has not been set already.
        if (tea == null)
        {
            setProperty(Stub.ENDPOINT_ADDRESS_PROPERTY, endpoint);
        }
    }
    
    /**
     * Gets the parameters linked list of this WSCall object.
     * 
     * @return the parameters linked list of this WSCall object.
     */
    public LinkedList getParameters()
    {
        return parameters;
    }
    
    /**
     * Gets the parameter with the specified name from the parameters of this object.
     * 
     * @param parameterName the name of the parameter to get.
     * @return the parameter with the specified name from the parameters of this object.
     */
    public WSCallParameter getParameter(String parameterName)
    {
        // With duplicate names, the first parameter added is returned. A null name returns null.
        if (parameterName == null) return null;
        Iterator paramIterator = parameters.iterator();
        while (paramIterator.hasNext())
        {
            WSCallParameter param = (WSCallParameter) paramIterator.next();
            if (parameterName.equals(param.getParamName()))
            {
                return param;
            }
        }
        return null;

    }

    /**
     * Gets the return message qname.
     */
    public QName getReturnMessageQName()
    {
        return returnMessageQName;
    }
    
    /**
     * Sets the return message QName.
     * @param returnMessageQName the return message QName for this call.
     */
    public void setReturnMessageQName(QName returnMessageQName)
    {
        this.returnMessageQName = returnMessageQName;
    }
    
    /**
     * Gets the part name for the wrapped response message.
     */
    public String getReturnMessagePartName()
    {
        return returnMessagePartName;
    }
    
    /**
     * Sets the return message part name for this call.
     * 
     * @param returnMessagePartName the return message part name.
     */
    public void setReturnMessagePartName(String returnMessagePartName)
    {
        this.returnMessagePartName = returnMessagePartName;
    }
    
    /**
     * Checks if the number of specified parameters matches
     * the number of parameters given in the call object arguments.
     * 
     * @throws RemoteException if the number of arguments does not match the number of parameters.
     */
    protected void checkCallState() throws RemoteException
    {
        // A null argument array counts as zero arguments through getCallArguments.
        if (this.parameters.size() != getCallArguments().length)
        {
            throw new RemoteException("The number of specifed parameters and arguments does not match. Parameters: " 
                    + this.parameters.size() + " - Arguments: " + getCallArguments().length);
        }
    }
    
    /**
     * Gets all the call arguments for this call object.
     * 
     * @return an array with all the call arguments for this call.
     */
    public Object[] getCallArguments()
    {
        // An empty array is returned instead of null so callers can read the length directly.
        if (this.callArguments == null) return new Object[0];
        return this.callArguments;
    }
    
    /**
     * Sets the call arguments for this call object.
     * 
     * @param callArguments the arguments to use when calling the service endpoint.
     */
    public void setCallArguments(Object[] callArguments)
    {
        this.callArguments = callArguments;
    }
    
    /**
     * Gets the WSService that created this WSCall instance.
     * @return the WSService that created this WSCall instance.
     */
    public WSService getWSService()
    {
        return this.wsService;
    }
    
    /**
     * Validates a property key for this implementation.
     * 
     * @param propertyKey the property key to validate.
     * @return true or false, depending on the result of the validation.
     */
    protected boolean validatePropertyKey(String propertyKey)
    {
        // A null key is reported as unsupported.
        return supportedPropertyKeys.contains(propertyKey);
    }
    
    /**
     * Validates a property value for this implementation.
     * 
     * @param propertyKey the property key to validate
     * @param propertyValue the property value to validate
     * @return true or false, depending on the result of the validation.
     */
    protected boolean validatePropertyValue(String propertyKey, Object propertyValue)
    {
        // Null is never accepted, so a property cannot be cleared with setProperty; use
        // removeProperty instead.
        if (propertyValue == null || propertyKey == null) return false;
        if (keyClasses.containsKey(propertyKey))
        {
            return (propertyValue.getClass().equals(keyClasses.get(propertyKey)));
        }
        return false;
    }
    
    //---- STATIC INITIALIZATION ----
    
    static 
    {
        // Each supported key is paired with the exact class its values must have.
        supportedPropertyKeys = new HashSet();
        keyClasses = new HashMap();
        supportedPropertyKeys.add(Call.USERNAME_PROPERTY);
        keyClasses.put(Call.USERNAME_PROPERTY, String.class);
        supportedPropertyKeys.add(Call.OPERATION_STYLE_PROPERTY);
        keyClasses.put(Call.OPERATION_STYLE_PROPERTY, String.class);
        supportedPropertyKeys.add(Call.ENCODINGSTYLE_URI_PROPERTY);
        keyClasses.put(Call.ENCODINGSTYLE_URI_PROPERTY, String.class);
        supportedPropertyKeys.add(Call.PASSWORD_PROPERTY);
        keyClasses.put(Call.PASSWORD_PROPERTY, String.class);
        supportedPropertyKeys.add(Call.SESSION_MAINTAIN_PROPERTY);
        keyClasses.put(Call.SESSION_MAINTAIN_PROPERTY, Boolean.class);
        supportedPropertyKeys.add(Call.SOAPACTION_URI_PROPERTY);
        keyClasses.put(Call.SOAPACTION_URI_PROPERTY, String.class);
        supportedPropertyKeys.add(Call.SOAPACTION_USE_PROPERTY);
        keyClasses.put(Call.SOAPACTION_USE_PROPERTY, Boolean.class);
        supportedPropertyKeys.add(Stub.ENDPOINT_ADDRESS_PROPERTY);
        keyClasses.put(Stub.ENDPOINT_ADDRESS_PROPERTY, String.class);

        supportedPropertyKeys.add(Call.PASSWORD_PROPERTY);
        keyClasses.put(Call.PASSWORD_PROPERTY, String.class);

        supportedPropertyKeys.add(Call.SESSION_MAINTAIN_PROPERTY);
        keyClasses.put(Call.SESSION_MAINTAIN_PROPERTY, Boolean.class);

        supportedPropertyKeys.add(Call.USERNAME_PROPERTY);
        keyClasses.put(Call.USERNAME_PROPERTY, String.class);

    }

    
	public String getPortName() {
		return portName;
	}
 
	public void setPortName(String portName) {
		this.portName = portName;
	}

	/**
	 * Finds the binding operation for the current operation name at the port
	 * whose SOAP address matches the target endpoint address.
	 */
	private WSDLBindingOperation getWSDLBindingOperation()
	{
		// The port is chosen by exact string equality between its SOAP address and the endpoint
		// property, and the operation by local part only. The first match wins. Null is returned
		// when there is no metamodel or no match.
		WSService wsservice = this.getWSService();
		WSDLDefinition meta = ((ObnefenWSService)wsservice).getMetaModel();
		if (meta != null) {
			String operationURL = (String)this.getProperty (Stub.ENDPOINT_ADDRESS_PROPERTY);
			WSDLService[] services = meta.getServices();
			for (int i=0; i<services.length; ++i) {
				WSDLService service = services[i];
				WSDLPort[] ports = service.getPorts();
				for (int j=0; j<ports.length; ++j) {
					WSDLPort port = ports[j]; 
					WSDLSOAPAddress address = port.getSOAPAddress();
					String location = address.getLocation();
					// An unset endpoint is null and never equals a location, so no port matches.
					if (location.equals(operationURL)) {
						WSDLBinding binding = port.getBinding();
						WSDLBindingOperation[] operations = binding.getBindingOperations();
						for (int k=0; k<operations.length; ++k) {
							WSDLBindingOperation op = operations[k];
							if (op.getName().equals(this.getOperationName().getLocalPart())) {
								return op;
							}
						}
					}
				}
			}
			return null;
		}
		else {
			return null;
		}
	}
	
	/**
	 * The extended data layer, when present, takes precedence over the WSDL binding. If neither
	 * yields a use, "encoded" is returned.
	 */
	private String getPartUse(boolean input)
	{
		String use = null;
		if (this.extendedSEIOperationDataLayer != null) {
			if (input) {
				use = this.extendedSEIOperationDataLayer.getInputUse();
			}
			else {
				use = this.extendedSEIOperationDataLayer.getOutputUse();
			}
		}
		else {
			WSDLBindingOperation wsdlOperation = this.getWSDLBindingOperation();
			if (wsdlOperation != null) {
				use = this.getUseFromOperation(wsdlOperation,input);
			}
		}
		if (use == null) {
			return "encoded";
		}
		else {
			return use;
		}
	}
	
	public String getInputPartUse()
	{
		return this.getPartUse(true);
	}
	
	public String getOutputPartUse()
	{
		return this.getPartUse(false);
	}
	
	/**
	 * This expects the binding operation to have the requested input or output element with a SOAP
	 * body.
	 */
	private String getUseFromOperation(WSDLBindingOperation currentOperation, boolean input)
	{
		WSDLBindingSignatureElement inout = null;
		if (input) {
			inout = currentOperation.getBindingInput();
		}
		else {
			inout = currentOperation.getBindingOutput();
		}
		return inout.getSoapBody().getUse();
	}
	
	public ExtendedSEIOperationDataLayer getExtendedSEIOperationDataLayer() {
		return extendedSEIOperationDataLayer;
	}

	public void setExtendedSEIOperationDataLayer(
			ExtendedSEIOperationDataLayer extendedSEIOperationDataLayer) {
		this.extendedSEIOperationDataLayer = extendedSEIOperationDataLayer;
	}

	public QName getReturnPartElement() {
		return returnPartElement;
	}

	public void setReturnPartElement(QName name) {
		this.returnPartElement = name;
	}

	/**
	 * Marks this call as used by a stub, so that
	 * isParameterAndReturnSpecRequired(...) always returns true.
	 */
	public void setUsedByStub()
	{
		// This cannot be undone on the same instance.
		usedByStub = true;
		
	}

}
