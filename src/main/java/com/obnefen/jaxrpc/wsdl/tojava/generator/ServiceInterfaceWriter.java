/*
 * Builds the service interface model for each service and, optionally, an implementation class,
 * and queues both on the emitter. As in the endpoint-interface writer, the constructor picks the
 * mode. A ServiceInterfaceDataLayer gives one service. A DataLayerFactory gives one single-mode
 * writer per service QName; generateImpl is passed on, and webServiceRef, if set, is used to look
 * up each data layer. The interface extends javax.xml.rpc.Service and gets one getter per port
 * that returns that port's endpoint interface. The impl extends
 * com.obnefen.jaxrpc.client.WSService and answers each getter with a dynamic proxy.
 */
package com.obnefen.jaxrpc.wsdl.tojava.generator;

import com.obnefen.eas.api.metamodel.WebServiceReference;
import com.obnefen.jaxrpc.metamodel.datalayer.DataLayerFactory;
import com.obnefen.jaxrpc.metamodel.datalayer.ServiceInterfaceDataLayer;
import com.obnefen.jaxrpc.wsdl.Generator;
import com.obnefen.jaxrpc.wsdl.javatypes.ClassType;
import com.obnefen.jaxrpc.wsdl.javatypes.Interface;
import com.obnefen.jaxrpc.wsdl.javatypes.JavaClass;
import com.obnefen.jaxrpc.wsdl.javatypes.Method;
import com.obnefen.jaxrpc.wsdl.javatypes.TypeFactory;
import com.obnefen.jaxrpc.wsdl.tojava.emitter.Emitter;

import java.io.IOException;
import java.util.Iterator;
import java.util.Set;

import javax.xml.namespace.QName;

public class ServiceInterfaceWriter extends AbstractJavaSourceCodeWriter {

    /**
     * Set only in single mode; generateSingle() reads from it and writes the built types back into
     * it.
     */
    protected ServiceInterfaceDataLayer serviceInterfaceDataLayer;
    protected DataLayerFactory dataLayerFactory;
    /**
     * True when built from a DataLayerFactory; makes generate() call generateMultiple().
     */
    protected boolean generateMultiple = false;
    /**
     * When false, no impl class is built, emitted or stored, and serviceInterfaceImpl stays null
     * in generateSingle().
     */
    protected boolean generateImpl = false;
    /**
     * Read only in factory mode; null selects the single-argument data layer lookup.
     */
    protected WebServiceReference webServiceRef;

    public ServiceInterfaceWriter(Emitter emitter,
            ServiceInterfaceDataLayer serviceInterfaceDataLayer, boolean generateImpl) {
        super(emitter);
        this.serviceInterfaceDataLayer = serviceInterfaceDataLayer;
        this.generateImpl = generateImpl;
    }

    public ServiceInterfaceWriter(Emitter emitter, DataLayerFactory dataLayerFactory, boolean generateImpl) {
        super(emitter);
        this.dataLayerFactory = dataLayerFactory;
        this.generateMultiple = true;
        this.generateImpl = generateImpl;
    }

    /**
     * Factory mode that also looks up each service's data layer with the given reference.
     */
    public ServiceInterfaceWriter(Emitter emitter, DataLayerFactory dataLayerFactory, boolean generateImpl,
            WebServiceReference webServiceRef) {
        this(emitter, dataLayerFactory, generateImpl);
        this.webServiceRef = webServiceRef;
    }

    public void generate() throws IOException {
        if (generateMultiple) {
            generateMultiple();
        } else {
            generateSingle();
        }
    }

    public void generateMultiple() throws IOException {
        Set serviceQNames = dataLayerFactory.getServiceQNames();
        for (Iterator serviceQNameIterator = serviceQNames.iterator(); serviceQNameIterator.hasNext();) {
            QName seiQName = (QName) serviceQNameIterator.next();
            ServiceInterfaceDataLayer currentServiceInterfaceDataLayer;
            if (webServiceRef != null) {
                currentServiceInterfaceDataLayer = dataLayerFactory.getServiceInterfaceDataLayer(seiQName,
                        webServiceRef);
            } else {
                currentServiceInterfaceDataLayer = dataLayerFactory.getServiceInterfaceDataLayer(seiQName);
            }
            // Each child writer runs in single mode and inherits generateImpl but not
            // webServiceRef, which is only needed for the lookup above.
            Generator siWriter = new ServiceInterfaceWriter(emitter, currentServiceInterfaceDataLayer, generateImpl);
            siWriter.generate();
        }
    }

