/*
 * Turns an XSDSchema metamodel into a DOM schema document. dump sets up the root schema element
 * with its namespace declarations and records each namespace's prefix in ns2PrefixMap. It then
 * walks the model top-down: complex types, their sequences of elements, and their complex contents
 * with restrictions and attributes. Each handle method creates its own child under the parent
 * element it is given and passes that child to the next level, so the DOM tree mirrors the nesting
 * of the model.
 */
package com.obnefen.jaxrpc.wsdl.fromjava.converters;

import com.obnefen.jaxrpc.metamodel.NamespaceDefinition;
import com.obnefen.jaxrpc.metamodel.xsd.SchemaElement;
import com.obnefen.jaxrpc.metamodel.xsd.SchemaElementType;
import com.obnefen.jaxrpc.metamodel.xsd.XSDAttribute;
import com.obnefen.jaxrpc.metamodel.xsd.XSDComplexContent;
import com.obnefen.jaxrpc.metamodel.xsd.XSDComplexType;
import com.obnefen.jaxrpc.metamodel.xsd.XSDElement;
import com.obnefen.jaxrpc.metamodel.xsd.XSDRestriction;
import com.obnefen.jaxrpc.metamodel.xsd.XSDSchema;
import com.obnefen.jaxrpc.metamodel.xsd.XSDSequence;

import java.util.Iterator;
import java.util.Map;

