/*
 * Holds the XML schemas of a types section and looks up, across them, named schema elements,
 * simple or complex types, and element declarations by QName.
 */
package com.obnefen.jaxrpc.metamodel.wsdl;

import com.obnefen.jaxrpc.metamodel.Namespace;
import com.obnefen.jaxrpc.metamodel.xsd.NamedSchemaElement;
import com.obnefen.jaxrpc.metamodel.xsd.SchemaElement;
import com.obnefen.jaxrpc.metamodel.xsd.XSDElement;
import com.obnefen.jaxrpc.metamodel.xsd.XSDSchema;

import javax.xml.namespace.QName;

/**
 * types section of a definition: its schemas in the order they were added.
 */
public interface WSDLTypes extends Namespace {

    public void addXSDSchema(XSDSchema xsdSchema);

    public XSDSchema[] getXSDSchemas();

    public NamedSchemaElement getSchemaElement(QName type);

    public SchemaElement getSimpleAndComplexType(QName name);

    public XSDElement getXSDElement(QName name);
}
