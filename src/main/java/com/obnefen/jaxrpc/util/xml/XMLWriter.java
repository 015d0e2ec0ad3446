package com.obnefen.jaxrpc.util.xml;

import java.util.Iterator;

import javax.xml.namespace.QName;

/**
 * Interface for XMLWriters
 *
 */
public interface XMLWriter {

  /**
   * Create a new element and enter it (so it becomes the current element)
   * @param namespaceUri The URI of the namespace of the element.
   * If the namespace is new a new declaration will automatically be added.
   * If null or an empty String is specified no namespace prefix is used.
   * @param localName the element name
   */
  public void startElement(String namespaceUri, String localName);


  /**
   * Adds a namespace declaration appropriate to the current element
   * A prefix is automatically generated
   * @param namespaceUri the uri of the namespace (to be used in further reference)
   * @return the prefix associated with the uri
   */
  public String addNamespaceDeclaration(String namespaceUri);

  /**
   * Writes a namespace declaration on the current element
   * @param prefix the prefix associated with the uri
   * @param namespaceUri the uri of the namespace (to be used in further reference)
   */
  public void writeNamespaceDeclaration(String prefix, String namespaceUri);

  /**
   * Gets an iterator of the current namespace declarations
   * The objects are PrefixNamespaceURIPair instances
   * holding a prefix -> namespaceURI mapping
   * @return An iterator for enumerating all declared namespaces.
   * If there are no namespaces declared the iterator will be empty.
   */
  public Iterator getNameSpaceDeclarations();

  /**
   * Adds an attribute to the current element. If the namespace is not
   * declared, a namespace declaration will automatically be added (with a
   * prefix on the form ns0, ns1 etc.)
   * The attribute is not added to the default namespace (ie., has to have a namespace uri)
   * @param localName the attribute name
   * @param namespaceUri The URI of the namespace of the attribute.
   * Cannot be empty.
   * @param value the value to of the attribute
   */
  public void writeAttribute(String localName, String namespaceUri, String value);

  /**
   * Adds an attribute to the current element.
   * @param name the name of the attribute. The name is written directly to the
   * output without checking, so a prefix can be specified
   * @param value the value to of the attribute
   */
  public void writeAttribute(String name, String value);


  /**
   * Add a QName attribute.
   * Same as writeAttribute(name.getLocalPart(), name.getNamespaceURI(), value)
   *
   * @see #writeAttribute(String localName, String namespaceUri, String value)
   */
  public void writeAttribute(QName name, String value);

  /**
   * Writes out the content directly to the writer.
   */
  public void writeCData(String characters);

  /**
   * End the current element, leaning to at new element higher in the hierarchy.
   */
  public void endElement();


  /**
   * Flushes the output stream to the destination.
   */
  public void flush();

  /**
   * Flushes and closes the stream
   */
  public void close();

}
