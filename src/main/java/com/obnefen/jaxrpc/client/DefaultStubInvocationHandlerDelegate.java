/*
 * Turns every call on a stub proxy into either a local answer or a SOAP request. The public
 * equals, hashCode and toString methods of Object are answered from the proxy itself. The
 * javax.xml.rpc.Stub property methods read or write the proxy's call object, and every other
 * method becomes a SOAP call built from WSDL and Java-WSDL mapping metadata. Each proxy gets its
 * own WSCall and SEI data layer, cached in two weak maps keyed by the proxy. setService must run
 * before any proxy call, because getCall, setLoginInfo and getDataLayerFactory all read that
 * field.
 */
package com.obnefen.jaxrpc.client;

import com.obnefen.eas.api.metamodel.JavaWSDLMapping;
import com.obnefen.eas.api.metamodel.PortInfo;
import com.obnefen.eas.api.metamodel.StubProperty;
import com.obnefen.eas.api.metamodel.WebServiceReference;
import com.obnefen.jaxrpc.metamodel.datalayer.CombinedDataLayerFactory;
import com.obnefen.jaxrpc.metamodel.datalayer.DataLayerFactory;
import com.obnefen.jaxrpc.metamodel.datalayer.ExtendedSEIDataLayer;
import com.obnefen.jaxrpc.metamodel.datalayer.ExtendedSEIOperationDataLayer;
import com.obnefen.jaxrpc.metamodel.datalayer.JAXRPCDataLayerFactory;
import com.obnefen.jaxrpc.metamodel.datalayer.ParameterInfo;
import com.obnefen.jaxrpc.metamodel.datalayer.WSDLDataLayerFactory;
import com.obnefen.jaxrpc.metamodel.wsdl.WSDLDefinition;
import com.obnefen.jaxrpc.wsdl.javatypes.Type;
import com.obnefen.jaxrpc.wsdl.tojava.emitter.RuntimeModelEmitter;
import com.obnefen.jaxrpc.wsdl.tojava.mappers.TypesMapper;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.rmi.RemoteException;
import java.util.Iterator;
import java.util.Map;
import java.util.WeakHashMap;

import javax.xml.namespace.QName;
import javax.xml.rpc.JAXRPCException;
import javax.xml.rpc.ServiceException;

import org.apache.log4j.Category;

public class DefaultStubInvocationHandlerDelegate implements StubInvocationHandlerDelegate {

    private static final Category log = Category.getInstance(DefaultStubInvocationHandlerDelegate.class);

    protected WSService service;

    /**
     * Keyed by proxy, so each proxy reuses one call object until it becomes unreachable. Keys are
     * hashed and compared through the proxy itself; handleObjectMethods answers those calls by
     * identity, so each proxy has its own entry.
     */
    protected Map callMap = new WeakHashMap();

    /**
     * Holds the SEI data layer for each proxy once it is first resolved; later lookups for that
     * proxy return it whatever SEI name they pass.
     */
    protected Map metaDataLayerMap = new WeakHashMap();

    /**
     * When set, this name replaces the invoked method's declaring class for metadata lookup, and
     * also makes the Stub property methods configure the endpoint first.
     */
    private String seiClassName;

    /**
     * Marker that the handlers return for methods they do not recognise, so a real null result can
     * still be told apart from "not handled".
     */
    private class NoMatch {} 

    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {

        String declaringClassName = method.getDeclaringClass().getName();

        if ("java.lang.Object".equals(declaringClassName)) {
            Object objectMethodsReturnValue = handleObjectMethods(proxy, method, args);
            // A null result or any other non-marker value is the final answer; only a NoMatch lets
            // the call fall through.
            if ((objectMethodsReturnValue == null) || !(objectMethodsReturnValue instanceof NoMatch)) {
                return objectMethodsReturnValue;
            }
        }
        
        if ("javax.xml.rpc.Stub".equals(declaringClassName)) {
            Object stubInterfaceMethodReturnValue = handleStubInterfaceMethods(proxy, method, args);
            if ((stubInterfaceMethodReturnValue == null) || !(stubInterfaceMethodReturnValue instanceof NoMatch)) {
                return stubInterfaceMethodReturnValue;
            }
        }

        // Also reached by Object methods the handler did not match, such as a non-public one,
        // since they fail the Stub check as well.
        return handleSOAPCall(proxy, method, args);
    }

