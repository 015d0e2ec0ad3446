package com.obnefen.jaxrpc.metamodel.datalayer;

public interface ExtendedSEIDataLayer extends SEIDataLayer
{
  public String getLocation();

  /**
   * The WSDL layer returns "document" or "rpc"; the JAX-RPC layer returns null.
   */
  public String getStyle();

  public String getTransport();
  
  /** Returns the port name or null. */
  public String getPortName();
}
