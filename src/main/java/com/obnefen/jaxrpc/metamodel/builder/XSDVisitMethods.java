/*
 * Builds an XSD metamodel from a DOM schema tree, with one visit method per schema construct.
 * visitSchema must run first on the schema element. After that, descendants must be visited
 * parents before children, because each other visit attaches its new object to the object already
 * registered under the parent's XPath in xpath2Metamodel. Each visit reads the element's
 * attributes and resolves prefixed names against the schema's namespace declarations, with the
 * WSDL definition as fallback. Declared names are qualified with the schema's target namespace,
 * and the finished schema is read back through getSchema.
 */
package com.obnefen.jaxrpc.metamodel.builder;

import com.obnefen.jaxrpc.metamodel.JAXRPCMetaModelException;
import com.obnefen.jaxrpc.metamodel.NamespaceDefinition;
import com.obnefen.jaxrpc.metamodel.wsdl.WSDLDefinition;
import com.obnefen.jaxrpc.metamodel.xsd.SchemaElement;
import com.obnefen.jaxrpc.metamodel.xsd.SchemaElementNode;
import com.obnefen.jaxrpc.metamodel.xsd.XSDAll;
import com.obnefen.jaxrpc.metamodel.xsd.XSDAttribute;
import com.obnefen.jaxrpc.metamodel.xsd.XSDAttributeGroup;
import com.obnefen.jaxrpc.metamodel.xsd.XSDComplexContent;
import com.obnefen.jaxrpc.metamodel.xsd.XSDComplexType;
import com.obnefen.jaxrpc.metamodel.xsd.XSDElement;
import com.obnefen.jaxrpc.metamodel.xsd.XSDEnumeration;
import com.obnefen.jaxrpc.metamodel.xsd.XSDExtension;
import com.obnefen.jaxrpc.metamodel.xsd.XSDImport;
import com.obnefen.jaxrpc.metamodel.xsd.XSDInclude;
import com.obnefen.jaxrpc.metamodel.xsd.XSDList;
import com.obnefen.jaxrpc.metamodel.xsd.XSDMetaModelFactory;
import com.obnefen.jaxrpc.metamodel.xsd.XSDPattern;
import com.obnefen.jaxrpc.metamodel.xsd.XSDRestriction;
import com.obnefen.jaxrpc.metamodel.xsd.XSDSchema;
import com.obnefen.jaxrpc.metamodel.xsd.XSDSequence;
import com.obnefen.jaxrpc.metamodel.xsd.XSDSimpleContent;
import com.obnefen.jaxrpc.metamodel.xsd.XSDSimpleType;
import com.obnefen.jaxrpc.metamodel.xsd.impl.DefaultXSDMetaModelFactory;
import com.obnefen.jaxrpc.util.JAXRPCQName;
import com.obnefen.jaxrpc.util.xml.XPathUtil;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.xml.namespace.QName;
import javax.xml.rpc.JAXRPCException;

import org.apache.log4j.Category;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

public class XSDVisitMethods {
  private static final Category log = Category.getInstance(XSDVisitMethods.class);
  /**
   * Maps the unique XPath of each visited DOM element to the metamodel object built for it;
   * insertElementIntoMetaModel looks up a parent here, so an element whose parent was never
   * visited cannot be attached.
   */
  protected Map xpath2Metamodel = new HashMap();
  /**
   * Fallback for prefix lookups when the schema itself declares no matching namespace, for example
   * a prefix declared only on an enclosing WSDL element.
   */
  protected WSDLDefinition wsdlDefinition;
  /**
   * Schema currently being filled; set by visitSchema and used by every later visit for its target
   * namespace and namespace declarations, so visitSchema must run before any other visit.
   */
  protected XSDSchema schema;
  
  /**
   * Schemas built earlier; visitSchema reuses one whose target namespace matches instead of
   * creating a new one.
   */
  protected List knownSchemas;
  
  /**
   * Creates every metamodel object this class builds.
   */
  protected XSDMetaModelFactory factory = new DefaultXSDMetaModelFactory();
  
  public XSDVisitMethods(WSDLDefinition wsdlDefinition) {
    this.wsdlDefinition = wsdlDefinition;
  }
  
  /**
   * Also clears schema, so the next visitSchema either picks a known schema or creates a fresh
   * one; without this call, a visitSchema that finds no match keeps filling the schema from the
   * previous visit.
   */
  public void setKnownSchemas(List knownSchemas) {
    this.knownSchemas = knownSchemas;
    schema = null;
  }
  
