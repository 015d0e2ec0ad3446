/*
 * Implements the JAX-RPC Service contract by forwarding every call to a WSServiceDelegate that the
 * constructor instantiates by class name through Launcher. The constructor creates the delegate
 * and then gives it this service as its enclosing service, so the delegate can build calls and
 * stubs for it. No state is kept here besides the delegate. Ports, calls, registries, the WSDL
 * metamodel and the web-service reference all come from the delegate or are stored in it.
 */
package com.obnefen.jaxrpc.client;

import com.obnefen.eas.api.metamodel.WebServiceReference;
import com.obnefen.eas.launcher.Launcher;
import com.obnefen.jaxrpc.metamodel.wsdl.WSDLDefinition;

import java.net.URL;
import java.rmi.Remote;
import java.util.Iterator;

import javax.xml.namespace.QName;
import javax.xml.rpc.Call;
import javax.xml.rpc.JAXRPCException;
import javax.xml.rpc.ServiceException;
import javax.xml.rpc.encoding.TypeMappingRegistry;
import javax.xml.rpc.handler.HandlerRegistry;

/**
 * The Service implementation clients get, and the superclass of the generated service
 * implementations. Every method is passed to a DefaultWSServiceDelegate made through the server's
 * class loader.
 */
public class WSService implements ObnefenWSService {

    /**
     * Fully qualified name handed to Launcher.newEASClass; renaming or moving the implementation
     * class means changing this string.
     */
    protected static final String DELEGATE_CLASS = "com.obnefen.jaxrpc.client.DefaultWSServiceDelegate";

    protected WSServiceDelegate delegate;

    public WSService() {
        try {
            // If the loaded class does not implement WSServiceDelegate, the cast throws
            // ClassCastException, which is also an Exception, so it is wrapped into the unchecked
            // JAXRPCException just like a load failure.
            delegate = (WSServiceDelegate) Launcher.newEASClass(DELEGATE_CLASS);
        } catch (Exception e) {
            throw new JAXRPCException("Could not create " + DELEGATE_CLASS, e);
        }
        // Reached only when the delegate exists; if creation failed, the constructor has already
        // thrown.
        delegate.setEnclosingWSService(this);
    }

    public Remote getPort(QName portName, Class serviceEndpointInterface) throws ServiceException {
        return delegate.getPort(portName, serviceEndpointInterface);
    }

    public Remote getPort(Class serviceEndpointInterface) throws ServiceException {
        return delegate.getPort(serviceEndpointInterface);
    }

    public Call[] getCalls(QName portName) throws ServiceException {
        return delegate.getCalls(portName);
    }

    public Call createCall(QName portName) throws ServiceException {
        return delegate.createCall(portName);
    }

    public Call createCall(QName portName, QName operationName) throws ServiceException {
        return delegate.createCall(portName, operationName);
    }

    public Call createCall(QName portName, String operationName) throws ServiceException {
        return delegate.createCall(portName, operationName);
    }

    public Call createCall() throws ServiceException {
        return delegate.createCall();
    }

    public QName getServiceName() {
        return delegate.getServiceName();
    }

    public Iterator getPorts() throws ServiceException {
        return delegate.getPorts();
    }

    public URL getWSDLDocumentLocation() {
        return delegate.getWSDLDocumentLocation();
    }

    public TypeMappingRegistry getTypeMappingRegistry() {
        return delegate.getTypeMappingRegistry();
    }

    public HandlerRegistry getHandlerRegistry() {
        return delegate.getHandlerRegistry();
    }

    /**
     * Stored by the delegate; getMetaModel reads it back from there.
     */
    public void setMetaModel(WSDLDefinition metaModel) {
        delegate.setMetaModel(metaModel);
    }

    public WSDLDefinition getMetaModel() {
        return delegate.getMetaModel();
    }

    public void setWebServiceRef(WebServiceReference webServiceRef) {
        delegate.setWebServiceRef(webServiceRef);
    }

    public WebServiceReference getWebServiceRef() {
        return delegate.getWebServiceRef();
    }
}
