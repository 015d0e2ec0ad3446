/*
 * Exposes a JAX-RPC service interface mapping. The constructor splits the mapped fully qualified
 * interface name into a simple name and a package once, and caches the port mappings. The getters
 * read those cached values. The setters write the interface and implementation class names back
 * onto the web service reference, but only when the two-argument constructor supplied one.
 */
package com.obnefen.jaxrpc.metamodel.datalayer;

import com.obnefen.eas.api.metamodel.PortMapping;
import com.obnefen.eas.api.metamodel.ServiceInterfaceMapping;
import com.obnefen.eas.api.metamodel.WebServiceReference;
import com.obnefen.jaxrpc.wsdl.javatypes.Interface;
import com.obnefen.jaxrpc.wsdl.javatypes.JavaClass;

import javax.xml.namespace.QName;

public class JAXRPCServiceInterfaceDataLayer implements ServiceInterfaceDataLayer {  
  protected ServiceInterfaceMapping serviceInterfaceMapping;
  protected WebServiceReference webServiceRef;
  protected String serviceInterfaceName;
  protected String serviceInterfacePackage;
  protected PortMapping[] portMappings;
  public JAXRPCServiceInterfaceDataLayer(
      ServiceInterfaceMapping serviceInterfaceMapping) {
    super();
    this.serviceInterfaceMapping = serviceInterfaceMapping;
    init();
  }

  public JAXRPCServiceInterfaceDataLayer(ServiceInterfaceMapping serviceInterfaceMapping, WebServiceReference webServiceRef) {
    this(serviceInterfaceMapping);
    this.webServiceRef = webServiceRef;
  }
  protected void init() {
    portMappings = serviceInterfaceMapping.getPortMappings();
    String serviceInterfaceValue = serviceInterfaceMapping.getServiceInterface();
    // Splits at the last dot, so "a.b.Svc" gives the name "Svc" and the package "a.b"; a value
    // with no dot makes substring(0, -1) throw, so the mapping must name a packaged interface.
    int lastDot = serviceInterfaceValue.lastIndexOf(".");
    serviceInterfaceName = serviceInterfaceValue.substring(lastDot+1);
    serviceInterfacePackage = serviceInterfaceValue.substring(0, lastDot);
  }

  public String getServiceInterfaceName() {
    return serviceInterfaceName;
  }

  public String getServiceInterfacePackage() {
    return serviceInterfacePackage;
  }

  public int getNumberOfPorts() {
    return portMappings.length;
  }

  /**
   * portNr is a direct array index; a value outside 0..getNumberOfPorts()-1 throws
   * ArrayIndexOutOfBoundsException.
   */
  public String getJavaPortName(int portNr) {
    return portMappings[portNr].getJavaPortName();
  }
  
  /**
   * Does a linear search by WSDL port name, returns the Java port name of the first match, and
   * returns null when no mapping matches.
   */
  public String getJavaPortName(String portName){
    for(int i = 0; i < portMappings.length; i++){
      if(portName.equals(portMappings[i].getPortName())){
        return portMappings[i].getJavaPortName();
      }
    }
    return null;
  }

  public Interface getServiceEndpointInterface(int portNr) {
    return null;
  }
  
  public void setServiceInterface(Interface _interface){
    // Without a web service reference, the interface is silently ignored.
    if(webServiceRef != null){
      webServiceRef.setServiceInterface(_interface.asFullyQualifiedName());
    }
  }

  public void setServiceImpl(JavaClass serviceImpl){
    if(webServiceRef != null){
      webServiceRef.setServiceInterfaceImpl(serviceImpl.asFullyQualifiedName());
    }
  }

  public QName getServiceQName() {
    return serviceInterfaceMapping.getWSDLServiceName().asQName();
  }
}
