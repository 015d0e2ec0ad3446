/*
 * Base class for XMLWriter implementations. It supplies only the QName form of writeAttribute and
 * leaves every other writer operation abstract for subclasses to implement.
 */
package com.obnefen.jaxrpc.util.xml;

import java.util.Iterator;

import javax.xml.namespace.QName;

/**
 * An adapator class making it easier to create implementations of XMLWriter
 * 
 */
public abstract class AbstractXMLWriter implements XMLWriter {

  public void writeAttribute(QName name, String value) {
    // Splits the QName into its local part and namespace URI, in the order the three-argument
    // overload expects, so any prefix stored in the QName is ignored.
    writeAttribute(name.getLocalPart(),name.getNamespaceURI(), value);
  }

  public abstract void startElement(String namespaceUri, String localName);

  public abstract String addNamespaceDeclaration(String namespaceUri);

  public abstract void writeNamespaceDeclaration(String prefix, String namespaceUri);

  public abstract Iterator getNameSpaceDeclarations();

  public abstract void writeAttribute(String localName, String namespaceUri, String value);

  public abstract void writeAttribute(String name, String value);

  public abstract void writeCData(String characters);

  public abstract void endElement();

  public abstract void flush();

  public abstract void close();

}
