package com.obnefen.jaxrpc.util.xml;

import java.io.OutputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;
import java.util.Stack;

/**
 * A means of writing XML for use in the creation of SOAP messages.
 * Keeps track of namespace declarations, adding new prefixes
 * where needed.
 *
  */
public class XMLWriterImpl extends AbstractXMLWriter {

  protected XMLWriterHelper xmlWriterHelper;

  /**
   * Holds one item per open element, so endElement can rebuild the qualified name for the end tag.
   */
  protected Stack elementStack;

  // counter for name spaces
  // used as nsX where x=0,1,...
  private int nextPrefixNumber;

  // use a list for properly handling the declared namespace
  // unfortunately it means we have to iterate it to get the prefix
  private LinkedList declaredNamespaces;

  // A map of predeclared namespaces and their prefixes
	private static Map predefinedNamespaces = new HashMap();
	static {
	  // These URIs always get the fixed prefix and do not use up a number. For example, XML
	  // Schema, then an unknown URI, gives xsd, then ns0.
	  predefinedNamespaces.put("http://www.w3.org/2001/XMLSchema","xsd");
    predefinedNamespaces.put("http://www.w3.org/2001/XMLSchema-instance","xsi");
    predefinedNamespaces.put("http://schemas.xmlsoap.org/soap/envelope/","SOAP-ENV");
    predefinedNamespaces.put("http://schemas.xmlsoap.org/soap/encoding/","soapenc");
	}

  public XMLWriterImpl(OutputStream outputStream, String encoding, boolean writeDeclaration)
      throws java.io.UnsupportedEncodingException, java.io.IOException {
    xmlWriterHelper = new DefaultXMLWriterHelper(outputStream, encoding, writeDeclaration);
    elementStack = new Stack();
    nextPrefixNumber = 0;
    declaredNamespaces = new LinkedList();
  }

  private class ElementStackItem {
    // The local name of the element
    private String localName;
    // The prefix used for the namespace
    // (null is the default namespace is used, therefore no prefix)
    private String prefix;

    public ElementStackItem(String localName, String prefix) {
      this.localName = localName;
      this.prefix = prefix;
    }

    public String getLocalName() {
      return localName;
    }

    public String getPrefix() {
      return prefix;
    }

    public void setLocalName(String string) {
      localName = string;
    }

    public void setPrefix(String string) {
      prefix = string;
    }

  }

  private void startElement(String name) {
	  try {
	    xmlWriterHelper.startElement(name);
    }
    catch (java.io.IOException e) {
      throw new XMLWriterException(new StringBuffer("Could not create new element: ").append(name).toString(), e);
    }
	}

  /**
   * Create a new element and enter it (so it becomes the current element)
   * @param namespaceUri
   * @param localName
   */
  public void startElement(String namespaceUri, String localName) {
    String fullyQualifiedName;
    // create namespace declaration if needed
    // remember that we are in a new element
    ElementStackItem elementStackItem;
    // Null or empty URI means no prefix. The element name is written as given.
    if ( (namespaceUri != null) && (namespaceUri.length() > 0)) {
      String prefix = this.addNamespaceDeclaration(namespaceUri);
      elementStackItem = new ElementStackItem(localName, prefix);
      fullyQualifiedName = new StringBuffer(String.valueOf(prefix)).append(":").append(localName).toString();
    }
    else {
      elementStackItem = new ElementStackItem(localName, null);
      fullyQualifiedName = localName;
    }
    // Pushed before the tag is written, so endElement pops the same prefix that was used here.
    elementStack.push(elementStackItem);
    startElement(fullyQualifiedName);
  }

  /**
   * Adds a namespace declaration appropriate to the current element
   * A prefix is automatically generated
   * @param namespaceUri the uri of the namespace
   * @return the prefix associated with the uri
   */
  public String addNamespaceDeclaration(String namespaceUri) {
    // first try to get prefix for this namespace.
    // if we do not get one we
    // 1) create one
    // 2) add it to the declaredNamespaces list
    // 3) retry addNamespaceDeclaration
    String prefix = findNamespacePrefix(namespaceUri);
    // Only records the pair; nothing is written to the output here. Declarations must be written
    // by the caller through writeNamespaceDeclaration. The recursive call then finds the new pair
    // and returns its prefix.
    if (prefix == null) {
      // namespace was not declared.
      declaredNamespaces.addLast(new PrefixNamespaceURIPair(getNextPrefix(namespaceUri), namespaceUri));
      prefix = this.addNamespaceDeclaration(namespaceUri);
    }
    return prefix;
  }

  /**
   * The counter only advances for URIs that are not predefined, and prefixes are never reused. So
   * a URI keeps its prefix for the whole life of this writer.
   */
  private String getNextPrefix(String namespaceUri) {
  	if (predefinedNamespaces.containsKey(namespaceUri)) {
  		return (String)predefinedNamespaces.get(namespaceUri);
    } else {
  	    int nextPrefixNo = nextPrefixNumber++;
        return new StringBuffer("ns").append(nextPrefixNo).toString();
  	}
	}

