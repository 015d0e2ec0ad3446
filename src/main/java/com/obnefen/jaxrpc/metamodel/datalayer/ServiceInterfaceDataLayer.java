package com.obnefen.jaxrpc.metamodel.datalayer;

import com.obnefen.jaxrpc.wsdl.javatypes.Interface;
import com.obnefen.jaxrpc.wsdl.javatypes.JavaClass;

import javax.xml.namespace.QName;

public interface ServiceInterfaceDataLayer {

  /**
   * Simple class name without the package.
   */
  String getServiceInterfaceName();
  String getServiceInterfacePackage();

  /**
   * Returns <code>QName</code> of the WSDL service associated with this Service Interface DataLayer. 
   */
  QName getServiceQName();

  /**
   * Valid port indexes for the int-based lookups run from 0 to this count minus one.
   */
  int getNumberOfPorts();
  String getJavaPortName(int portNr);
  /**
   * Returns the Service Endpoint Interface for the port with index <code>portNr</code>.
   * May return <code>null</code>.
   */
  Interface getServiceEndpointInterface(int portNr);


  void setServiceInterface(Interface _interface);
  void setServiceImpl(JavaClass serviceImpl);
}
