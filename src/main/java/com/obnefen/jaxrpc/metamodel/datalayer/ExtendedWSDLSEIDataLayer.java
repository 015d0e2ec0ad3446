/*
 * Exposes an SEI as extended data read from a WSDL port type, binding and port. Operation layers
 * are enumerated from the binding's operations, each paired with the port type operation of the
 * same name. Name lookups instead search the port type operations and attach the binding operation
 * of that name. Location and port name come from the port; style and transport come from the
 * binding's SOAP binding.
 */
package com.obnefen.jaxrpc.metamodel.datalayer;

import com.obnefen.jaxrpc.maps.TypeRepository;
import com.obnefen.jaxrpc.metamodel.wsdl.WSDLBinding;
import com.obnefen.jaxrpc.metamodel.wsdl.WSDLBindingOperation;
import com.obnefen.jaxrpc.metamodel.wsdl.WSDLPort;
import com.obnefen.jaxrpc.metamodel.wsdl.WSDLPortType;
import com.obnefen.jaxrpc.metamodel.wsdl.WSDLSOAPBinding;
import com.obnefen.jaxrpc.wsdl.tojava.mappers.TypesMapper;

import java.util.Iterator;
import java.util.Map;

public class ExtendedWSDLSEIDataLayer
    extends WSDLSEIDataLayer
    implements ExtendedSEIDataLayer
{
  protected WSDLBinding binding;
  protected WSDLPort port;
  protected WSDLBindingOperation[] bindingOperations;

  public ExtendedWSDLSEIDataLayer(WSDLPortType portType, WSDLBinding binding,WSDLPort port,
                                   String serviceEndpointInterfaceName,
                                   Map ns2Pkg,
                                   TypeRepository typeRepos,
                                   TypesMapper typesMapper)
  {
    super(portType,binding,serviceEndpointInterfaceName,
        ns2Pkg, typeRepos, typesMapper);
    this.binding = binding;
    this.port = port;
    // Binding operations are fetched once here, so binding must be non-null; both the iterator and
    // findBindingOperation read this array.
    bindingOperations = binding.getBindingOperations();
  }

  public Iterator getSEIOperationDataLayers()
  {
    return new SEIOperationIterator( bindingOperations );
  }

  /**
   * Yields one layer per binding operation in binding order, looking up the port type operation
   * under that binding operation's name; count is the next index.
   */
  class SEIOperationIterator implements Iterator
  {
    protected WSDLBindingOperation[] bindingOperations;
    protected int count;

    public SEIOperationIterator(WSDLBindingOperation[] bindingOperations)
    {
      this.bindingOperations = bindingOperations;
      count = 0;
    }

    public boolean hasNext()
    {
      if ( count < bindingOperations.length ) {
        return true;
      } else {
        return false;
      }
    }

    public Object next()
    {
      ExtendedWSDLSEIOperationDataLayer dl;
      dl = new ExtendedWSDLSEIOperationDataLayer(portType.findOperation(bindingOperations[count].getName()),
                                 bindingOperations[count],
                                 ns2Pkg,
                                 typeRepos,
                                 typesMapper);
      count++;
      return dl;
    }

    public void remove()
    {
    }
  }

  /** ExtendedWSDLSEIDataLayer specific methods */
  public String getLocation()
  {
    return port.getSOAPAddress().getLocation();
  }

  public String getPortName()
  {
    return port.getName();
  }

  public String getStyle()
  {
    WSDLSOAPBinding soapBinding = binding.getSOAPBinding();
    if ( soapBinding != null ) {
      String style = soapBinding.getStyle();
      // Only a style equal to document, ignoring case, gives document; any other value, a null
      // style or a missing SOAP binding gives rpc. For example, DOCUMENT gives document and a
      // missing style gives rpc.
      if ( style != null && style.equalsIgnoreCase( "document" )) {
        return "document";
      } else {
        return "rpc";
      }
    } else {
      return "rpc";
    }
  }

  public String getTransport()
  {
    WSDLSOAPBinding soapBinding = binding.getSOAPBinding();
    if ( soapBinding != null ) {
      return soapBinding.getTransport();
    } else {
      return null;
    }
  }

  /**
   * A linear search that returns the first binding operation whose name matches exactly, or null
   * when none does.
   */
  protected WSDLBindingOperation findBindingOperation( String name )
  {
    for (int i = 0; i < bindingOperations.length; i++)
    {
      if ( bindingOperations[i].getName().equals(name) ) return bindingOperations[i];
    }
    return null;
  }

  /**
   * Searches the port type operations rather than the binding operations. An operation defined
   * only in the binding is not found here, and one without a matching binding operation gets a
   * null binding operation.
   */
  public SEIOperationDataLayer getSEIOperationDataLayer( String name )
  {
    for (int i = 0; i < operations.length; i++)
    {
      if ( operations[i].getName().equals(name) ) {
        return new ExtendedWSDLSEIOperationDataLayer(operations[i],
                                         findBindingOperation(name),
                                         ns2Pkg,
                                         typeRepos,
                                         typesMapper);
      }
    }
    return null;
  }
}
