package com.obnefen.jaxrpc.wsdl.tojava.mappers;

import com.obnefen.jaxrpc.metamodel.xsd.NamedSchemaElement;
import com.obnefen.jaxrpc.metamodel.xsd.SchemaElement;
import com.obnefen.jaxrpc.metamodel.xsd.SchemaElementType;
import com.obnefen.jaxrpc.metamodel.xsd.XSDList;
import com.obnefen.jaxrpc.metamodel.xsd.XSDRestriction;
import com.obnefen.jaxrpc.metamodel.xsd.XSDSchema;
import com.obnefen.jaxrpc.metamodel.xsd.XSDSimpleType;
import com.obnefen.jaxrpc.wsdl.javatypes.Type;
import com.obnefen.jaxrpc.wsdl.javatypes.std.ArrayTypeImpl;

import javax.xml.namespace.QName;
import javax.xml.rpc.JAXRPCException;

/**
 * Maps a named or anonymous simpleType to a Type: an enumeration, a restriction over a base type,
 * or a list.
 */
public class SimpleTypeMapper extends AbstractTypeMapper {
	
	protected XSDSimpleType simpleType;

	public SimpleTypeMapper(String targetNamespace, XSDSchema xsdSchema) {
		super(targetNamespace, xsdSchema);
	}

	public Type mapType(SchemaElement schemaElement, MapperContext mapperContext, boolean fault) {
		// The type must be a simple type
		if (schemaElement.getSchemaElementType() != SchemaElementType.SIMPLETYPE_TYPE) {
			throw new IllegalArgumentException("Specified schema element is not a simpleType");
		}
		// This field is overwritten on every call, so one instance should map only one type at a
		// time.
		simpleType = (XSDSimpleType) schemaElement;
		
		NamedSchemaElement namedElement = getCalculateNameElement(simpleType);
		
		QName qname = namedElement.getName();
		// Stays empty when the named element has no QName. It is then passed on as the enumeration
		// name.
		String name = "";
		if (qname != null) {
			name = qname.getLocalPart();
		}
		
		// Decide which type could that be
		// Options are: restriction (possibly enumeration) and list
		SchemaElement restrictionElement = simpleType.getSchemaElement(SchemaElementType.RESTRICTION_VALUE);
		if (restrictionElement != null) {
			XSDRestriction xsdRestriction = (XSDRestriction) restrictionElement;
			SchemaElement[] enumElems = xsdRestriction.getSchemaElements(SchemaElementType.ENUMERATION_VALUE);
			if (enumElems != null && enumElems.length > 0) {
				// enumType - spawn a new EnumTypeMapper
				TypeMapper tm = new EnumerationTypeMapper(name, namespaceURI, xsdSchema);
				Type type = tm.mapType(simpleType, mapperContext, fault);
				// A null result from the enumeration mapper falls through to the final return
				// null. The base type is not tried.
				if (type != null) {
					namedElement.setJavaType(type);
					return type;
				}
			} else {
				// well, this is most probably a "skin" over a built-in type, e.g. xsd:token, xsd:NMTOKEN, etc.
				// just try to decode the base building type.
				Type type = mapperContext.getTypesMapper().decodeType(xsdRestriction.getBase(), namespaceURI, fault);
				// The base is tried as a named type first, then as a global element. If neither
				// resolves, the call throws.
				if (type == null) {
					// Maybe is an element?          
					type = mapperContext.getTypesMapper().decodeElement(xsdRestriction.getBase(), namespaceURI, fault);
				}
				if (type != null) {
					return type;
				} else {
					throw new JAXRPCException("Could not lookup restriction base type: " + xsdRestriction.getBase());
				}
			}
		} else {
			SchemaElement listElement = simpleType.getSchemaElement(SchemaElementType.LIST_VALUE);
			if (listElement != null) {
				XSDList xsdList = (XSDList) listElement;
				QName itemType = xsdList.getItemType();
				// list (array XSD)- map to encoded array
				// we need to append [] to distinct between the simpleType and the Array type
				String newLocalPart = itemType.getLocalPart() + "[]";
				QName lookupQName = new QName(itemType.getNamespaceURI(), newLocalPart, itemType.getPrefix());
				
				Type type = mapperContext.getTypeRepository().getType(lookupQName);
				if (type != null) {
					// Marks the shared repository entry as coming from a list.
					if (type instanceof ArrayTypeImpl) {
						((ArrayTypeImpl) type).setXSDList(true);
					}
					return type;
				}
				else { 
					throw new JAXRPCException("Could not lookup type for list with item type: " + lookupQName);
				}
			} 
		}
		// Reached when the element has neither child form, or the enumeration mapper returned
		// null.
		return null;
	}

}