    /**
     * Handles the actual SOAP call to the server
     */
    protected Object handleSOAPCall(Object proxy, Method method, Object[] args) throws Throwable {

        if (log.isDebugEnabled()) {
            log.debug("Invoking SEI method: " + method.getName());
        }
        
        // The same call object is reused on every invocation of this proxy, so properties set
        // earlier through _setProperty or stub properties stay in effect.
        WSCall call = getCall(proxy);
        
        String sei = method.getDeclaringClass().getName();

        // Use the injected SEI class name if one was set, otherwise the
        // declaring class of the invoked method.
        ExtendedSEIDataLayer extendedSEIDataLayer;
        if (seiClassName != null)
        {
            extendedSEIDataLayer = getSEIDataLayer(proxy, seiClassName);
        }
        else
        {
            extendedSEIDataLayer = getSEIDataLayer(proxy, sei);
        }

        setupBaseCallConfig(call, extendedSEIDataLayer);

        QName callPortType = extendedSEIDataLayer.getPortTypeQName();
        call.setPortTypeName(callPortType);

        // Stub properties are matched against the declaring class name, not the injected SEI class
        // name.
        setLoginInfo(callPortType, call, sei);

        //Get data layer for SEI operation
        ExtendedSEIOperationDataLayer methodDataLayer = (ExtendedSEIOperationDataLayer)extendedSEIDataLayer.getSEIOperationDataLayer(method.getName());

        // An operation with no metadata is rejected before anything is sent.
        if (methodDataLayer == null) {
                throw new JAXRPCException(
                    "Could not find any meta data for the operation: "
                        + method.getName()
                        + " - the operation will not be invoked.");
        }
        
        call.setExtendedSEIOperationDataLayer(methodDataLayer);

        //Set the operation name => <input name="...">
        ((ObnefenWSService) service).getMetaModel();
        call.setOperationName(methodDataLayer.getInputQName());

        // The style comes from the data layer via setupBaseCallConfig; the result is either
        // "document" or treated as RPC.
        String operationStyle = (String) call.getProperty("javax.xml.rpc.soap.operation.style");
        String soapAction = methodDataLayer.getSOAPAction();
        if (soapAction == null) {
            soapAction = "";
        }
        soapAction = soapAction.trim();
        // Document style always uses SOAPAction and falls back to the operation name when none is
        // given. For example, a null action becomes "" and then "getQuote". RPC style turns the
        // flag off but still stores the trimmed URI.
        if (operationStyle.equals("document")) {
            // Document style
            call.setProperty("javax.xml.rpc.soap.http.soapaction.use", new Boolean(true));
            if (soapAction.length() == 0) {
                soapAction = methodDataLayer.getName();
            }
        } else {
            call.setProperty("javax.xml.rpc.soap.http.soapaction.use", new Boolean(false));
        }
        call.setProperty("javax.xml.rpc.soap.http.soapaction.uri", soapAction);

        call.setReturnMessageQName(methodDataLayer.getReturnMessageQName());
        call.setReturnMessagePartName(methodDataLayer.getReturnPartName());
        call.setReturnPartElement(methodDataLayer.getReturnPartElement());

        // Both the schema type and the Java class of the result come from the operation metadata.
        Type returnType = methodDataLayer.getReturnType();
        call.setReturnType(returnType.getXmlType(), returnType.getClassType());
        
        // Add all parameters of the SEI operation to the call, including
        // header parameters.
        Iterator i = methodDataLayer.getParameters();

        while(i.hasNext()) {
            ParameterInfo p = (ParameterInfo)i.next();
            // Header parameters also carry the header message QName and part name that say where
            // they go in the SOAP header.
            if (p.isHeader()) {
                call.addParameter(p.getName(), p.getType().getXmlType(), p.getType().getClassType(), p.getParameterMode(), p.getHeaderMessageQName(), p.getHeaderPartName());
            }
            else {
                call.addParameter(p.getName(), p.getType().getXmlType(), p.getType().getClassType(), p.getParameterMode());
            }
            // The parameter is looked up again by name so that its schema element can be attached
            // after it is added.
            WSCallParameter callParameter = call.getParameter(p.getName());
            callParameter.setElement(p.getElement());
        }

        if (log.isDebugEnabled()) {
            log.debug(extendedSEIDataLayer.getLocation() + " - " + extendedSEIDataLayer.getClass().getName());
        }

        // A RemoteException is unwrapped, so the caller receives its cause instead of the wrapper.
        try {
            return call.invoke(args);
        } catch(RemoteException re) {
            Throwable cause = re.getCause();
            throw cause;
        }
    }
    
