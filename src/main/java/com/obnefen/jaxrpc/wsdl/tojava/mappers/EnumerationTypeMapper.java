/*
 * Builds an enumeration class from a simpleType whose restriction lists enumeration facets. The
 * restriction base is decoded through the context's TypesMapper and becomes the enumeration's base
 * type. The package comes from namespace2Package and any JavaXMLTypeMapping for the context's type
 * QName. A holder class is created and registered in the TypeRepository under the enumeration's
 * fully qualified name. One label is then added per facet, and the enumeration and its holder are
 * queued on the emitter.
 */
package com.obnefen.jaxrpc.wsdl.tojava.mappers;

import com.obnefen.eas.api.metamodel.JavaWSDLMapping;
import com.obnefen.eas.api.metamodel.JavaXMLTypeMapping;
import com.obnefen.jaxrpc.Constants;
import com.obnefen.jaxrpc.maps.TypeRepository;
import com.obnefen.jaxrpc.metamodel.xsd.SchemaElement;
import com.obnefen.jaxrpc.metamodel.xsd.SchemaElementType;
import com.obnefen.jaxrpc.metamodel.xsd.XSDEnumeration;
import com.obnefen.jaxrpc.metamodel.xsd.XSDRestriction;
import com.obnefen.jaxrpc.metamodel.xsd.XSDSchema;
import com.obnefen.jaxrpc.metamodel.xsd.XSDSimpleType;
import com.obnefen.jaxrpc.util.JAXRPCQName;
import com.obnefen.jaxrpc.wsdl.javatypes.EnumerationClass;
import com.obnefen.jaxrpc.wsdl.javatypes.HolderClass;
import com.obnefen.jaxrpc.wsdl.javatypes.Type;
import com.obnefen.jaxrpc.wsdl.javatypes.TypeFactory;

import java.util.Map;

import javax.xml.namespace.QName;

public class EnumerationTypeMapper extends AbstractTypeMapper {
	/**
	 * Used both as the generated class name and as the local part of its XML type.
	 */
	protected String name;
	protected XSDSimpleType simpleType;
	/**
	 * Set at the start of mapType and used only within that call.
	 */
	protected MapperContext mapperContext;
	protected TypeRepository typeRepos;
	
	public EnumerationTypeMapper(String name, String namespaceURI, XSDSchema xsdSchema) {
		super(namespaceURI, xsdSchema);
		this.name = name;
	}
	
	public Type mapType(SchemaElement schemaElement, MapperContext mapperContext, boolean asFault) {
		this.mapperContext = mapperContext;
		typeRepos = mapperContext.getTypeRepository();
		simpleType = (XSDSimpleType) schemaElement;
		// The simpleType is expected to carry a restriction child, whose base and enumeration
		// facets drive everything below.
		XSDRestriction xsdRestriction = (XSDRestriction) simpleType.getSchemaElement(SchemaElementType.RESTRICTION_VALUE);
		
		QName restrictionBase = xsdRestriction.getBase();
		Type restrictionBaseType = mapperContext.getTypesMapper().decodeType(restrictionBase, namespaceURI, asFault);
		
		SchemaElement enumerations[] = xsdRestriction.getSchemaElements(SchemaElementType.ENUMERATION_VALUE);
		
		
		String targetNamespace = mapperContext.getTargetNamespace();
		Map namespace2Package = mapperContext.getNamespace2Package();
		
		JavaWSDLMapping javaWSDLMapping = mapperContext.getJavaWSDLMapping();
		JavaXMLTypeMapping javaXMLTypeMapping = findJavaXMLTypeMapping(javaWSDLMapping, mapperContext.getTypeQName());
		
		String packageName = calculatePackageName(namespace2Package, javaXMLTypeMapping, targetNamespace);
				
		// The XML type is built from the context's target namespace, not from this mapper's
		// namespaceURI.
		QName xmlType = new JAXRPCQName(targetNamespace, name, xsdSchema.getElementFormDefault());
		
		EnumerationClass enumClass = TypeFactory.createEnumeration(name, TypeFactory.createPackage(packageName), restrictionBaseType, xmlType);

		HolderClass hc = TypeFactory.createHolder(enumClass);
		// The holder is registered before any labels are added.
		typeRepos.addHolder(enumClass.asFullyQualifiedName(), hc);
		
		// The counter starts at 1 and advances once per facet, so it always equals i + 1.
		int counter = 1;
		// Add value labels to enumeration type
		for(int i = 0; i < enumerations.length; i++) {
			XSDEnumeration xsdEnumeration = (XSDEnumeration) enumerations[i];
		
			// Numeric restriction bases get generated labels value1, value2, ...
			// e.g. xsd:byte, xsd:decimal, xsd:double, xsd:float, xsd:integer, xsd:int, xsd:long, xsd:short
			if(
				restrictionBase.equals(Constants.XSD_BYTE) ||
				restrictionBase.equals(Constants.XSD_DECIMAL) ||
				restrictionBase.equals(Constants.XSD_DOUBLE) ||
				restrictionBase.equals(Constants.XSD_FLOAT) ||
				restrictionBase.equals(Constants.XSD_INTEGER) ||
				restrictionBase.equals(Constants.XSD_INT) ||
				restrictionBase.equals(Constants.XSD_LONG) ||
				restrictionBase.equals(Constants.XSD_SHORT)
			) {
				// Example: base xsd:int with facets 10, 20 and 30 gives "value1", "value2" and
				// "value3". overwriteValue changes the facet object itself, so the schema model
				// keeps the rewritten value after this call. A base such as xsd:string keeps its
				// literal values.
				String newValue = new StringBuffer("value").append(counter).toString();
				xsdEnumeration.overwriteValue(newValue);
			}
			
			// The label is taken from the facet after any rewrite, so labels follow facet order.
			enumClass.addLabel(xsdEnumeration);
			counter++;
		}
		// The enumeration is queued before its holder.
		mapperContext.getEmitter().addClassToEmit(enumClass);
		mapperContext.getEmitter().addClassToEmit(hc);
		return enumClass;
	}
}
