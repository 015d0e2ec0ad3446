/*
 * Operation-level counterpart of ExtendedCombinedSEIDataLayer. Binding details such as input and
 * output use, SOAP action and header uses are read from the WSDL operation only. The input and
 * output QNames come from the JAX-RPC operation first, and from the WSDL operation when that is
 * null.
 */
package com.obnefen.jaxrpc.metamodel.datalayer;

import javax.xml.namespace.QName;

public class ExtendedCombinedSEIOperationDataLayer
    extends CombinedSEIOperationDataLayer
    implements ExtendedSEIOperationDataLayer
{
  /**
   * Typed references to the same two operations given to the superclass, needed to call the
   * extended-only methods.
   */
  protected ExtendedWSDLSEIOperationDataLayer extendedWSDLSEIOperationDataLayer;
  protected ExtendedJAXRPCSEIOperationDataLayer extendedJAXRPCSEIOperationDataLayer;

  public ExtendedCombinedSEIOperationDataLayer( ExtendedWSDLSEIOperationDataLayer extendedWSDLSEIOperationDataLayer,
                                                ExtendedJAXRPCSEIOperationDataLayer extendedJAXRPCSEIOperationDataLayer )
  {
    super(extendedWSDLSEIOperationDataLayer, extendedJAXRPCSEIOperationDataLayer );
    this.extendedWSDLSEIOperationDataLayer = extendedWSDLSEIOperationDataLayer;
    this.extendedJAXRPCSEIOperationDataLayer = extendedJAXRPCSEIOperationDataLayer;
  }

  /** ExtendedWSDLSEIOperationDataLayer specific methods */
  public String getInputUse()
  {
    return extendedWSDLSEIOperationDataLayer.getInputUse();
  }

  public String getOutputUse()
  {
    return extendedWSDLSEIOperationDataLayer.getOutputUse();
  }

  public String getSOAPAction()
  {
    return extendedWSDLSEIOperationDataLayer.getSOAPAction();
  }

  public String getHeaderUse( QName headerMessage, String headerPart )
  {
    return extendedWSDLSEIOperationDataLayer.getHeaderUse(headerMessage,headerPart);
  }

  public String getHeaderFaultUse( QName headerFaultMessage, final String headerFaultPart )
  {
    return extendedWSDLSEIOperationDataLayer.getHeaderFaultUse(headerFaultMessage,headerFaultPart);
  }

  public QName getInputQName()
  {
    QName qname;

    // The JAX-RPC value wins; the WSDL value is consulted only when the JAX-RPC side returns null,
    // and it may itself be null.
    qname = extendedJAXRPCSEIOperationDataLayer.getInputQName();
    if ( qname==null ) {
      qname = extendedWSDLSEIOperationDataLayer.getInputQName();
    }
    return qname;
  }

  public QName getOutputQName()
  {
    QName qname;

    // Same precedence as getInputQName, applied to the output message.
    qname = extendedJAXRPCSEIOperationDataLayer.getOutputQName();
    if ( qname==null ) {
      qname = extendedWSDLSEIOperationDataLayer.getOutputQName();
    }
    return qname;
  }
}