  public XSDSchema getSchema() {
    return schema;
  }

  /**
   * Starts a schema: selects or creates the XSDSchema, records its namespace declarations, and
   * registers it under its own XPath so its children can attach to it.
   */
  public void visitSchema(Element element) {
    if (log.isDebugEnabled()) {
      log.debug("visitSchema: " + element.getNodeName());
    }
    
    String targetNamespace = element.getAttribute("targetNamespace");
    // The loop does not stop at a match, so if several known schemas share the target namespace
    // the last one wins.
    if (knownSchemas != null) {
      Iterator iter = knownSchemas.iterator();
      while (iter.hasNext()) {
        XSDSchema mySchema = (XSDSchema) iter.next();
        if (targetNamespace.equals(mySchema.getTargetNamespace())) {
          schema = mySchema;
        }
      }
    }
    
    // Form defaults are read only for a new schema; a reused schema keeps the ones it was created
    // with.
    if (schema == null) {
      String elementFormDefaultValue = element.getAttribute("elementFormDefault");
      String attributeFormDefaultValue = element.getAttribute("attributeFormDefault");
      
      schema = factory.createXSDSchema(elementFormDefaultValue, attributeFormDefaultValue);
    }
    
    // Set even on a reused schema, so the current schema always carries the namespace of the
    // element being visited.
    schema.setTargetNamespace(targetNamespace);

    // Copies each namespace declaration on the schema element: xmlns="u" becomes prefix "" and
    // xmlns:tns="u" becomes prefix tns. Both tests rely on the DOM namespace fields, which are
    // filled only by a namespace-aware parse.
    NamedNodeMap namedNodeMap = element.getAttributes();
    for (int i = 0; i < namedNodeMap.getLength(); i++) {
      Node node = namedNodeMap.item(i);
      if ("xmlns".equals(node.getLocalName())) {
        NamespaceDefinition nd = factory.createNamespaceDefinition();
        nd.setPrefix("");
        nd.setValue(node.getNodeValue());
        schema.addNamespaceDefinition(nd);
      }
      else if ("xmlns".equals(node.getPrefix())) {
        NamespaceDefinition nd = factory.createNamespaceDefinition();
        nd.setPrefix(node.getLocalName());
        nd.setValue(node.getNodeValue());
        schema.addNamespaceDefinition(nd);
      }
    }    

    
    // Unprefixed names resolve against the default namespace in scope: the schema's own, else one
    // declared on an enclosing element such as the WSDL definitions, else no namespace.
    String defaultNamespace = element.lookupNamespaceURI(null);
    NamespaceDefinition nd = factory.createNamespaceDefinition();
    nd.setPrefix("");
    nd.setValue(defaultNamespace == null ? "" : defaultNamespace);
    schema.addNamespaceDefinition(nd);
    
    // Registering the schema is what lets its top-level children be inserted, since their parent
    // XPath is this key.
    xpath2Metamodel.put(getUniqueXPath(element), schema);
  }
  
  /**
   * Adds an import with its namespace and location. DOM getAttribute returns an empty string, not
   * null, for an absent attribute, so a missing schemaLocation is stored as an empty string.
   */
  public void visitImport(Element element) {
    if (log.isDebugEnabled()) {
      log.debug("visitImport: " + element.getNodeName());
    }
    XSDImport _import = factory.createXSDImport();
    
    String namespace = element.getAttribute("namespace");
    _import.setNamespace(namespace);
    
    String schemaLocation = element.getAttribute("schemaLocation");
    if (schemaLocation != null) {
      _import.setSchemaLocation(schemaLocation);
    }
    
    insertElementIntoMetaModel(_import, element);
  }

  /**
   * Adds an include; as with imports, an absent schemaLocation is stored as an empty string.
   */
  public void visitInclude(Element element) {
    if (log.isDebugEnabled()) {
      log.debug("visitInclude: " + element.getNodeName());
    }
    XSDInclude include = factory.createXSDInclude();
    
    String schemaLocation = element.getAttribute("schemaLocation");
    if (schemaLocation != null) {
      include.setSchemaLocation(schemaLocation);
    }
    
    insertElementIntoMetaModel(include, element);
  }

