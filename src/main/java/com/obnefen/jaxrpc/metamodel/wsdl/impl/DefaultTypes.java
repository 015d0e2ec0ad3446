/*
 * Holds the XML schemas of a WSDL types section in the order they were added and resolves
 * qualified names against them. Each lookup walks the list and stops at the first schema whose
 * target namespace equals the name's namespace URI, then delegates to that schema. Later schemas
 * with the same target namespace are never searched, even when the first one has no match.
 */
package com.obnefen.jaxrpc.metamodel.wsdl.impl;

import com.obnefen.jaxrpc.metamodel.AbstractNamespace;
import com.obnefen.jaxrpc.metamodel.wsdl.WSDLTypes;
import com.obnefen.jaxrpc.metamodel.xsd.NamedSchemaElement;
import com.obnefen.jaxrpc.metamodel.xsd.SchemaElement;
import com.obnefen.jaxrpc.metamodel.xsd.XSDElement;
import com.obnefen.jaxrpc.metamodel.xsd.XSDSchema;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.xml.namespace.QName;

public class DefaultTypes extends AbstractNamespace implements WSDLTypes {

	/**
	 * List order decides which schema answers when several share a target namespace.
	 */
	protected List xsdSchemas = new ArrayList();

	public DefaultTypes() {
	}

	public void addXSDSchema(XSDSchema xsdSchema) {
		xsdSchemas.add(xsdSchema);
		addModelElement(xsdSchema);
	}

	public XSDSchema[] getXSDSchemas() {
		if (xsdSchemas != null) {
			XSDSchema[] result = new XSDSchema[xsdSchemas.size()];
			xsdSchemas.toArray(result);
			return result;
		}
		return new XSDSchema[0];
	}

	public NamedSchemaElement getSchemaElement(QName type) {

		Iterator iter = xsdSchemas.iterator();
		XSDSchema xsdSchema;
		while (iter.hasNext()) {
			xsdSchema = (XSDSchema) iter.next();

			// getTargetNamespace() is dereferenced, so each stored schema needs a non-null target
			// namespace; null is returned when no namespace matches.
			if (xsdSchema.getTargetNamespace().equals(type.getNamespaceURI())) {
				return xsdSchema.getSchemaElement(type);
			}
		}
		return null;
	}

	public SchemaElement getSimpleAndComplexType(QName name) {

		Iterator iter = xsdSchemas.iterator();
		XSDSchema xsdSchema;
		while (iter.hasNext()) {
			xsdSchema = (XSDSchema) iter.next();

			if (xsdSchema.getTargetNamespace().equals(name.getNamespaceURI())) {
				return xsdSchema.getSimpleAndComplexType(name);
			}
		}
		return null;
	}

	public XSDElement getXSDElement(QName name) {
		Iterator iter = xsdSchemas.iterator();
		XSDSchema xsdSchema;
		while (iter.hasNext()) {
			xsdSchema = (XSDSchema) iter.next();

			if (xsdSchema.getTargetNamespace().equals(name.getNamespaceURI())) {
				return xsdSchema.getXSDElement(name);
			}
		}
		return null;
	}
}
