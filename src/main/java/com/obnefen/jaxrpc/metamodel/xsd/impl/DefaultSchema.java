/*
 * Forms the root of a schema model. It reads the two form-default attributes once, at
 * construction. Top-level children are kept in the inherited list, and namespace prefix bindings
 * are kept in a map. Name lookups scan the children in insertion order and return the first whose
 * name equals the requested QName, or null. Namespace lookups go either by prefix through the map
 * or by URI through a scan of its values.
 */
package com.obnefen.jaxrpc.metamodel.xsd.impl;

import com.obnefen.jaxrpc.metamodel.NamespaceDefinition;
import com.obnefen.jaxrpc.metamodel.xsd.NamedSchemaElement;
import com.obnefen.jaxrpc.metamodel.xsd.SchemaElement;
import com.obnefen.jaxrpc.metamodel.xsd.SchemaElementType;
import com.obnefen.jaxrpc.metamodel.xsd.XSDElement;
import com.obnefen.jaxrpc.metamodel.xsd.XSDSchema;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.xml.namespace.QName;

public class DefaultSchema
  extends AbstractSchemaElementNode
  implements XSDSchema {
    
    protected boolean elementFormDefault;
    
    protected boolean attributeFormDefault;
    
    protected String targetNamespace;
    
    protected Map namespaceDefinitionMap = new HashMap();

    public DefaultSchema(String elementFormDefaultValue, String attributeFormDefaultValue) {
        this.schemaElementType = SchemaElementType.SCHEMA_TYPE;
        this.elementFormDefault = parseFormDefaultValue(elementFormDefaultValue);
        this.attributeFormDefault = parseFormDefaultValue(attributeFormDefaultValue);
    }
    
    /**
     * The comparison ignores case: "qualified" or "Qualified" gives true, while null,
     * "unqualified" or any other text gives false.
     */
    private boolean parseFormDefaultValue(String formDefaultValue) {
        if(formDefaultValue != null && "qualified".equals(formDefaultValue.toLowerCase())) {
            return true;
        } else {
            return false;
        }
    }
    
    public void setTargetNamespace(String targetNamespace) {
        this.targetNamespace = targetNamespace;
    }
    
    public String getTargetNamespace() {
        return this.targetNamespace;
    }

    /**
     * Only children implementing NamedSchemaElement are compared; the rest are skipped. The type
     * argument must be non-null, because equals is called on it.
     */
    public NamedSchemaElement getSchemaElement(QName type) {
        Iterator iter = this.childSchemaElements.iterator();
        while (iter.hasNext()) {
            SchemaElement schemaElement = (SchemaElement) iter.next();
            if(schemaElement instanceof NamedSchemaElement) {
	            QName elementName = ((AbstractNamedSchemaElementNode) schemaElement).getName();
	            if (type.equals(elementName)) {
	                return (NamedSchemaElement) schemaElement;
	            }
            }
        }
        return null;
    }
    
    /**
     * Returns the first child in insertion order that passes the kind test and whose name equals
     * name, or null. The name argument must be non-null.
     */
    public SchemaElement getSimpleAndComplexType(QName name) {
        Iterator iter = this.childSchemaElements.iterator();
        while (iter.hasNext()) {
            SchemaElement schemaElement = (SchemaElement) iter.next();
            if(
                schemaElement.getSchemaElementType().getTypeValue() == SchemaElementType.COMPLEXTYPE_VALUE ||
                schemaElement.getSchemaElementType().getTypeValue() == SchemaElementType.SIMPLECONTENT_VALUE ) {
                
                QName elementName = ((AbstractNamedSchemaElementNode) schemaElement).getName();
                if (name.equals(elementName)) {
                    return schemaElement; 
                }
            }
        }
        return null;
    }

    /**
     * Runs the same scan limited to element children and returns the match as an XSDElement. If
     * two elements share a name, the one added first wins.
     */
    public XSDElement getXSDElement(QName name) {
        Iterator iter = this.childSchemaElements.iterator();
        while (iter.hasNext()) {
            SchemaElement schemaElement = (SchemaElement) iter.next();
            if(schemaElement.getSchemaElementType().getTypeValue() == SchemaElementType.ELEMENT_VALUE ) {
                QName elementName = ((AbstractNamedSchemaElementNode) schemaElement).getName();
                if (name.equals(elementName)) {
                    return (XSDElement) schemaElement;
                }
            }
        }
        return null;
    }

    /**
     * An absent or empty prefix is stored under the key DEFAULT. A later definition with the same
     * prefix replaces the earlier one.
     */
    public void addNamespaceDefinition(NamespaceDefinition namespaceDefinition) {
        String key = namespaceDefinition.getPrefix();
        if (key == null || key.length() == 0) {
            key = "DEFAULT";
        }
        this.namespaceDefinitionMap.put(key, namespaceDefinition);
    }
    
    /**
     * Returns the live map, so changes the caller makes to it affect later lookups on this schema.
     */
    public Map getNamespaceDefinitions() {
        return this.namespaceDefinitionMap;
    }

    /**
     * Uses the same DEFAULT key mapping as addNamespaceDefinition, so null and "" both find the
     * unprefixed definition.
     */
    public NamespaceDefinition findNamespaceDefinitionByPrefix(String prefix) {
        if (prefix == null || prefix.length() == 0)
            prefix = "DEFAULT";
        return (NamespaceDefinition) this.namespaceDefinitionMap.get(prefix);
    }

    /**
     * HashMap iteration order is unspecified, so if two prefixes bind the same URI, either
     * definition may be returned. Returns null when no definition has the URI.
     */
    public NamespaceDefinition findNamespaceDefinitionByURI(String namespaceURI) {
        Iterator iter = this.namespaceDefinitionMap.values().iterator();
        NamespaceDefinition nd;
        while (iter.hasNext()) {
            nd = (NamespaceDefinition) iter.next();
            if (nd.getValue().equals(namespaceURI))
                return nd;
        }
        return null;
    }
    
    public boolean getAttributeFormDefault() {
        return this.attributeFormDefault;
    }

    public boolean getElementFormDefault() {
        return this.elementFormDefault;
    }
}
