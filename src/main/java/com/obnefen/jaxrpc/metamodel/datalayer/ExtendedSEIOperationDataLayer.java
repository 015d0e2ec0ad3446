/*
 * Adds to SEI operation data the WSDL binding details (use, SOAP action, header and header-fault
 * use) and the input and output message QNames.
 */
package com.obnefen.jaxrpc.metamodel.datalayer;

import javax.xml.namespace.QName;

public interface ExtendedSEIOperationDataLayer extends SEIOperationDataLayer
{
  public String getInputUse();

  public String getOutputUse();

  public String getSOAPAction();

  public QName getInputQName();

  public QName getOutputQName();

  public String getHeaderUse( QName headerMessage, String headerPart );

  public String getHeaderFaultUse( QName headerFaultMessage, String headerFaultPart );
}
