/*
 * Builds service endpoint interface models from data layers and queues them on an emitter without
 * writing anything itself. The constructor chosen fixes the mode. With one SEIDataLayer,
 * generate() builds one interface. With a DataLayerFactory, generate() makes a single-mode writer
 * per SEI QName, all sharing this emitter, so the interfaces are queued in the set's iteration
 * order. Each interface extends java.rmi.Remote, gets one method per operation, and is stored back
 * into its data layer with setInterface before it is queued.
 */
package com.obnefen.jaxrpc.wsdl.tojava.generator;

import com.obnefen.jaxrpc.metamodel.datalayer.DataLayerFactory;
import com.obnefen.jaxrpc.metamodel.datalayer.FaultInfo;
import com.obnefen.jaxrpc.metamodel.datalayer.ParameterInfo;
import com.obnefen.jaxrpc.metamodel.datalayer.SEIDataLayer;
import com.obnefen.jaxrpc.metamodel.datalayer.SEIOperationDataLayer;
import com.obnefen.jaxrpc.wsdl.Generator;
import com.obnefen.jaxrpc.wsdl.javatypes.ClassType;
import com.obnefen.jaxrpc.wsdl.javatypes.Interface;
import com.obnefen.jaxrpc.wsdl.javatypes.Method;
import com.obnefen.jaxrpc.wsdl.javatypes.Parameter;
import com.obnefen.jaxrpc.wsdl.javatypes.Type;
import com.obnefen.jaxrpc.wsdl.javatypes.TypeFactory;
import com.obnefen.jaxrpc.wsdl.tojava.emitter.Emitter;

import java.io.IOException;
import java.util.Iterator;
import java.util.Set;

import javax.xml.namespace.QName;

import org.apache.log4j.Category;

public class ServiceEndpointInterfaceWriter extends AbstractJavaSourceCodeWriter {
    private static final Category log = Category.getInstance(ServiceEndpointInterfaceWriter.class);

    /**
     * Set only by the single-mode constructor; null in factory mode.
     */
    protected SEIDataLayer seiDataLayer;

    /**
     * Set only by the factory-mode constructor; null in single mode.
     */
    protected DataLayerFactory dataLayerFactory;

    /**
     * Holds the interface built by the most recent generateSingle() call.
     */
    protected Interface _interface;

    /**
     * True only when built with a DataLayerFactory; makes generate() call generateMultiple().
     */
    protected boolean generateMultiple = false;

    public ServiceEndpointInterfaceWriter(Emitter emitter,
            SEIDataLayer seiDataLayer) {
        super(emitter);
        this.seiDataLayer = seiDataLayer;
    }

    public ServiceEndpointInterfaceWriter(Emitter emitter,
            DataLayerFactory dataLayerFactory) {
        super(emitter);
        this.dataLayerFactory = dataLayerFactory;
        this.generateMultiple = true;
    }

    public void generate() throws IOException {
        if (generateMultiple) {
            generateMultiple();
        } else {
            generateSingle();
        }

    }

    /**
     * Needs factory mode. Each QName gets a fresh writer, so no per-SEI state carries over between
     * iterations.
     */
    public void generateMultiple() throws IOException {
        Set seiQNames = dataLayerFactory.getSEIQNames();
        for (Iterator seiQNameIterator = seiQNames.iterator(); seiQNameIterator
                .hasNext();) {
            QName seiQName = (QName) seiQNameIterator.next();
            SEIDataLayer currentSEIDataLayer = dataLayerFactory
                    .getSEIDataLayer(seiQName);
            Generator seiWriter = new ServiceEndpointInterfaceWriter(emitter,
                    currentSEIDataLayer);
            seiWriter.generate();
        }
    }

    /**
     * Needs single mode, since seiDataLayer is read first. Operations are turned into methods in
     * the order the data layer's iterator returns them, and each method is added to the interface
     * before its signature is filled in.
     */
    public void generateSingle() throws IOException {
        String seiName = seiDataLayer.getSEIName();
        String seiPackage = seiDataLayer.getSEIPackage();

        Interface remoteInterface = TypeFactory
                .createInterface("Remote", StdTypes.javaRmiPackage);

        _interface = TypeFactory.createInterface(seiName);
        _interface.setPackage(TypeFactory.createPackage(seiPackage));
        _interface.addExtend(remoteInterface);

        if (log.isDebugEnabled()) {
            log.debug("Creating SEI: " + _interface.asFullyQualifiedName());
        }

        Iterator operationsIterator = seiDataLayer.getSEIOperationDataLayers();
        while (operationsIterator.hasNext()) {
            SEIOperationDataLayer seiOperationDL = (SEIOperationDataLayer) operationsIterator
                    .next();

            if (log.isDebugEnabled()) {
                log.debug("Adding operation: " + seiOperationDL.getName());
            }

            Method method = TypeFactory.createMethod(seiOperationDL.getName());
            _interface.addMethod(method);

            Type returnType = seiOperationDL.getReturnType();

            seiOperationDL.setReturnType(returnType);
            method.setReturnType(returnType);

            if (log.isDebugEnabled()) {
                log.debug("Setting return type to: "
                        + returnType.asFullyQualifiedName());
            }

            Iterator faultIterator = seiOperationDL.getFaults();
            while (faultIterator.hasNext()) {
                FaultInfo faultInfo = (FaultInfo) faultIterator.next();
                // Each fault's type must be a ClassType; any other Type fails this cast with
                // ClassCastException.
                ClassType classType = (ClassType) faultInfo.getFaultType();
                method.addException(classType);
            }

            // For each method the fault types are added first, then the parameters, and
            // RemoteException last, so every method gets RemoteException among its exceptions.
            addParameters(seiOperationDL, method);
            ClassType remoteException = TypeFactory.createClassType(
                    "RemoteException", StdTypes.javaRmiPackage, null);
            method.addException(remoteException);
        }
        // The data layer gets the finished interface before it is queued; the emitter only writes
        // it when its emit() is called later.
        seiDataLayer.setInterface(_interface);
        emitter.addClassToEmit(_interface);

    }

    /**
     * Copies each ParameterInfo's name and type into a new Parameter and adds them to the method
     * in the iterator's order.
     */
    protected void addParameters(SEIOperationDataLayer seiOperationDL,
            Method method) {
        Iterator paramIterator = seiOperationDL.getParameters();
        while (paramIterator.hasNext()) {
            ParameterInfo paramInfo = (ParameterInfo) paramIterator.next();
            // Guarded so the log strings are built only when debug is on; the first message is
            // repeated for every parameter.
            if (log.isDebugEnabled()) {
                log.debug("Adding parameters for method: "
                        + method.getName());
                log.debug("Adding parameter named: " + paramInfo.getName()
                        + " with type: " + paramInfo.getType());
            }
            Type inputParamType = paramInfo.getType();
            String paramName = paramInfo.getName();
            Parameter inputParameter = TypeFactory.createParameter(paramName,
                    inputParamType);
            method.addParameter(inputParameter);
        }
    }

}