  /**
   * Adds a complex type. A named type gets the schema's target namespace, so name="Order" in
   * target namespace urn:a becomes {urn:a}Order; an anonymous type, with no name attribute, stays
   * unnamed.
   */
  public void visitComplexType(Element element) {
    if (log.isDebugEnabled()) {
      log.debug("visitComplexType: " + element.getNodeName() + " - " + element.getAttribute("name"));
    }
    
    XSDComplexType complexType = factory.createXSDComplexType();
    
    String name = element.getAttribute("name");
    if (name != null && name.length() != 0) {
      // Find the namespace for the current visited element.
      String namespaceURI = schema.getTargetNamespace();
      complexType.setName(new QName(namespaceURI, name));
    }
    insertElementIntoMetaModel(complexType, element);
  }

  /**
   * Adds a simple type, named the same way as complex types.
   */
  public void visitSimpleType(Element element) {
    if (log.isDebugEnabled()) {
      log.debug("visitSimpleType: " + element.getNodeName());
    }
    XSDSimpleType simpleType = factory.createXSDSimpleType();
    
    String name = element.getAttribute("name");
    if (name != null && name.length() != 0) {
      // Find the namespace for the current visited element.
      String namespaceURI = schema.getTargetNamespace();
      simpleType.setName(new QName(namespaceURI, name));
    }
    insertElementIntoMetaModel(simpleType, element);
  }

  /**
   * Adds a list whose itemType is resolved to a QName; an absent itemType reads as an empty string
   * and is resolved as an unprefixed name.
   */
  public void visitList(Element element) {
    if (log.isDebugEnabled()) {
      log.debug("visitList: " + element.getNodeName());
    }
    
    XSDList list = factory.createXSDList();
    String itemType = element.getAttribute("itemType");
    QName itemTypeQName = getQNameFromAttributeValue(itemType);
    list.setItemType(itemTypeQName);
    insertElementIntoMetaModel(list, element);
  }

  
  /**
   * Adds a simpleContent node with no attributes of its own; registering it lets a nested
   * extension or restriction attach.
   */
  public void visitSimpleContent(Element element) {
    if (log.isDebugEnabled()) {
      log.debug("visitSimpleContent: " + element.getNodeName());
    }
    
    XSDSimpleContent simpleContent = factory.createXSDSimpleContent();
    insertElementIntoMetaModel(simpleContent, element);
    
  }

  /**
   * Adds an enumeration facet. A missing or empty value throws before insertion, so nothing is
   * registered for that element.
   */
  public void visitEnumeration(Element element) {
    if (log.isDebugEnabled()) {
      log.debug("visitEnumeration: " + element.getNodeName());
    }
    
    XSDEnumeration enumeration = factory.createXSDEnumeration();
    
    String value = element.getAttribute("value");
    if (value != null && value.length() != 0) {
      enumeration.setValue(value);
      insertElementIntoMetaModel(enumeration, element);
      
    } else {
      throw new JAXRPCException("Enumeration must have a value attribute");
    }
  }

  /**
   * Adds a pattern facet; like enumeration, a missing or empty value throws before anything is
   * registered.
   */
  public void visitPattern(Element element) {
    if (log.isDebugEnabled()) {
      log.debug("visitPattern: " + element.getNodeName());
    }
    
    XSDPattern pattern = factory.createXSDPattern();
    
    String value = element.getAttribute("value");
    if (value != null && value.length() != 0) {
      pattern.setValue(value);
      insertElementIntoMetaModel(pattern, element);
      
    } else {
      throw new JAXRPCException("Pattern must have a value attribute");
    }
  }
  
  /**
   * Adds an extension whose base is resolved here rather than through getQNameFromAttributeValue:
   * the unprefixed case falls back to the WSDL definition, and the resulting QName keeps no
   * prefix.
   */
  public void visitExtension(Element element) {
    if (log.isDebugEnabled()) {
      log.debug("visitExtension: " + element.getNodeName());
    }
    
    XSDExtension extension = factory.createXSDExtension();
    
    String base = element.getAttribute("base");
    if (base != null && base.length() != 0) {
      
      String namespaceURI = null;
      String localPart = null;
      
      //base=xsd:string
      String tokens[] = base.split(":");
      
      // Unprefixed: uses the schema's default namespace, else the WSDL's default namespace.
      if (tokens.length == 1) {
        NamespaceDefinition nd  = schema.findNamespaceDefinitionByPrefix("");
        if (nd != null) {
          namespaceURI = nd.getValue();
        } else {
          namespaceURI = wsdlDefinition.getNamespaceURIFromPrefix("");
        }
        localPart = tokens[0];
      }
      else if (tokens.length == 2) {
        // Prefixed, e.g. xsd:string gives tokens [xsd, string]; the prefix is looked up in the
        // schema, then the WSDL, and must resolve.
        NamespaceDefinition nd = schema.findNamespaceDefinitionByPrefix(tokens[0]);
        if (nd != null) {
          namespaceURI = nd.getValue();
        } else {
          namespaceURI = wsdlDefinition.getNamespaceURIFromPrefix(tokens[0]);
        }
        
        if (namespaceURI == null) {
          throw new JAXRPCException("No namespaceURI found for prefix: " + tokens[0]);
        }
        localPart = tokens[1];
      }
      else {
        throw new JAXRPCException("Invalid format of base attribute for extension: " + base);
      }
      
      extension.setBase(new QName(namespaceURI, localPart));
      
      insertElementIntoMetaModel(extension, element);
      
    } else {
      throw new JAXRPCException("Extension must have a base attribute");
    }
  }
  
