/*
 * Exposes a JAX-RPC service endpoint interface mapping as extended SEI data, producing one
 * ExtendedJAXRPCSEIOperationDataLayer per service endpoint method mapping. Each operation layer is
 * built on demand. It pairs the method mapping with the WSDL operation and binding operation found
 * under the mapping's WSDL operation name.
 */
package com.obnefen.jaxrpc.metamodel.datalayer;

import com.obnefen.eas.api.metamodel.ServiceEndpointInterfaceMapping;
import com.obnefen.eas.api.metamodel.ServiceEndpointMethodMapping;
import com.obnefen.jaxrpc.maps.TypeRepository;
import com.obnefen.jaxrpc.metamodel.wsdl.WSDLBinding;
import com.obnefen.jaxrpc.metamodel.wsdl.WSDLPortType;

import java.util.Iterator;

public class ExtendedJAXRPCSEIDataLayer
    extends JAXRPCSEIDataLayer
    implements ExtendedSEIDataLayer
{
  protected WSDLPortType portType;
  protected WSDLBinding binding;

  public ExtendedJAXRPCSEIDataLayer(WSDLPortType portType,
                                    WSDLBinding binding,
                                    ServiceEndpointInterfaceMapping seiMapping,
                                    TypeRepository typeRepos)
  {
    super(portType,binding,seiMapping,typeRepos);
    this.portType = portType;
    this.binding = binding;
  }

  public Iterator getSEIOperationDataLayers()
  {
    return new SEIOperationIterator( serviceEndpointMethodMappings );
  }

  /**
   * Iterates the method mappings in array order, creating a new operation layer on each next call;
   * count is the index of the next mapping to return.
   */
  class SEIOperationIterator implements Iterator
  {
    protected ServiceEndpointMethodMapping[] seiMethodMappings;
    protected int count;

    public SEIOperationIterator(ServiceEndpointMethodMapping[] seiMethodMappings)
    {
      this.seiMethodMappings = seiMethodMappings;
      count = 0;
    }

    public boolean hasNext()
    {
      if ( count < seiMethodMappings.length ) {
        return true;
      } else {
        return false;
      }
    }

    public Object next()
    {
      ExtendedJAXRPCSEIOperationDataLayer dl;
      String wsdlOperation;

      // The mapping's WSDL operation name, not its Java method name, is what locates the WSDL
      // operation and the binding operation.
      wsdlOperation = serviceEndpointMethodMappings[count].getWsdlOperation();
      dl = new ExtendedJAXRPCSEIOperationDataLayer(findOperation(wsdlOperation),
                                           findBindingOperation(wsdlOperation),
                                           seiMethodMappings[count],
                                           typeRepos);
      count++;
      return dl;
    }

    public void remove()
    {
    }
  }

  /** ExtendedSEIDataLayer methods; no WSDL port information is available here */
  public String getLocation()
  {
    return null;
  }

  public String getPortName()
  {
    return null;
  }

  public String getStyle()
  {
    return null;
  }

  public String getTransport()
  {
    return null;
  }

  /**
   * Matches the Java method name exactly and case-sensitively, and returns a layer for the first
   * matching mapping, or null when none match. For example, looking up getQuote finds the mapping
   * whose Java method is getQuote even if its WSDL operation is GetQuote.
   */
  public SEIOperationDataLayer getSEIOperationDataLayer( String name )
  {
    String wsdlOperation;

    for (int i = 0; i < serviceEndpointMethodMappings.length; i++) {
      if (serviceEndpointMethodMappings[i].getJavaMethodName().equals(name)) {
        wsdlOperation = serviceEndpointMethodMappings[i].getWsdlOperation();
        return new ExtendedJAXRPCSEIOperationDataLayer( findOperation(wsdlOperation),
                                                findBindingOperation(wsdlOperation),
                                                serviceEndpointMethodMappings[i],
                                                typeRepos);
      }
    }
    return null;
  }
}