  /**
   * Writes a namespace declaration on the current element
   * @param prefix the prefix, or null or empty for the default namespace
   * @param namespaceUri the uri of the namespace
   */
  public void writeNamespaceDeclaration(String prefix, String namespaceUri) {
    // Must be called while the start tag is still open. Otherwise the helper throws
    // IllegalStateException.
    try {
      // the default namespace attribute is xmlns
      if (prefix == null || prefix.length() == 0) {
        xmlWriterHelper.addAttribute("xmlns", namespaceUri);
      }
      else {
        xmlWriterHelper.addAttribute("xmlns", prefix, namespaceUri);
      }
    }
    catch (java.io.IOException e) {
      throw new XMLWriterException("Could not add namespace declaration", e);
    }
  }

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
  public void writeAttribute(String localName, String namespaceUri, String value) {
    // retrieve namespace prefix
    String prefix = this.addNamespaceDeclaration(namespaceUri);
    // Prefix is never empty for a non-empty URI, since declared prefixes are "nsN" or predefined.
    if (prefix == null) {
      throw new XMLWriterException(new StringBuffer("Cannot add attribute. No namespace defined for the uri: ").append(namespaceUri).toString());
    }
    else if (prefix.length() == 0) {
        throw new XMLWriterException("You cannot add an attribute in the default namespace");
    }
    else
      try {
      xmlWriterHelper.addAttribute(prefix, localName, value);
    }
    catch (java.io.IOException e) {
      throw new XMLWriterException("Could not add attribute", e);
    }
  }


  /**
   * Adds an attribute to the current element
   * @param name the name of the attribute. The name is written directly to the
   * output without checking, so a prefix can be specified
   * @param value the value to of the attribute
   */
  public void writeAttribute(String name, String value) {
    try {
      xmlWriterHelper.addAttribute(name, value);
    }
    catch (java.io.IOException e) {
      throw new XMLWriterException("Could not add attribute", e);
    }
  }

  /**
   * Writes out the content directly to the writer. If chars is null
   * prints an empty string. The CData does not need to be in
   * an element
   */
  public void writeCData(String chars) {
    // chars might be null. Special case!
    if (chars == null) {
      // Null is written as nothing. It still closes a pending start tag, which then keeps a full
      // end tag rather than "/>".
      chars = "";
    }

    try {
      xmlWriterHelper.writeCData(chars);
    }
    catch (java.io.IOException e) {
      throw new XMLWriterException(new StringBuffer("Could not write CDATA (").append(chars).append(") to element").toString(), e);
    }
  }

  /**
   * End the current element, leaning to at new element higher in the hierarchy
   * If the element has no child elements or explicity written data,
   * it is closed with a slash (&lt;elementName/&gt;),
   *
   * If the element contains nested elements
   * these have to already be closed
   */
  public void endElement() {
    // Ending more elements than were started throws EmptyStackException.
    ElementStackItem elementStackItem = (ElementStackItem) elementStack.pop();
    String localName = elementStackItem.getLocalName();
    String prefix = elementStackItem.getPrefix();

    String fullyQualifiedName;

    if (prefix != null) {
      fullyQualifiedName = new StringBuffer(prefix).append(":").append(localName).toString();
    }
    else {
      fullyQualifiedName = localName;
    }

    try {
      // No newline is written, so the output stays on one line unless text adds one.
      xmlWriterHelper.finishElement(fullyQualifiedName, false);
    }
    catch (java.io.IOException e) {
      throw new XMLWriterException(new StringBuffer("Could not close the element ").append(fullyQualifiedName).toString(), e);

    }
  }


  /**
   * Flushes the output stream to the destination.
   */
  public void flush() {
    try {
      xmlWriterHelper.flush();
    }
    catch (java.io.IOException e) {
      throw new XMLWriterException(e);
    }
  }

  /**
   * Flushes and closes the stream
   */
  public void close() {
    try {
      xmlWriterHelper.close();
    }
    catch (java.io.IOException e) {
      throw new XMLWriterException(e);
    }
  }

  /**
   * Find the prefix for the namespace associated with a given uri
   * Searches the declared namespaces
   * @param namespaceUri the uri of the namespace
   * @return the prefix used for the namespace (or null)
   */
  private String findNamespacePrefix(String namespaceUri) {
    // A linear scan of the list. The first pair with a matching URI gives the prefix, and null is
    // returned if there is none.
    String prefix = null;
    // look for prefix in list
    Iterator it = declaredNamespaces.iterator();
    while (it.hasNext()) {
      PrefixNamespaceURIPair pair = (PrefixNamespaceURIPair) it.next();
      String uri = pair.getUri();
      if (uri.equals(namespaceUri)) {
        prefix = pair.getPrefix();
        break;
      }
    }

    return prefix;
  }

  /**
   * The iterator runs over the live list. Adding declarations while it is in use makes its next
   * call fail.
   */
  public Iterator getNameSpaceDeclarations() {
    return declaredNamespaces.iterator();
  }


}