  /**
   * Adds complexContent. Boolean.valueOf accepts only "true" in any case, so mixed="1" is read as
   * false; an absent mixed leaves the factory default.
   */
  public void visitComplexContent(Element element) {
    if (log.isDebugEnabled()) {
      log.debug("visitComplexContent: " + element.getNodeName());
    }
    
    XSDComplexContent complexContent = factory.createXSDComplexContent();
    String mixed = element.getAttribute("mixed");
    
    if (mixed != null && mixed.length() != 0) {
      complexContent.setMixed((Boolean.valueOf(mixed)).booleanValue());
    }
    insertElementIntoMetaModel(complexContent, element);
    
  }
  
  /**
   * Adds a restriction; its base goes through getQNameFromAttributeValue, which keeps the prefix
   * and throws for an unresolvable one.
   */
  public void visitRestriction(Element element) {
    if (log.isDebugEnabled()) {
      log.debug("visitRestriction: " + element.getNodeName());
    }
    
    XSDRestriction restriction = factory.createXSDRestriction();
    
    String base = element.getAttribute("base");
    QName baseQName = getQNameFromAttributeValue(base);
    restriction.setBase(baseQName);
    
    insertElementIntoMetaModel(restriction, element);
  }
  
  /**
   * Adds an attribute declaration or reference, collecting name, use, type, ref and any WSDL
   * arrayType.
   */
  public void visitAttribute(Element element) {
    if (log.isDebugEnabled()) {
      log.debug("visitAttribute: " + element.getNodeName());
    }
    
    XSDAttribute attribute = factory.createXSDAttribute();
    
    String name = element.getAttribute("name");
    if (name != null && name.length() != 0) {
      // Find the namespace for the current visited element.
      String namespaceURI = schema.getTargetNamespace();
      attribute.setName(new QName(namespaceURI, name));
    }
    
    String use = element.getAttribute("use");
    if (use != null && use.length() != 0) {
      attribute.setUse(use);
    }

    // Resolved by the same rules as the extension base: schema declarations first, then the WSDL,
    // giving a QName that carries no prefix.
    String type = element.getAttribute("type");
    if (type != null && type.length() != 0) {
      
      
      String namespaceURI = null;
      String localPart = null;
      
      //type=xsd:string
      String tokens[] = type.split(":");
      
      if (tokens.length == 1) {
        NamespaceDefinition nd  = schema.findNamespaceDefinitionByPrefix("");
        if (nd != null) {
          namespaceURI = nd.getValue();
        } else {
          namespaceURI = wsdlDefinition.getNamespaceURIFromPrefix("");
        }
        localPart = tokens[0];
      }
      else if (tokens.length == 2) {
        NamespaceDefinition nd = schema.findNamespaceDefinitionByPrefix(tokens[0]);
        if (nd != null) {
          namespaceURI = nd.getValue();
        } else {
          namespaceURI = wsdlDefinition.getNamespaceURIFromPrefix(tokens[0]);
        }
        
        if (namespaceURI == null) {
          throw new JAXRPCException("No namespaceURI found for prefix: " + tokens[0]);
        }
        localPart = tokens[1];
      }
      else {
        throw new JAXRPCException("Invalid format of type attribute for attribute type: " + type);
      }
      
      attribute.setType(new QName(namespaceURI, localPart));
    }
    
    String ref = element.getAttribute("ref");
    if (ref != null && ref.length() != 0) {
      QName refQName = getQNameFromAttributeValue(ref);
      attribute.setRef(refQName);
    }
    
    // The arrayType attribute is looked up by qualified name, so the prefix actually bound to the
    // WSDL namespace is needed: first from the schema's declarations, then from the WSDL
    // definition.
    NamespaceDefinition nsDef = schema.findNamespaceDefinitionByURI("http://schemas.xmlsoap.org/wsdl/");
    String wsdlPrefix = null;
    if (nsDef != null) {
      wsdlPrefix = nsDef.getPrefix();
    } 
    if (wsdlPrefix == null) {
      wsdlPrefix = wsdlDefinition.getPrefixFromNamespaceURI("http://schemas.xmlsoap.org/wsdl/");
    }

    // For wsdl:arrayType="xsd:string[]" the split gives prefix xsd and local part string[], so the
    // brackets stay in the array type's local part.
    String arrayType = element.getAttribute(wsdlPrefix + ":arrayType");
    if (arrayType != null && arrayType.length() != 0) {
      attribute.setArray(true);
      QName arrayTypeQName = getQNameFromAttributeValue(arrayType);
      attribute.setArrayType(arrayTypeQName);
    }
    
    insertElementIntoMetaModel(attribute, element);
  }