    /**
     * Copies the style, endpoint address and port name from the SEI data layer onto the call.
     */
    private void setupBaseCallConfig(WSCall call, ExtendedSEIDataLayer extendedSEIDataLayer)
    {
        boolean soapHttpTransport = "http://schemas.xmlsoap.org/soap/http".equals(extendedSEIDataLayer.getTransport());

        call.setProperty("javax.xml.rpc.soap.operation.style", extendedSEIDataLayer.getStyle());

        call.internalSetTargetEndpointAddress(extendedSEIDataLayer.getLocation());

        if (log.isDebugEnabled()) {
            log.debug("TargetEndpointAddress: " + extendedSEIDataLayer.getLocation());
        }

        call.setPortName(extendedSEIDataLayer.getPortName());
    }

    /**
     * Returns the cached layer for this proxy. On the first lookup it builds a fresh factory, asks
     * it for the named SEI, and caches the result.
     */
    private ExtendedSEIDataLayer getSEIDataLayer(Object proxy, String sei)
    {
        ExtendedSEIDataLayer extendedSEIDataLayer = null;
        if (metaDataLayerMap.containsKey(proxy)) {
            extendedSEIDataLayer = (ExtendedSEIDataLayer)metaDataLayerMap.get(proxy);
        }
        else
        {
            DataLayerFactory dataLayerFactory = getDataLayerFactory();
            extendedSEIDataLayer = dataLayerFactory.getExtendedSEIDataLayer(sei);
            metaDataLayerMap.put(proxy, extendedSEIDataLayer);
        }
        return extendedSEIDataLayer;
    }
    

    /**
     * Creates the call through the service only on the first use by this proxy. A ServiceException
     * is rethrown wrapped in a RemoteException, and every returned call is marked as used by a
     * stub.
     */
    protected WSCall getCall(Object proxy) throws RemoteException {
        WSCall call = null;
        if (callMap.containsKey(proxy)) {
            call = (WSCall) callMap.get(proxy);
        } else {
            try {
                call = (WSCall) getService().createCall();
                callMap.put(proxy, call);
            } catch (ServiceException e) {
                throw new RemoteException("Error while creating new Call object", e);
            }
        }

        call.setUsedByStub();
        return call;
    }

    /**
     * Copies the stub properties of every PortInfo whose endpoint interface equals the given name
     * onto the call. If several ports match, the later ones overwrite properties of the same name.
     */
    private void setLoginInfo(QName callPortType, WSCall call, String sei) {
        
        WebServiceReference wsRef = ((ObnefenWSService)service).getWebServiceRef();
        if (wsRef != null) // Without a reference no stub properties are set
        {
            PortInfo[] portInfo = wsRef.getPortInfo();

            for (int i = 0; i < portInfo.length; i++) {
                if (portInfo[i].getServiceEndpointInterface().equals(sei)) {

                    StubProperty[] stubProps = portInfo[i].getStubProperties();

                    for (int j = 0; j < stubProps.length; j++) {
                        call.setProperty(stubProps[j].getName(), stubProps[j].getValue());
                    }
                }
            }
        }
    }


    /**
     * Proxy identity is the proxy instance itself: hashCode is its identity hash, equals is true
     * only for the same proxy, and toString returns the proxy class name.
     */
    protected Object handleObjectMethods(Object proxy, Method method, Object[] args) {
        
        // Only public methods are considered. hashCode must take no arguments and return int, and
        // equals must take one argument, or the marker is returned.
        Class[] methodParameterTypes = method.getParameterTypes();
        String methodName = method.getName();
        Class methodReturnType = method.getReturnType();
        int methodModifiers = method.getModifiers();

        if (Modifier.isPublic(methodModifiers)) {
            if (methodName.equals("hashCode")) {
                if (methodReturnType.equals(int.class) && methodParameterTypes.length == 0) {
                    return new Integer(System.identityHashCode(proxy));
                }
            } else if (methodName.equals("equals")) {
                if (methodName.equals("equals") && methodParameterTypes.length == 1) {
                    // A null argument is never equal. Otherwise equality is reference identity, so
                    // two proxies with the same handler still differ.
                    if (args[0] == null) {
                        return new Boolean(false);
                    }
                    return new Boolean(proxy == args[0]);
                }
            } else if (methodName.equals("toString")) {
                // toString gives the proxy's runtime class name, not a description of the
                // endpoint.
                String proxyClassName = proxy.getClass().getName();
                return proxyClassName.toString();
            }
        }

        return new NoMatch();
        

    }