    /**
     * Needs single mode; serviceInterfaceDataLayer is null in factory mode.
     */
    public void generateSingle() throws IOException {
        String serviceInterfacePackageName = this.serviceInterfaceDataLayer.getServiceInterfacePackage();
        String serviceInterfaceName = this.serviceInterfaceDataLayer.getServiceInterfaceName();

        Interface serviceInterface = TypeFactory.createInterface(serviceInterfaceName);
        serviceInterface.setPackage(TypeFactory.createPackage(serviceInterfacePackageName));
        serviceInterface.addExtend(TypeFactory.createInterface("Service", StdTypes.javaxXmlRpcPackage));

        JavaClass serviceInterfaceImpl = null;
        if (generateImpl) {
            // A service interface named exactly "javax.xml.rpc.Service" gets the fixed impl name
            // com.obnefen.generated.ServiceImpl. Any other name X gets XImpl, in X's package.
            if ("javax.xml.rpc.Service".equals(serviceInterface.asFullyQualifiedName())) {
                serviceInterfaceImpl = TypeFactory.createClass("ServiceImpl");
                serviceInterfaceImpl.implementEmpty(serviceInterface);
                serviceInterfaceImpl.setPackage(TypeFactory.createPackage("com.obnefen.generated"));
            } else {
                serviceInterfaceImpl = TypeFactory.createClass(serviceInterface.getName() + "Impl");
                serviceInterfaceImpl.implementEmpty(serviceInterface);
            }

            serviceInterfaceImpl.addExtend(TypeFactory.createClassType("WSService", TypeFactory
                    .createPackage("com.obnefen.jaxrpc.client"), null));

            javax.xml.namespace.QName serviceQName = serviceInterfaceDataLayer.getServiceQName();

            // The initializer is the namespace wrapped in double quotes, so for namespace urn:demo
            // the field's initial value text is the Java literal "urn:demo"; serviceLocalpart is
            // built the same way from the local part.
            serviceInterfaceImpl.addField(TypeFactory.createField("serviceNamespaceURI", StdTypes.javaLangString,
                    "\"" + serviceQName.getNamespaceURI() + "\""));

            serviceInterfaceImpl.addField(TypeFactory.createField("serviceLocalpart", StdTypes.javaLangString, "\""
                    + serviceQName.getLocalPart() + "\""));
        }

        int nrOfPorts = serviceInterfaceDataLayer.getNumberOfPorts();

        // Ports are addressed by index from 0 to getNumberOfPorts()-1; with zero ports the
        // interface has no getters and the impl gets only its two fields.
        for (int i = 0; i < nrOfPorts; i++) {
            // For a Java port name FooPort the getter is named getFooPort.
            String methodName = "get" + serviceInterfaceDataLayer.getJavaPortName(i);
            Method method = TypeFactory.createMethod(methodName);
            serviceInterface.addMethod(method);

            Interface sei = serviceInterfaceDataLayer.getServiceEndpointInterface(i);

            // Only the SEI's name and package are carried into a new ClassType that serves as the
            // return type.
            ClassType returnType = TypeFactory.createClassType(sei.getName(), sei.getPackage(), null);
            method.setReturnType(returnType);
            method.addException(StdTypes.serviceException);

            if (generateImpl) {
                // Worked example: for return type a.b.FooPort the body first creates handler = new
                // com.obnefen.jaxrpc.client.StubInvocationHandler(this, "a.b.FooPort"). It then
                // does return (a.b.FooPort)
                // Proxy.newProxyInstance(a.b.FooPort.class.getClassLoader(), new Class[] {
                // a.b.FooPort.class, javax.xml.rpc.Stub.class }, handler), so the proxy implements
                // both the SEI and Stub.
                String stubInterfaceType = method.getReturnType().asFullyQualifiedName();

                StringBuffer bodyBuffer = new StringBuffer();
                bodyBuffer.append("java.lang.reflect.InvocationHandler handler = new com.obnefen.jaxrpc.client.StubInvocationHandler(this, \"");
                bodyBuffer.append(stubInterfaceType);
                bodyBuffer.append("\");");
                bodyBuffer.append("\n");
                bodyBuffer.append("return (");
                bodyBuffer.append(stubInterfaceType);
                bodyBuffer.append(") java.lang.reflect.Proxy.newProxyInstance(");
                bodyBuffer.append(stubInterfaceType);
                bodyBuffer.append(".class.getClassLoader(), new Class[] { ");
                bodyBuffer.append(stubInterfaceType);
                bodyBuffer.append(".class, javax.xml.rpc.Stub.class}, handler);");

                method.setBody(bodyBuffer.toString());
                // The same Method object, now with its body, is added to the impl as well as to
                // the interface, so both hold one shared instance.
                serviceInterfaceImpl.addMethod(method);
            }
        }

        // When the interface's own name is javax.xml.rpc.Service it is not queued, so no source is
        // written under that standard name; an impl, if built, is still queued.
        if (!"javax.xml.rpc.Service".equals(serviceInterface.asFullyQualifiedName())) {
            emitter.addClassToEmit(serviceInterface);
        }
        if (this.generateImpl) {
            emitter.addClassToEmit(serviceInterfaceImpl);
        }
        // The data layer always receives the interface, even an unqueued javax.xml.rpc.Service
        // one; the impl is stored only when it was generated.
        this.serviceInterfaceDataLayer.setServiceInterface(serviceInterface);

        if (this.generateImpl) {
            this.serviceInterfaceDataLayer.setServiceImpl(serviceInterfaceImpl);
        }
    }

}
