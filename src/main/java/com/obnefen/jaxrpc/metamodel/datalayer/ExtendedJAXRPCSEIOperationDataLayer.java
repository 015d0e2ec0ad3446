/*
 * Adds the extended operation interface to a JAX-RPC operation layer. The WSDL-specific binding
 * getters return null, while the input and output QNames are derived. The namespace comes from the
 * soap:body of the binding input or output, or failing that from the namespace of the owning SEI
 * mapping's WSDL port type. The local part is getName().
 */
package com.obnefen.jaxrpc.metamodel.datalayer;

import com.obnefen.eas.api.metamodel.QNameWrapper;
import com.obnefen.eas.api.metamodel.ServiceEndpointInterfaceMapping;
import com.obnefen.eas.api.metamodel.ServiceEndpointMethodMapping;
import com.obnefen.jaxrpc.maps.TypeRepository;
import com.obnefen.jaxrpc.metamodel.wsdl.WSDLBindingInput;
import com.obnefen.jaxrpc.metamodel.wsdl.WSDLBindingOperation;
import com.obnefen.jaxrpc.metamodel.wsdl.WSDLBindingOutput;
import com.obnefen.jaxrpc.metamodel.wsdl.WSDLOperation;
import com.obnefen.jaxrpc.metamodel.wsdl.WSDLSOAPBody;

import javax.xml.namespace.QName;

public class ExtendedJAXRPCSEIOperationDataLayer
    extends JAXRPCSEIOperationDataLayer
    implements ExtendedSEIOperationDataLayer
{
  public ExtendedJAXRPCSEIOperationDataLayer(WSDLOperation operation,
                                     WSDLBindingOperation bindingOperation,
                                     ServiceEndpointMethodMapping seiMethodMapping,
                                     TypeRepository typeRepos)
  {
    super(operation,bindingOperation,seiMethodMapping,typeRepos);
  }

  public String getInputUse()
  {
    return null;
  }

  public String getOutputUse()
  {
    return null;
  }

  public String getSOAPAction()
  {
    return null;
  }

  public String getHeaderUse( QName headerMessage, String headerPart )
  {
    return null;
  }

  public String getHeaderFaultUse( QName headerFaultMessage, String headerFaultPart )
  {
    return null;
  }

  public QName getInputQName()
  {
    // bindingOperation must be non-null here; a missing binding input or soap:body just leaves the
    // namespace unset for the fallback below.
    WSDLBindingInput input = bindingOperation.getBindingInput();
    String namespaceURI = null;
    if ( input != null ) {
      WSDLSOAPBody body = input.getSoapBody();
      if ( body != null ) {
        namespaceURI = body.getNamespace();
      }
    }
    // Example: a body namespace urn:a gives urn:a plus the operation name. With no body namespace
    // and a port type in namespace urn:b, the result is urn:b plus the operation name.
    if ( namespaceURI == null ) {
      // The method mapping's owner is cast to ServiceEndpointInterfaceMapping, so it must be one;
      // if its port type is also absent, the QName is built with a null namespace.
      ServiceEndpointInterfaceMapping seim = (ServiceEndpointInterfaceMapping)
          seiMethodMapping.getOwner();
      QNameWrapper wrapper = seim.getWsdlPortType();
      if ( wrapper != null ) {
        QName portTypeQName = wrapper.asQName();
        namespaceURI = portTypeQName.getNamespaceURI();
      }
    }
    return new QName( namespaceURI, getName() );
  }

  public QName getOutputQName()
  {
    // Mirrors getInputQName, using the binding output's soap:body.
    WSDLBindingOutput output = bindingOperation.getBindingOutput();
    String namespaceURI = null;
    if ( output != null ) {
      WSDLSOAPBody body = output.getSoapBody();
      if ( body != null ) {
        namespaceURI = body.getNamespace();
      }
    }
    if ( namespaceURI == null ) {
      ServiceEndpointInterfaceMapping seim = (ServiceEndpointInterfaceMapping)
          seiMethodMapping.getOwner();
      QNameWrapper wrapper = seim.getWsdlPortType();
      if ( wrapper != null ) {
        QName portTypeQName = wrapper.asQName();
        namespaceURI = portTypeQName.getNamespaceURI();
      }
    }
    return new QName( namespaceURI, getName() );
  }
}