    /**
     * Serves _getProperty, _setProperty and _getPropertyNames straight from this proxy's call
     * object; any other signature yields the marker.
     */
    protected Object handleStubInterfaceMethods(Object proxy, Method method, Object[] args) throws RemoteException {

        WSCall call = getCall(proxy);

        // Configure the call from the injected SEI class name, if one was set.
        if (seiClassName != null)        {
            ExtendedSEIDataLayer extendedSEIDataLayer = getSEIDataLayer(proxy, seiClassName);
            setupBaseCallConfig(call, extendedSEIDataLayer);
        }
        
        // Find out which method was invoked (and the data types of the 
        // arguments)
        
        Class[] methodParameterTypes = method.getParameterTypes();
        String methodName = method.getName();
        Class methodReturnType = method.getReturnType();
        int methodModifiers = method.getModifiers();

        if (log.isDebugEnabled()) {
            log.debug("Data for method: " + methodName + ": nr of parameters " + methodParameterTypes.length + " methodReturnType "
                    + methodReturnType.getName());
        }
        
        if (Modifier.isPublic(methodModifiers)) {
            if (methodName.equals("_getProperty")) {
                if (methodReturnType.equals(Object.class) && methodParameterTypes.length == 1) {
                    if (methodParameterTypes[0].equals(String.class)) {

                        return call.getProperty((String) args[0]);
                    }
                } 
            } else if (methodName.equals("_setProperty")) {
                if (methodReturnType.equals(void.class) && methodParameterTypes.length == 2) {
                    if (methodParameterTypes[0].equals(String.class)) {
                        call.setProperty((String) args[0], args[1]);
                        // void.class is only a non-null, non-marker value so that invoke stops
                        // here. A proxy ignores what invoke returns for a void method.
                        return void.class;
                    }
                }
            } else if (methodName.equals("_getPropertyNames")) {
                if (methodReturnType.equals(Iterator.class) && methodParameterTypes.length == 0) {
                    return call.getPropertyNames();
                }
            }
        }

        return new NoMatch();
        
    }

    public void setService(WSService service) {
        this.service = service;
    }

    public WSService getService() {
        return service;
    }

    /**
     * Builds a new combined factory from the service's WSDL model and its Java-WSDL mapping, with
     * both sub-factories sharing the model's type repository. It runs only on a cache miss in
     * getSEIDataLayer. Unlike setLoginInfo, it reads the web service reference's mapping without
     * checking the reference for null.
     */
    protected DataLayerFactory getDataLayerFactory() {
        
        WSDLDefinition wsdlModel = ((ObnefenWSService)service).getMetaModel();
        WebServiceReference wsRef = ((ObnefenWSService)service).getWebServiceRef();
        
        JavaWSDLMapping javaWSDLMapping = wsRef.getJavaWSDLMapping();
        
        Map namespace2PackageMap = javaWSDLMapping.getNamespace2PackageMap();
        TypesMapper typesMapper = new TypesMapper(new RuntimeModelEmitter(), wsdlModel, namespace2PackageMap, wsdlModel.getTypeRepository(), javaWSDLMapping);
        WSDLDataLayerFactory wsdlFactory = new WSDLDataLayerFactory(wsdlModel, namespace2PackageMap, typesMapper);
        JAXRPCDataLayerFactory jaxrpcFactory = new JAXRPCDataLayerFactory(wsdlModel, javaWSDLMapping, wsdlModel.getTypeRepository());
        return new CombinedDataLayerFactory(wsdlFactory, jaxrpcFactory);
    }
    
    /**
     * Set this before a proxy's first call; once a proxy's data layer is cached, a later name has
     * no effect on that proxy.
     */
    public void setSEIClassName(String className)
    {
        this.seiClassName = className;
    }

    
}
