/*
 * Merges an SEI's JAX-RPC mapping view with its WSDL view, pairing each mapped operation with the
 * WSDL operation it names. Port-level values such as location, port name, style and transport come
 * only from the WSDL layer. Operations are enumerated from the JAX-RPC side, so a WSDL operation
 * with no method mapping is not yielded by the iterator. Such an operation can still be found by
 * name through getSEIOperationDataLayer.
 */
package com.obnefen.jaxrpc.metamodel.datalayer;

import java.util.Iterator;

public class ExtendedCombinedSEIDataLayer
    extends CombinedSEIDataLayer
    implements ExtendedSEIDataLayer
{
  /**
   * Kept with their extended types so that the extended-only methods of each layer can be reached.
   */
  protected ExtendedWSDLSEIDataLayer extendedWSDLSEIDataLayer;
  protected ExtendedJAXRPCSEIDataLayer extendedJAXRPCSEIDataLayer;

  public ExtendedCombinedSEIDataLayer( ExtendedWSDLSEIDataLayer extendedWSDLSEIDataLayer,
                                       ExtendedJAXRPCSEIDataLayer extendedJAXRPCSEIDataLayer )
  {
    super(extendedWSDLSEIDataLayer, extendedJAXRPCSEIDataLayer );
    this.extendedWSDLSEIDataLayer = extendedWSDLSEIDataLayer;
    this.extendedJAXRPCSEIDataLayer = extendedJAXRPCSEIDataLayer;
  }

  public Iterator getSEIOperationDataLayers()
  {
    return new ExtendedCombinedSEIOperationIterator();
  }

  /**
   * Walks the JAX-RPC operations and looks up the WSDL operation under each one's WSDL name. It
   * yields a combined layer when both exist and the bare JAX-RPC layer otherwise, so callers may
   * receive either type.
   */
  class ExtendedCombinedSEIOperationIterator implements Iterator
  {
    protected Iterator jaxrpcIterator;

    public ExtendedCombinedSEIOperationIterator()
    {
      jaxrpcIterator = extendedJAXRPCSEIDataLayer.getSEIOperationDataLayers();
    }

    public boolean hasNext()
    {
      return jaxrpcIterator.hasNext();
    }

    public Object next()
    {
      ExtendedWSDLSEIOperationDataLayer nextWsdlOperation;
      ExtendedJAXRPCSEIOperationDataLayer nextJaxrpcOperation;
      // The cast relies on the JAX-RPC layer's iterator yielding
      // ExtendedJAXRPCSEIOperationDataLayer objects, as ExtendedJAXRPCSEIDataLayer's iterator
      // does.
      nextJaxrpcOperation = (ExtendedJAXRPCSEIOperationDataLayer) jaxrpcIterator.next();
      nextWsdlOperation = (ExtendedWSDLSEIOperationDataLayer)
          extendedWSDLSEIDataLayer.getSEIOperationDataLayer( nextJaxrpcOperation.getWSDLName() );
      if (nextWsdlOperation != null)
      {
        return new ExtendedCombinedSEIOperationDataLayer( nextWsdlOperation,
            nextJaxrpcOperation );
      }
      return nextJaxrpcOperation;
    }

    public void remove()
    {
    }
  }

  /** ExtendedWSDLSEIDataLayer specific methods */
  public String getLocation()
  {
    return extendedWSDLSEIDataLayer.getLocation();
  }

  public String getPortName()
  {
    return extendedWSDLSEIDataLayer.getPortName();
  }

  public String getStyle()
  {
    return extendedWSDLSEIDataLayer.getStyle();
  }

  public String getTransport()
  {
    return extendedWSDLSEIDataLayer.getTransport();
  }

  public SEIOperationDataLayer getSEIOperationDataLayer(String name)
  {
    // The name is first matched against the JAX-RPC layer, which for ExtendedJAXRPCSEIDataLayer
    // compares Java method names, and only on a miss against the WSDL layer's operation names.
    // Example: a Java method getQuote mapped to WSDL operation GetQuote returns a combined layer
    // when the WSDL defines GetQuote. A lookup of GetQuote when no Java method has that name
    // returns the WSDL layer alone.
    String wsdlOperationName;
    ExtendedWSDLSEIOperationDataLayer wsdlOperation;
    ExtendedJAXRPCSEIOperationDataLayer jaxrpcOperation;

    /**
     * First, look to see if there is a matching JAXRPC Operation
     */
    jaxrpcOperation = (ExtendedJAXRPCSEIOperationDataLayer)
        extendedJAXRPCSEIDataLayer.getSEIOperationDataLayer( name );
    if ( jaxrpcOperation!=null ) {

      /**
       * There is a JAXRPC operation, see if there is also a matching
       * WSDL operation
       */
      wsdlOperationName = jaxrpcOperation.getWSDLName();
      wsdlOperation = (ExtendedWSDLSEIOperationDataLayer)
          extendedWSDLSEIDataLayer.getSEIOperationDataLayer( wsdlOperationName );
      if ( wsdlOperation != null ) {

        /**
         * We have both a JAXRPC Operation and WSDLOperation with the same
         * name.  Combine and return them.
         */
        ExtendedCombinedSEIOperationDataLayer extendedCombinedOperation = new ExtendedCombinedSEIOperationDataLayer(
            wsdlOperation, jaxrpcOperation );
        return extendedCombinedOperation;
      }

      /**
       * No WSDLOperation was found for this JAXRPCOperation
       * so just return the JAXRPCOperation
       */
      return jaxrpcOperation;
    }

    /**
     * No JAXRPCOperation found, see if we can find a WSDLOperation.
     */
    return extendedWSDLSEIDataLayer.getSEIOperationDataLayer( name );
  }
}