  /**
   * Adds an attribute group, either a named definition qualified with the target namespace or a
   * reference resolved through getQNameFromAttributeValue, or both if both attributes are present.
   */
  public void visitAttributeGroup(Element element) {
    if (log.isDebugEnabled()) {
      log.debug("visitAttributeGroup: " + element.getNodeName());
    }
    
    XSDAttributeGroup attributeGroup = factory.createXSDAttributeGroup();
    
    String name = element.getAttribute("name");
    if (name != null && name.length() != 0) {
      // Find the namespace for the current visited element.
      String namespaceURI = schema.getTargetNamespace();
      attributeGroup.setName(new QName(namespaceURI, name));
    }
    
    String ref = element.getAttribute("ref");
    if (ref != null && ref.length() != 0) {
      QName refQName = getQNameFromAttributeValue(ref);
      attributeGroup.setRef(refQName);
    }
    insertElementIntoMetaModel(attributeGroup, element);
  }

  /**
   * Adds a sequence with its occurrence bounds. maxOccurs="unbounded", in any case, becomes
   * Integer.MAX_VALUE; any other value must parse as an int or Integer.parseInt throws
   * NumberFormatException. Absent bounds leave the factory defaults.
   */
  public void visitSequence(Element element) {
    if (log.isDebugEnabled()) {
      log.debug("visitSequence: " + element.getNodeName());
    }
    
    XSDSequence sequence = factory.createXSDSequence();
    
    String maxOccurs = element.getAttribute("maxOccurs");
    if (maxOccurs != null && maxOccurs.length() != 0) {
      if (maxOccurs.equalsIgnoreCase("unbounded")) {
        sequence.setMaxOccurs(Integer.MAX_VALUE); 
      } else {
        sequence.setMaxOccurs(Integer.parseInt(maxOccurs));
      }
    }
    
    String minOccurs = element.getAttribute("minOccurs");
    if (minOccurs != null && minOccurs.length() != 0) {
      sequence.setMinOccurs(Integer.parseInt(minOccurs));
    }
    insertElementIntoMetaModel(sequence, element);
  }
  

  /**
   * Adds an all group; both bounds are parsed as plain integers, and absent bounds leave the
   * factory defaults.
   */
  public void visitAll(Element element) {
    if (log.isDebugEnabled()) {
      log.debug("visitAll: " + element.getNodeName());
    }
    
    XSDAll all = factory.createXSDAll();
    
    String maxOccurs = element.getAttribute("maxOccurs");
    if (maxOccurs != null && maxOccurs.length() != 0) {
      all.setMaxOccurs(Integer.parseInt(maxOccurs));
    }
    
    String minOccurs = element.getAttribute("minOccurs");
    if (minOccurs != null && minOccurs.length() != 0) {
      all.setMinOccurs(Integer.parseInt(minOccurs));
    }
    insertElementIntoMetaModel(all, element);
  }
  /**
   * Adds an element declaration. Its name carries the schema's elementFormDefault through
   * JAXRPCQName; occurrence bounds are read as for sequence, nillable as for mixed, and type goes
   * through getQNameFromAttributeValue.
   */
  public void visitElement(Element element) {
    if (log.isDebugEnabled()) {
      log.debug("visitElement: " + element.getNodeName() + "  - " + element.getAttribute("name"));
    }
    
    XSDElement mmElement = factory.createXSDElement();
    
    String name = element.getAttribute("name");
    if (name != null && name.length() != 0) {
      // Find the namespace for the current visited element.
      String namespaceURI = schema.getTargetNamespace();
      mmElement.setName(new JAXRPCQName(namespaceURI, name, schema.getElementFormDefault()));
    }
    
    String maxOccurs = element.getAttribute("maxOccurs");
    if (maxOccurs != null && maxOccurs.length() != 0) {
      if (maxOccurs.equalsIgnoreCase("unbounded")) {
        mmElement.setMaxOccurs(Integer.MAX_VALUE); 
      } else {
        mmElement.setMaxOccurs(Integer.parseInt(maxOccurs));
      }
    }
    
    String minOccurs = element.getAttribute("minOccurs");
    if (minOccurs != null && minOccurs.length() != 0) {
      mmElement.setMinOccurs(Integer.parseInt(minOccurs));
    }
    
    String nillable = element.getAttribute("nillable");
    if (nillable != null && nillable.length() != 0) {
      mmElement.setNillable((Boolean.valueOf(nillable)).booleanValue());
    }
    
    String type = element.getAttribute("type");
    if (type != null && type.length() != 0) {
      QName typeQName = getQNameFromAttributeValue(type);
      mmElement.setType(typeQName);
    }
    
    insertElementIntoMetaModel(mmElement, element); 
  }
  
