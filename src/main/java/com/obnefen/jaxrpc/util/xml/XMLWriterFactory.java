/*
 * Creates XMLWriterImpl writers over an output stream. newInstance returns the static instance
 * when it is set, and otherwise a new factory.
 */
package com.obnefen.jaxrpc.util.xml;

import java.io.OutputStream;

public class XMLWriterFactory {

  protected static XMLWriterFactory instance;

  private XMLWriterFactory() {
  }

  /**
   * Obtain a new instance 
   */
  public static XMLWriterFactory newInstance() {
    if (instance != null) {
      return instance;
    } else {
      return new XMLWriterFactory();
    }
  }

  /**
   * Each call builds a separate writer, which starts with no declared namespaces and numbers its
   * generated prefixes from ns0.
   */
  public XMLWriter createXMLWriter(OutputStream outputStream, String encoding, boolean writeDeclaration) throws java.io.UnsupportedEncodingException, java.io.IOException {
    return new XMLWriterImpl(outputStream, encoding, writeDeclaration);
  }

}
