/*
 * Merges a WSDL-based and a JAXRPC-based service interface layer. The interface name, package and
 * service QName take the JAXRPC value and fall back to WSDL when it is null. The port count and
 * each port's endpoint interface come from WSDL alone. A Java port name is found in two steps: the
 * WSDL layer supplies the port name for an index, and the JAXRPC layer maps that name. The setters
 * forward to both layers, WSDL first.
 */
package com.obnefen.jaxrpc.metamodel.datalayer;

import com.obnefen.jaxrpc.wsdl.javatypes.Interface;
import com.obnefen.jaxrpc.wsdl.javatypes.JavaClass;

import javax.xml.namespace.QName;

/** A composition of a ServiceInterfaceDataLayer build from WSDL and a ServiceInterfaceDataLayer build from JAXRPC informations.
 */
public class CombinedServiceInterfaceDataLayer implements
        ServiceInterfaceDataLayer {

    // Members
    protected WSDLServiceInterfaceDataLayer wsdlServiceInterfaceDataLayer;
    /**
     * Every method except the port count and endpoint interface dereferences both layers, so
     * neither may be null.
     */
    protected JAXRPCServiceInterfaceDataLayer jaxrpcServiceInterfaceDataLayer;

    public CombinedServiceInterfaceDataLayer(
            WSDLServiceInterfaceDataLayer wsdlServiceInterfaceDataLayer,
            JAXRPCServiceInterfaceDataLayer jaxrpcServiceInterfaceDataLayer) {
        this.wsdlServiceInterfaceDataLayer = wsdlServiceInterfaceDataLayer;
        this.jaxrpcServiceInterfaceDataLayer = jaxrpcServiceInterfaceDataLayer;
    }

    /**
     * @see ServiceInterfaceDataLayer.getServiceInterfaceName()
     */
    public String getServiceInterfaceName() {
        // A null JAXRPC name means no mapping, which triggers the WSDL fallback.
        String serviceInterfaceName = this.jaxrpcServiceInterfaceDataLayer
                .getServiceInterfaceName();
        if (serviceInterfaceName != null) {
            return serviceInterfaceName;
        } else {
            return this.wsdlServiceInterfaceDataLayer.getServiceInterfaceName();
        }
    }

    /**
     * @see ServiceInterfaceDataLayer.getServiceInterfacePackage()
     */
    public String getServiceInterfacePackage() {
        String serviceInterfacePackage = this.jaxrpcServiceInterfaceDataLayer
                .getServiceInterfacePackage();
        if (serviceInterfacePackage != null) {
            return serviceInterfacePackage;
        } else {
            return this.wsdlServiceInterfaceDataLayer
                    .getServiceInterfacePackage();
        }
    }

    /**
     * @see ServiceInterfaceDataLayer.getNumberOfPorts()
     */
    public int getNumberOfPorts() {
        // The valid range of port indices is fixed by the WSDL layer; the JAXRPC layer is never
        // consulted for the count.
        return this.wsdlServiceInterfaceDataLayer.getNumberOfPorts();
    }

    /**
     * @see ServiceInterfaceDataLayer.getJavaPortName(int)
     */
    public String getJavaPortName(int portNr) {
        // The index is resolved by WSDL, and JAXRPC is looked up by name. Example: index 0 yields
        // WSDL name "StockPort"; if JAXRPC maps it to "StockQuotePort" that is returned, otherwise
        // "StockPort" itself.
        String wsdlPortName = this.wsdlServiceInterfaceDataLayer
                .getJavaPortName(portNr);
        String jaxrpcJavaPortName = this.jaxrpcServiceInterfaceDataLayer
                .getJavaPortName(wsdlPortName);

        // The JAXRPC mapping of the WSDL port name wins when present.
        if (jaxrpcJavaPortName != null) {
            return jaxrpcJavaPortName;
        } else {
            return wsdlPortName;
        }
    }

    /**
     * @see ServiceInterfaceDataLayer.getServiceEndpointInterface(int)
     */
    public Interface getServiceEndpointInterface(int portNr) {
        // The endpoint interface comes from WSDL only, with no JAXRPC override.
        return this.wsdlServiceInterfaceDataLayer
                .getServiceEndpointInterface(portNr);
    }

    /**
     * @see ServiceInterfaceDataLayer.setServiceInterface(Interface)
     */
    public void setServiceInterface(Interface _interface) {
        // WSDL is updated first and JAXRPC second, the reverse of
        // CombinedSEIDataLayer.setInterface.
        this.wsdlServiceInterfaceDataLayer.setServiceInterface(_interface);
        this.jaxrpcServiceInterfaceDataLayer.setServiceInterface(_interface);
    }

    /**
     * @see ServiceInterfaceDataLayer.setServiceImpl(JavaClass)
     */
    public void setServiceImpl(JavaClass serviceImpl) {
        // Both layers get the same implementation class, so later reads from either side agree.
        this.wsdlServiceInterfaceDataLayer.setServiceImpl(serviceImpl);
        this.jaxrpcServiceInterfaceDataLayer.setServiceImpl(serviceImpl);
    }

    /**
     * @see ServiceInterfaceDataLayer.getServiceQName()
     */
    public QName getServiceQName() {
        // A service QName from the JAXRPC side overrides the WSDL one.
        QName qname = this.jaxrpcServiceInterfaceDataLayer.getServiceQName();
        if (qname != null) {
            return qname;
        } else {
            return this.wsdlServiceInterfaceDataLayer.getServiceQName();
        }
    }
}