  /**
   * Key for xpath2Metamodel, built by XPathUtil.calculateUniquePath; registration and parent
   * lookup both go through here, so the keys agree.
   */
  protected String getUniqueXPath(Node node) {
    StringBuffer sb = new StringBuffer();
    XPathUtil.calculateUniquePath(node, sb, "schema");
    return sb.toString();
  }
  
  /**
   * Attaches a new object to the metamodel object of the element's DOM parent, then registers it
   * under the element's own XPath so its children can attach in turn. The parent must already be
   * registered, which is why parents are visited first. It must also be a SchemaElementNode, or
   * the cast throws ClassCastException. A child of an element that was never visited has no
   * registered parent and raises JAXRPCMetaModelException.
   */
  protected void insertElementIntoMetaModel(SchemaElement schemaElement, Element element) {
    String parentXPath = getUniqueXPath(element.getParentNode());
    
    if (log.isDebugEnabled()) {
      log.debug("Inserting into model under XPath: " + parentXPath);
    }
    
    if (xpath2Metamodel.containsKey(parentXPath)) {
      SchemaElementNode parentMM = (SchemaElementNode) xpath2Metamodel.get(parentXPath);
      parentMM.addSchemaElement(schemaElement);
      xpath2Metamodel.put(getUniqueXPath(element), schemaElement);
    } else {
      throw new JAXRPCMetaModelException("No meta model object registered for xpath: " + parentXPath);
    }
  }

  /**
   * Resolves a QName-valued attribute. With exactly two tokens the prefix is looked up in the
   * schema, then the WSDL, and the result keeps the prefix, so xsd:int becomes int in the
   * namespace bound to xsd. Any other token count takes the whole value as a local name in the
   * schema's default namespace, so "a:b:c" becomes local name a:b:c. Unlike extension and
   * attribute types, this unprefixed case has no WSDL fallback and throws when the schema has no
   * default declaration.
   */
  protected QName getQNameFromAttributeValue(String attributeValue) {
    QName qname = null;
    String tokens[] = attributeValue.split(":");
    if (tokens.length == 2) {
      String prefix = tokens[0];
      String localPart = tokens[1];
      String namespaceURI = null;
      NamespaceDefinition nsDef = schema.findNamespaceDefinitionByPrefix(prefix);
      if (nsDef != null) {
        namespaceURI = nsDef.getValue();
      } 
      if (namespaceURI == null) {
        namespaceURI = wsdlDefinition.getNamespaceURIFromPrefix(prefix);
      }
      if (namespaceURI == null) {
        throw new JAXRPCMetaModelException("Could not find a namespaceURI for prefix: " + prefix);
      }
      qname = new QName(namespaceURI, localPart, prefix);

    } else {
      // No prefix used, so assume its the default namespace prefix
      String prefix = "";
      NamespaceDefinition nsDef = schema.findNamespaceDefinitionByPrefix(prefix);
      if (nsDef != null) {
        String namespaceURI = nsDef.getValue();
        qname = new QName(namespaceURI, attributeValue);
      }
      else {
        throw new JAXRPCMetaModelException("Unexpected format of attribute value : " + attributeValue);
      }
    }
    return qname;
  }
}