import javax.xml.namespace.QName;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class XSDSchemaModelDumper extends XSDModelDumper
{
  protected XSDSchema xsdSchema;

  protected Element schemaElem;

  /**
   * Stores the schema and root element in fields, so the instance keeps the last dumped schema;
   * createDocument has to run first because every later step builds on this.doc. The argument must
   * be an XSDSchema or the cast throws ClassCastException.
   */
  public Document dump(SchemaElement schemaElement)
  {
    this.xsdSchema = ((XSDSchema) schemaElement);
    createDocument();
    this.schemaElem = this.doc.createElement("schema");
    this.doc.appendChild(this.schemaElem);
    this.schemaElem.setAttribute("targetNamespace", this.xsdSchema.getTargetNamespace());
    this.schemaElem.setAttribute("xmlns:tns", this.xsdSchema.getTargetNamespace());

    // Each declared namespace is also registered in ns2PrefixMap, pairing the namespace URI with
    // the prefix declared for it on the root.
    this.ns2PrefixMap.put(this.xsdSchema.getTargetNamespace(), "tns");

    this.schemaElem.setAttribute("xmlns", "http://www.w3.org/2001/XMLSchema");
    this.ns2PrefixMap.put("http://www.w3.org/2001/XMLSchema", "");

    this.schemaElem.setAttribute("xmlns:xsd", "http://www.w3.org/2001/XMLSchema");
    this.ns2PrefixMap.put("http://www.w3.org/2001/XMLSchema", "xsd");

    this.schemaElem.setAttribute("xmlns:soapenc", "http://schemas.xmlsoap.org/soap/encoding/");
    this.ns2PrefixMap.put("http://schemas.xmlsoap.org/soap/encoding/", "soapenc");

    this.schemaElem.setAttribute("xmlns:wsdl", "http://schemas.xmlsoap.org/wsdl/");
    this.ns2PrefixMap.put("http://schemas.xmlsoap.org/wsdl/", "wsdl");

    // Definitions from the model are declared after the fixed ones, so a model prefix such as tns
    // or xsd replaces the value of the matching xmlns attribute set above, because DOM
    // setAttribute overwrites an attribute of the same name.
    Map namespaceDefinitionsMap = this.xsdSchema.getNamespaceDefinitions();
    Iterator iter = namespaceDefinitionsMap.keySet().iterator();
    while (iter.hasNext())
    {
      String prefix = (String)iter.next();
      NamespaceDefinition nsDef = (NamespaceDefinition)namespaceDefinitionsMap.get(prefix);
      String value = nsDef.getValue();

      this.schemaElem.setAttribute("xmlns:" + prefix, value);
      this.ns2PrefixMap.put(value, prefix);
    }

    // Only complex types are read from the schema here; other kinds of top-level schema elements
    // produce no output in this method.
    SchemaElement[] xsdComplexTypes = this.xsdSchema.getSchemaElements(SchemaElementType.COMPLEXTYPE_VALUE);

    for (int i = 0; i < xsdComplexTypes.length; i++)
    {
      handleComplexType((XSDComplexType)xsdComplexTypes[i], this.schemaElem);
    }

    return this.doc;
  }

  protected void handleComplexType(XSDComplexType xsdComplexType, Element parent)
  {
    Element complexTypeElement = newElement(parent, "complexType");

    String name = xsdComplexType.getName().getLocalPart();

    if (name != null)
    {
      appendAttribute(complexTypeElement, "name", name);
    }

    // Sequences are emitted before complex contents whatever their order in the model, and a type
    // with neither ends up as an empty complexType element.
    SchemaElement[] sequences = xsdComplexType.getSchemaElements(SchemaElementType.SEQUENCE_VALUE);

    for (int i = 0; i < sequences.length; i++)
    {
      handleSequence((XSDSequence)sequences[i], complexTypeElement);
    }

    SchemaElement[] complexContents = xsdComplexType.getSchemaElements(SchemaElementType.COMPLEXCONTENT_VALUE);

    for (int i = 0; i < complexContents.length; i++)
    {
      handleComplexContents((XSDComplexContent)complexContents[i], complexTypeElement);
    }
  }

  protected void handleComplexContents(XSDComplexContent complexContent, Element parent)
  {
    Element complexContentElement = newElement(parent, "complexContent");

    SchemaElement[] restrictions = complexContent.getSchemaElements(SchemaElementType.RESTRICTION_VALUE);

    for (int i = 0; i < restrictions.length; i++)
    {
      handleRestriction((XSDRestriction)restrictions[i], complexContentElement);
    }
  }

  protected void handleRestriction(XSDRestriction restriction, Element parent)
  {
    Element restrictionElement = newElement(parent, "restriction");

    // The base QName goes to the appendAttribute overload for QNames, unlike the name attributes,
    // which pass only a local-part string.
    QName baseType = restriction.getBase();

    appendAttribute(restrictionElement, "base", baseType);

    SchemaElement[] attributes = restriction.getSchemaElements(SchemaElementType.ATTRIBUTE_VALUE);

    for (int i = 0; i < attributes.length; i++)
    {
      handleAttribute((XSDAttribute)attributes[i], restrictionElement);
    }
  }

  protected void handleAttribute(XSDAttribute attribute, Element parent)
  {
    Element attributeElement = newElement(parent, "attribute");

    QName ref = attribute.getRef();

    appendAttribute(attributeElement, "ref", ref);

    // The wsdl:arrayType attribute is written only for array attributes; its prefix matches the
    // xmlns:wsdl declaration that dump puts on the root.
    if (attribute.isArray())
    {
      QName arrayType = attribute.getArrayType();

      appendAttribute(attributeElement, "wsdl:arrayType", arrayType);
    }
  }

  protected void handleSequence(XSDSequence sequence, Element parent)
  {
    Element sequenceElement = newElement(parent, "sequence");

    SchemaElement[] elements = sequence.getSchemaElements(SchemaElementType.ELEMENT_VALUE);

    for (int i = 0; i < elements.length; i++)
    {
      handleElement((XSDElement)elements[i], sequenceElement);
    }
  }

  protected void handleElement(XSDElement xsdElement, Element parent)
  {
    Element elementElement = newElement(parent, "element");

    String name = xsdElement.getName().getLocalPart();

    if (name != null)
    {
      appendAttribute(elementElement, "name", name);
    }

    appendAttribute(elementElement, "type", xsdElement.getType());

    // A bound of -1 leaves its attribute out and Integer.MAX_VALUE is written as unbounded; for
    // example min 0 and max Integer.MAX_VALUE give minOccurs 0 and maxOccurs unbounded, while min
    // -1 and max 1 write only maxOccurs 1.
    int minOccur = xsdElement.getMinOccurs();
    int maxOccur = xsdElement.getMaxOccurs();

    if (minOccur != -1)
    {
      if (minOccur == Integer.MAX_VALUE)
        appendAttribute(elementElement, "minOccurs", "unbounded");
      else
      {
        appendAttribute(elementElement, "minOccurs", minOccur);
      }

    }

    if (maxOccur != -1)
    {
      if (maxOccur == Integer.MAX_VALUE)
        appendAttribute(elementElement, "maxOccurs", "unbounded");
      else
        appendAttribute(elementElement, "maxOccurs", maxOccur);
    }
  }
}
