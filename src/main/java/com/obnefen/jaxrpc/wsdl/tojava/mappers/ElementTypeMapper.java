/*
 * Resolves an XSD element to a Java type and wraps it as a named Parameter. mapType covers three
 * cases. An element with a type attribute is resolved through resolveType. An element with inline
 * children is mapped by ComplexTypeMapper or SimpleTypeMapper. An element with neither becomes the
 * repository's Object array type, but only when repeated. A maxOccurs above one wraps the result
 * in an array type. mapParameter calls mapType, then chooses the variable name from the
 * JavaXMLTypeMapping variable mappings.
 */
package com.obnefen.jaxrpc.wsdl.tojava.mappers;

import com.obnefen.eas.api.metamodel.JavaXMLTypeMapping;
import com.obnefen.eas.api.metamodel.VariableMapping;
import com.obnefen.jaxrpc.Constants;
import com.obnefen.jaxrpc.maps.TypeRepository;
import com.obnefen.jaxrpc.metamodel.xsd.NamedSchemaElement;
import com.obnefen.jaxrpc.metamodel.xsd.SchemaElement;
import com.obnefen.jaxrpc.metamodel.xsd.SchemaElementType;
import com.obnefen.jaxrpc.metamodel.xsd.XSDElement;
import com.obnefen.jaxrpc.metamodel.xsd.XSDSchema;
import com.obnefen.jaxrpc.util.JAXRPCQName;
import com.obnefen.jaxrpc.wsdl.javatypes.Parameter;
import com.obnefen.jaxrpc.wsdl.javatypes.Type;
import com.obnefen.jaxrpc.wsdl.javatypes.TypeFactory;

import javax.xml.namespace.QName;

public class ElementTypeMapper extends AbstractTypeMapper {


	/**
	 * Reassigned from the argument on every mapType call.
	 */
	protected XSDElement element;
	
	public ElementTypeMapper(String namespaceURI, XSDSchema xsdSchema) {
		super(namespaceURI, xsdSchema);
	}

	public Type mapType(SchemaElement schemaElement, MapperContext mapperContext,
			boolean asFault) {
		if(schemaElement.getSchemaElementType() != SchemaElementType.ELEMENT_TYPE) {
			throw new IllegalArgumentException("Specified schema element is not a element");
		}
		
		TypeRepository typeRepos = mapperContext.getTypeRepository();
		
		element = (XSDElement) schemaElement;	
		QName elementType = element.getType();
		boolean nillable = element.isNillable();
		Type type;
		if(elementType != null) {
			// The type QName is rewrapped with the schema's elementFormDefault before it is
			// resolved, and the element's nillable flag is passed along.
			elementType = new JAXRPCQName(elementType, xsdSchema.getElementFormDefault());
			type = resolveType(elementType, mapperContext, nillable, asFault);
			// Render element as array if maxOccurs > 1
			if(element.getMaxOccurs() > 1) {
				// Example: maxOccurs 3 yields an array of the resolved type, and maxOccurs 1
				// returns the resolved type unchanged.
				Type arrayType = TypeFactory.createArrayType(type, null);
				type = arrayType;
			}
			return type;
		}
		SchemaElement[] schemaElements = element.getSchemaElements();
		if(schemaElements.length != 0) {
			Type returnType = null;
			// Only the first child element determines the type
			for(int i = 0; i < schemaElements.length; i++) {
				// A first child that is neither complexType nor simpleType leaves returnType null,
				// so the method returns null.
				switch(schemaElements[i].getSchemaElementType().getTypeValue()) {
				case SchemaElementType.COMPLEXTYPE_VALUE :	
				{	
					TypeMapper ctm = new ComplexTypeMapper(namespaceURI, xsdSchema);
					returnType = ctm.mapType(schemaElements[i], mapperContext, asFault);						
				}			
					break;
				case SchemaElementType.SIMPLETYPE_VALUE :
				{
					TypeMapper stm = new SimpleTypeMapper(namespaceURI, xsdSchema);
					returnType = stm.mapType(schemaElements[i], mapperContext, asFault);
				}
					break;
				}

				// Render element as array if maxOccurs > 1
				if(element.getMaxOccurs() > 1 && returnType != null) {
					Type arrayType = TypeFactory.createArrayType(returnType, null);
					returnType = arrayType;
				}
				return returnType;
			}
		} else {
			// Render element as Object[] if maxOccurs > 1
			if(element.getMaxOccurs() > 1) {
				// An element with neither a type attribute nor children gets the Object array type
				// when repeated, and null when maxOccurs is 1.
				return typeRepos.getType(Constants.XSD_OBJECT_ARRAY);
			}
		}
		return null;
	}

	/**
	 * The argument is cast to SchemaElement and later to XSDElement, so the caller must pass an
	 * XSDElement. The returned parameter carries the mapped type together with the element's
	 * nillable flag.
	 */
	public Parameter mapParameter(NamedSchemaElement schemaElement, MapperContext mapperContext, JavaXMLTypeMapping javaXMLTypeMapping) {									
		Type type = mapType((SchemaElement) schemaElement, mapperContext, false);

		// Calculate correct variable name using JavaXMLTypeMapping
		String name = schemaElement.getName().getLocalPart();
		
		if(javaXMLTypeMapping != null) {
			VariableMapping variableMappings[] = javaXMLTypeMapping.getVariableMappings();
			// Each variable mapping whose XML element name equals the element's local name
			// replaces the name. With duplicate matches the last one wins, and without a match the
			// local name is kept.
			for(int i = 0; i < variableMappings.length; i++) {
				String xmlElementName = variableMappings[i].getXMLElementName();
				if(xmlElementName != null && xmlElementName.equals(schemaElement.getName().getLocalPart())) {
					name = variableMappings[i].getJavaVariableName();
				}
			}
		}
			
		// A mapped Java variable name that is null or empty makes the method return null instead
		// of a parameter.
		if(name== null || name.length() == 0) {
			return null;
			
		}
		Parameter p = TypeFactory.createParameter(name, type);
		p.setNilable(((XSDElement)schemaElement).isNillable());
		
		return p;
		
	}

	
}
