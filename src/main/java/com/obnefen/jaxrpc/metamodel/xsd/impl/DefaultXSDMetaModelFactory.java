/*
 * Creates the default implementation of each schema model part behind the factory interface, so
 * callers handle only the XSD interfaces. Every method returns a new object on each call. The
 * factory keeps no state, so one instance can serve any number of model builds.
 */
package com.obnefen.jaxrpc.metamodel.xsd.impl;

import com.obnefen.jaxrpc.metamodel.DefaultNamespaceDefinition;
import com.obnefen.jaxrpc.metamodel.NamespaceDefinition;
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

public class DefaultXSDMetaModelFactory implements XSDMetaModelFactory {

    public XSDAttribute createXSDAttribute() {
        return new DefaultAttribute();
    }

    public XSDAttributeGroup createXSDAttributeGroup() {
        return new DefaultAttributeGroup();
    }

    public XSDComplexContent createXSDComplexContent() {
        return new DefaultComplexContent();
    }
    
    public XSDSimpleContent createXSDSimpleContent() {
        return new DefaultSimpleContent();
    }
    
    public XSDComplexType createXSDComplexType() {
        return new DefaultComplexType();
    }

    public XSDSimpleType createXSDSimpleType() {
        return new DefaultSimpleType();
    }
    
    public XSDElement createXSDElement() {
        return new DefaultElement();
    }

    public XSDImport createXSDImport() {
        return new DefaultImport();
    }

    public XSDInclude createXSDInclude() {
        // The returned include starts with its build flag false.
        return new DefaultInclude();
    }

    public XSDRestriction createXSDRestriction() {
        return new DefaultRestriction();
    }

    /**
     * Both strings pass straight to DefaultSchema, which turns each into true only for a
     * case-insensitive "qualified". For example, null and "unqualified" both become false.
     */
    public XSDSchema createXSDSchema(String elementFormDefaultValue, String attributeFormDefaultValue) {
        return new DefaultSchema(elementFormDefaultValue, attributeFormDefaultValue);
    }

    public XSDSequence createXSDSequence() {
        return new DefaultSequence();
    }

    public XSDAll createXSDAll() {
        // The returned group has both occurrence bounds at 0 until they are set, and its setters
        // reject values that xsd:all forbids.
        return new DefaultAll();
    }

    public XSDEnumeration createXSDEnumeration() {
        // A fresh enumeration starts with no value and its overwritten flag false.
        return new DefaultEnumeration();
    }

    public XSDExtension createXSDExtension() {
        return new DefaultExtension();
    }

    public NamespaceDefinition createNamespaceDefinition() {
        // Returns a new namespace definition that can be filled in and then passed to a schema's
        // addNamespaceDefinition.
        return new DefaultNamespaceDefinition();
    }
    
    public XSDPattern createXSDPattern() {
        return new DefaultPattern();
    }
    
    public XSDList createXSDList() {
        return new DefaultList();
    }
}
