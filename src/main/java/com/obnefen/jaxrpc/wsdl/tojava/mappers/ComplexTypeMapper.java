/*
 * Maps an XSD complexType to a generated Java type. A name is taken from the element returned by
 * getCalculateNameElement. Array-like names go to ArrayTypeMapper first, and every other case,
 * including a null array result, goes to JavaBeanTypeMapper. For faults the bean's fields are
 * copied into a UserExceptionClass that is queued on the emitter. Otherwise the result is recorded
 * on the named element through setJavaType.
 */
package com.obnefen.jaxrpc.wsdl.tojava.mappers;

import com.obnefen.jaxrpc.metamodel.xsd.NamedSchemaElement;
import com.obnefen.jaxrpc.metamodel.xsd.SchemaElement;
import com.obnefen.jaxrpc.metamodel.xsd.SchemaElementType;
import com.obnefen.jaxrpc.metamodel.xsd.XSDComplexType;
import com.obnefen.jaxrpc.metamodel.xsd.XSDSchema;
import com.obnefen.jaxrpc.wsdl.javatypes.Field;
import com.obnefen.jaxrpc.wsdl.javatypes.JavaBeanClass;
import com.obnefen.jaxrpc.wsdl.javatypes.Type;
import com.obnefen.jaxrpc.wsdl.javatypes.TypeFactory;
import com.obnefen.jaxrpc.wsdl.javatypes.UserExceptionClass;

import java.util.Iterator;
import java.util.List;

import javax.xml.namespace.QName;

public class ComplexTypeMapper extends AbstractTypeMapper {
	/**
	 * Reassigned from the argument on every mapType call and read only during that call.
	 */
	protected XSDComplexType complexType;
	
	public ComplexTypeMapper(String namespaceURI, XSDSchema xsdSchema) {
		super(namespaceURI, xsdSchema);
	}

	public Type mapType(SchemaElement schemaElement, MapperContext mapperContext, boolean asFault) {
		if(schemaElement.getSchemaElementType() != SchemaElementType.COMPLEXTYPE_TYPE) {
			throw new IllegalArgumentException("Specified schema element is not a complexType");
		}
		complexType = (XSDComplexType) schemaElement;
		NamedSchemaElement namedElement = getCalculateNameElement(complexType);
		QName qname = namedElement.getName();
		
		// With no QName the name stays empty, neither array test matches, and the bean mapper
		// receives an empty name.
		String name = "";
		if(qname != null) {
			name = qname.getLocalPart();
		}		
		
		String nameLowercase = name.toLowerCase();
		// TODO: Save this information when resolving the imports 
		//       in the Parser, so we don't have to guess here.
		if(name.startsWith("ArrayOf") || nameLowercase.indexOf("array") != -1) {
			TypeMapper tm = new ArrayTypeMapper(name, namespaceURI, xsdSchema);
			Type arrayType = tm.mapType(complexType, mapperContext, asFault);
			
			// A null array result falls through to bean mapping rather than returning null.
			if(arrayType != null) {
				namedElement.setJavaType(arrayType);
				return arrayType;				
			}
		}
		
		TypeMapper tm = new JavaBeanTypeMapper(name, qname, namespaceURI, xsdSchema);
		Type javaBeanType = tm.mapType(complexType, mapperContext, asFault);
		
		// On the fault path each bean field is copied into the exception class, with attribute
		// fields kept apart through addAttributeType. The exception is queued for emission and
		// returned in place of the bean, and setJavaType is not called.
		if (asFault) {
			UserExceptionClass uec = TypeFactory.createUserException((JavaBeanClass)javaBeanType);
			JavaBeanClass javaBeanClass = (JavaBeanClass) javaBeanType;
			
			
			List fields = javaBeanClass.getFields();
			Iterator fieldsIterator = fields.iterator();
			while(fieldsIterator.hasNext()) {
				Field field = (Field) fieldsIterator.next();
				String fieldName = field.getName();
				Type fieldType = field.getType();
				
				
				if (javaBeanClass.isAttributeField(field.getName())) {
					uec.addAttributeType(fieldName, fieldType);
				}else{
					uec.addType(fieldName, fieldType);
				}
			}
			mapperContext.getEmitter().addClassToEmit(uec);
			return uec;
		}
		
		// A null bean result leaves the named element without a Java type and yields null.
		if(javaBeanType != null) {
			namedElement.setJavaType(javaBeanType);
			return javaBeanType;
		}
		
		return null;
	}
}
