/*
 * Creates WSDL-backed data layers from one parsed WSDL definition. Each getter checks the
 * definition for the requested SEI class, port type or service and builds a new layer object. It
 * passes along the namespace-to-package map, the definition's type repository and, for SEI layers,
 * the types mapper. Null is returned when nothing matches, and nothing is cached, so repeated
 * calls create separate layer objects.
 */
package com.obnefen.jaxrpc.metamodel.datalayer;

import com.obnefen.eas.api.metamodel.WebServiceReference;
import com.obnefen.jaxrpc.maps.TypeRepository;
import com.obnefen.jaxrpc.metamodel.wsdl.WSDLBinding;
import com.obnefen.jaxrpc.metamodel.wsdl.WSDLDefinition;
import com.obnefen.jaxrpc.metamodel.wsdl.WSDLPort;
import com.obnefen.jaxrpc.metamodel.wsdl.WSDLPortType;
import com.obnefen.jaxrpc.metamodel.wsdl.WSDLService;
import com.obnefen.jaxrpc.wsdl.tojava.mappers.TypesMapper;

import java.util.Map;
import java.util.Set;

import javax.xml.namespace.QName;

public class WSDLDataLayerFactory extends DataLayerFactory {
   protected WSDLDefinition wsdlDefinition;
   protected Map ns2Pkg;
   protected TypeRepository typeRepos;
   protected TypesMapper typesMapper;
   
   public WSDLDataLayerFactory(WSDLDefinition wsdlDefinition, Map ns2Pkg, TypesMapper typesMapper){
     this.wsdlDefinition = wsdlDefinition;
     this.ns2Pkg = ns2Pkg;
     typeRepos = wsdlDefinition.getTypeRepository();
     this.typesMapper = typesMapper;
   }
   
  public Set getSEIQNames() {
    return wsdlDefinition.getPortTypeQNames();
  }

  /**
   * Looks up the data layer by the fully qualified class name of the SEI.
   */
  public ExtendedSEIDataLayer getExtendedSEIDataLayer(String seiClassName) {
    // Matches by the Java interface name of each port type, scanning services and their ports in
    // order, and returns a layer for the first port that matches.
    WSDLService wsdlService[] = wsdlDefinition.getServices();
    for(int i = 0; i < wsdlService.length; i++){
      WSDLPort[] ports = wsdlService[i].getPorts();
      for(int j = 0; j < ports.length; j++){
        WSDLBinding binding = ports[j].getBinding();
        WSDLPortType portType  = binding.getPortType();
        // For each port in each service look for the associated SEI class name.
        if(seiClassName.equals(portType.getJavaInterfaceName())){
          return new ExtendedWSDLSEIDataLayer(portType, binding, ports[j], null, ns2Pkg, typeRepos, typesMapper);
        }
      }
    }
    return null;
  }

  public SEIDataLayer getSEIDataLayer(QName seiQName) {
    // Port types that the definition does not list give null before any port search begins.
    if (wsdlDefinition.getPortTypeQNames().contains(seiQName)) {
      WSDLPortType portType = wsdlDefinition.findPortType(seiQName);
      WSDLPort port = null;
      
      WSDLService[] services = wsdlDefinition.getServices();
      for(int i = 0; i < services.length; i++){
        WSDLPort[] ports = services[i].getPorts();
        // The loop never breaks, so the last matching port across all services wins; for example,
        // if two services expose the port type, the port from the later service is used.
        for(int j = 0; j < ports.length; j++){
          if(portType.getQName().equals(ports[j].getBinding().getPortType().getQName())){
            port = ports[j];
          }
        }
      }
      WSDLBinding binding = null;
      // A port type that no port binds still gets a layer, just with a null binding.
      if(port != null){
        binding = port.getBinding();
      }
      
      return new WSDLSEIDataLayer(portType, binding, null, ns2Pkg,
                                  typeRepos, typesMapper);
    } else {
      return null; 
    }
  }

  public ServiceInterfaceDataLayer getServiceInterfaceDataLayer(
      QName serviceQName) {
    // This overload and the next one differ only in whether a web service reference is handed to
    // the new layer.
    if (wsdlDefinition.getServiceQNames().contains(serviceQName)) 
      return new WSDLServiceInterfaceDataLayer(wsdlDefinition.findService(serviceQName), null, ns2Pkg);
    else
      return null;
  }

  public ServiceInterfaceDataLayer getServiceInterfaceDataLayer(
      QName serviceQName, WebServiceReference webServiceRef) {
    if (wsdlDefinition.getServiceQNames().contains(serviceQName)) 
      return new WSDLServiceInterfaceDataLayer(wsdlDefinition.findService(serviceQName), null, ns2Pkg, webServiceRef);
    else
      return null;
  }

  public Set getServiceQNames() {
    return wsdlDefinition.getServiceQNames();
  }

}
