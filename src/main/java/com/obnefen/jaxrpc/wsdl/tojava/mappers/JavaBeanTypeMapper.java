/*
 * Builds a JavaBean class from the children of a complexType. mapType walks the children in order
 * and passes the current result to each derive method as existingClass. The first child that
 * creates a class therefore owns it, and later children add fields to that same class. Each class
 * is created through createJavaBeanClass, which registers it in the TypeRepository, and is paired
 * with a registered holder. Element fields are delegated to ElementTypeMapper and attribute fields
 * to AttributeTypeMapper. A class is queued for emission only by the step that created it, and
 * only when not mapping a fault. mapperContext and typeRepos are set at the start of mapType, and
 * every helper relies on them.
 */
package com.obnefen.jaxrpc.wsdl.tojava.mappers;

import com.obnefen.eas.api.metamodel.JavaWSDLMapping;
import com.obnefen.eas.api.metamodel.JavaXMLTypeMapping;
import com.obnefen.jaxrpc.maps.TypeRepository;
import com.obnefen.jaxrpc.metamodel.xsd.NamedSchemaElement;
import com.obnefen.jaxrpc.metamodel.xsd.SchemaElement;
import com.obnefen.jaxrpc.metamodel.xsd.SchemaElementType;
import com.obnefen.jaxrpc.metamodel.xsd.XSDAll;
import com.obnefen.jaxrpc.metamodel.xsd.XSDAttribute;
import com.obnefen.jaxrpc.metamodel.xsd.XSDComplexContent;
import com.obnefen.jaxrpc.metamodel.xsd.XSDComplexType;
import com.obnefen.jaxrpc.metamodel.xsd.XSDExtension;
import com.obnefen.jaxrpc.metamodel.xsd.XSDSchema;
import com.obnefen.jaxrpc.metamodel.xsd.XSDSequence;
import com.obnefen.jaxrpc.metamodel.xsd.XSDSimpleContent;
import com.obnefen.jaxrpc.util.JAXRPCQName;
import com.obnefen.jaxrpc.wsdl.javatypes.ClassType;
import com.obnefen.jaxrpc.wsdl.javatypes.HolderClass;
import com.obnefen.jaxrpc.wsdl.javatypes.JavaBeanClass;
import com.obnefen.jaxrpc.wsdl.javatypes.Parameter;
import com.obnefen.jaxrpc.wsdl.javatypes.Type;
import com.obnefen.jaxrpc.wsdl.javatypes.TypeFactory;

import java.util.Map;

import javax.xml.namespace.QName;
import javax.xml.rpc.JAXRPCException;

public class JavaBeanTypeMapper extends AbstractTypeMapper {
	protected String name;
	/**
	 * Wrapped with elementFormDefault to form the XML type under which the bean is registered,
	 * while name becomes the Java class name.
	 */
	protected QName xmlName;	
	protected XSDComplexType complexType;
	/**
	 * Both are set at the start of mapType and read by the helper methods during that call.
	 */
	protected MapperContext mapperContext;
	protected TypeRepository typeRepos;
	
	public JavaBeanTypeMapper(String name, QName xmlName, String namespaceURI, XSDSchema xsdSchema) {
		super(namespaceURI, xsdSchema);
		this.name = name;
		this.xmlName = xmlName;
	}

	public Type mapType(SchemaElement schemaElement, MapperContext mapperContext, boolean asFault) {
		this.mapperContext = mapperContext;
		typeRepos = mapperContext.getTypeRepository();
		complexType = (XSDComplexType) schemaElement;
		
		SchemaElement[] schemaElements = complexType.getSchemaElements();
		schemaElements.getClass();
		
		// Stays null until a child creates a class, and that class is then handed to each later
		// derive call.
		JavaBeanClass returnType = null;
		
		// Example: a sequence of a and b followed by attribute id. The sequence step creates the
		// bean with fields a and b and queues it. The attribute step receives that bean, adds id,
		// and does not queue it again. Each case replaces returnType with its derive result,
		// including null.
		for(int i = 0; i < schemaElements.length; i++) {
			switch(schemaElements[i].getSchemaElementType().getTypeValue()) {
			case SchemaElementType.SIMPLETYPE_VALUE :
				returnType = (JavaBeanClass)deriveFromSimpleType(asFault, returnType);				
				break;
			case SchemaElementType.COMPLEXCONTENT_VALUE :
				returnType = (JavaBeanClass)deriveFromComplexContent((XSDComplexContent)schemaElements[i], asFault, returnType);
				break;
			case SchemaElementType.SIMPLECONTENT_VALUE :
				returnType = (JavaBeanClass)deriveFromSimpleContent((XSDSimpleContent)schemaElements[i], asFault, returnType);
				break;
			case SchemaElementType.SEQUENCE_VALUE :
				returnType = (JavaBeanClass)deriveFromSequence((XSDSequence)schemaElements[i], null, asFault, returnType);
				break;
			case SchemaElementType.ALL_VALUE :
				returnType = (JavaBeanClass)deriveFromAll((XSDAll)schemaElements[i], null, asFault, returnType);
				break;
			case SchemaElementType.ATTRIBUTE_VALUE :
				returnType = deriveFromAttribute((XSDAttribute)schemaElements[i], asFault, returnType);
				
				break;
			}
		}
		return returnType;
	}
	
	/**
	 * Reuses existingClass or creates a new bean and holder. The attribute's name and type come
	 * from AttributeTypeMapper, which is given any JavaXMLTypeMapping so the variable name can be
	 * remapped.
	 */
	private JavaBeanClass deriveFromAttribute(SchemaElement attribute, boolean asFault, JavaBeanClass existingClass) {
		
		// Extract correct packageName, variableNames from javaWSDLType
		JavaWSDLMapping javaWSDLMapping = mapperContext.getJavaWSDLMapping();
		JavaXMLTypeMapping javaXMLTypeMapping = findJavaXMLTypeMapping(javaWSDLMapping, mapperContext.getTypeQName());
		HolderClass hc = null;
		JavaBeanClass jbc;
		if (existingClass != null) {
			jbc = existingClass;
		}else{
			jbc = createJavaBeanClass(null,xsdSchema);
			hc = createHolderClass(jbc);
		}
		
		//Delegate parameter to AttributeTypeMapper
		TypeMapper tm = new AttributeTypeMapper(namespaceURI, xsdSchema);
		Parameter attributeParam = tm.mapParameter((NamedSchemaElement)attribute, mapperContext, javaXMLTypeMapping);
				
		// Add attribute to jbc
		jbc.addBeanAttributeField(attributeParam);
		
		// Emission is skipped for an existing class, since its creator already queued it. It is
		// also skipped for faults, where the caller builds an exception class from the bean
		// instead.
		if(!asFault && existingClass == null) {
			mapperContext.getEmitter().addClassToEmit(jbc);
			if (hc != null) {
				mapperContext.getEmitter().addClassToEmit(hc);
			}
		}
		return jbc;
	}
	
	
	/**
	 * Only an extension is handled, and only its first child is inspected. Example: base
	 * xsd:string with attribute lang gives an extension field _value of the resolved base type and
	 * an attribute field lang. Later attributes of the extension are not read.
	 */
	private Type deriveFromSimpleContent(XSDSimpleContent simpleContent, boolean asFault, JavaBeanClass existingClass) {
		XSDExtension extension = (XSDExtension) simpleContent.getSchemaElement(SchemaElementType.EXTENSION_VALUE);
		if(extension != null) {
			SchemaElement schemaelements[] = extension.getSchemaElements();
			if(schemaelements.length == 0) {
				return null;
			}
			switch(schemaelements[0].getSchemaElementType().getTypeValue()) {
			case SchemaElementType.ATTRIBUTE_VALUE :
				XSDAttribute attribute = (XSDAttribute) schemaelements[0];
				HolderClass hc = null;
				JavaBeanClass jbc;
				if (existingClass != null) {
					jbc = existingClass;
				}else{
					jbc = createJavaBeanClass(null,xsdSchema);
					hc = createHolderClass(jbc);
				}
				
				
				// Add extension base using "_value" variable name
				QName baseTypeQName = extension.getBase();
				Type baseType = resolveType(baseTypeQName, mapperContext, false);
				
				jbc.addBeanExtensionField(TypeFactory.createParameter("_value", baseType));

				// Add extension attribute
				QName qname = attribute.getName();
				QName typeQName = attribute.getType();
				Type type = resolveType(typeQName, mapperContext, false);
				
				// The field takes the attribute's raw local name, with no JavaXMLTypeMapping
				// renaming.
				jbc.addBeanAttributeField(TypeFactory.createParameter(qname.getLocalPart(), type));
				
				if(!asFault && existingClass == null) {
					mapperContext.getEmitter().addClassToEmit(jbc);
					if (hc != null) {
						mapperContext.getEmitter().addClassToEmit(hc);
					}
				}
				return jbc;
			case SchemaElementType.SEQUENCE_VALUE :
				// TODO: Implement!
				return null;
			}
		}
		return null;
	}
	
	
	/**
	 * Both this method and deriveFromAll keep only element children and share deriveElements.
	 * superType is null from mapType and a ClassType from a complexContent extension.
	 */
	protected Type deriveFromSequence(XSDSequence sequence, ClassType superType, boolean asFault, JavaBeanClass existingClass) {
		SchemaElement elements[] = sequence.getSchemaElements(SchemaElementType.ELEMENT_VALUE);
		return deriveElements(elements, superType, asFault, existingClass);
	}
		
	protected Type deriveFromAll(XSDAll all, ClassType superType, boolean asFault, JavaBeanClass existingClass) {
		SchemaElement elements[] = all.getSchemaElements(SchemaElementType.ELEMENT_VALUE);
		return deriveElements(elements, superType, asFault, existingClass);
	}

	
	/**
	 * The package is chosen from namespace2Package, any JavaXMLTypeMapping and the target
	 * namespace. The bean is registered in the repository before any fields are added.
	 */
	protected JavaBeanClass createJavaBeanClass(ClassType superType, XSDSchema xsdSchema) {
		String targetNamespace = mapperContext.getTargetNamespace();
		Map namespace2Package = mapperContext.getNamespace2Package();				
		JavaWSDLMapping javaWSDLMapping = mapperContext.getJavaWSDLMapping();
		JavaXMLTypeMapping javaXMLTypeMapping = findJavaXMLTypeMapping(javaWSDLMapping, mapperContext.getTypeQName());
		String packageName = calculatePackageName(namespace2Package, javaXMLTypeMapping, targetNamespace);
				
		
		JAXRPCQName xmlType = new JAXRPCQName(xmlName, xsdSchema.getElementFormDefault());

		JavaBeanClass jbc = TypeFactory.createJavaBean(name, TypeFactory.createPackage(packageName), xmlType);
		// superType applies only when a new class is created, so an extension base passed with an
		// existing class is not recorded on it.
		if(superType != null) {
			jbc.addExtend(superType);
		}
		
		typeRepos.addComplexType(xmlType, jbc, mapperContext.isLookupJavaTypes());
					
		// Initialize names mappings, to for instance cope with extends
		if (javaXMLTypeMapping != null) {
			// Variable mappings are loaded into the bean so its field names can follow the mapping
			// file.
			jbc.initializeNameMappings(javaXMLTypeMapping.getVariableMappings());
		}
		
		return jbc;
	}
	
	protected HolderClass createHolderClass(JavaBeanClass jbc) {
		HolderClass hc = TypeFactory.createHolder(jbc);
		// The holder is keyed by the bean's fully qualified name.
		typeRepos.addHolder(jbc.asFullyQualifiedName(), hc);
		return hc;
	}
	
	/**
	 * Helper method for deriving the content of the sequence or all.  The method
	 * adds a set of fields to the newly created javaBeanClass.
	 * @param elements
	 * @param superType
	 * @param asFault
	 * @param existingClass
	 * @return
	 */
	protected Type deriveElements(SchemaElement elements[], ClassType superType, boolean asFault, JavaBeanClass existingClass) {
		JavaWSDLMapping javaWSDLMapping = mapperContext.getJavaWSDLMapping();
		// Looked up once per call and shared by every element in the group.
		JavaXMLTypeMapping javaXMLTypeMapping = findJavaXMLTypeMapping(javaWSDLMapping, mapperContext.getTypeQName());

		HolderClass hc = null;
		JavaBeanClass jbc;
		if (existingClass != null) {
			jbc = existingClass;
		}else{
			jbc = createJavaBeanClass(superType,xsdSchema);
			hc = createHolderClass(jbc);
		}
		
		for(int i = 0; i < elements.length; i++) {
			
			//Delegate parameter to ElementTypeMapper
			TypeMapper tm = new ElementTypeMapper(namespaceURI, xsdSchema);
			Parameter elementParam = tm.mapParameter((NamedSchemaElement)elements[i], mapperContext, javaXMLTypeMapping);
			
			// Fields are added in schema order.
			jbc.addBeanField(elementParam);
		}
		if(!asFault && existingClass == null) {
			mapperContext.getEmitter().addClassToEmit(jbc);
			if (hc != null) {
				mapperContext.getEmitter().addClassToEmit(hc);
			}
		}
		return jbc;		
	}
	
	/**
	 * Method for solving ComplexContent type : <complexContent> &lt;extension /&gt; &lt;restriction /&gt; </complexContent>
	 * at the moment only extensions are supported
	 * @param xsdComplexContent
	 * @param asFault
	 * @return
	 */
	protected Type deriveFromComplexContent(XSDComplexContent xsdComplexContent, boolean asFault, JavaBeanClass existingClass) {
		// Only the first child decides the derivation, so complexContent must have at least one
		// child. Example: extension base tns:Animal with a sequence holding legs gives a bean that
		// extends Animal's class and has a field legs.
		SchemaElement[] schemaElements = xsdComplexContent.getSchemaElements();
		
		switch(schemaElements[0].getSchemaElementType().getTypeValue()) {
		case SchemaElementType.EXTENSION_VALUE : 
			XSDExtension xsdExtension = (XSDExtension) schemaElements[0];
			QName extensionBase = xsdExtension.getBase();
			Type baseType = resolveType(extensionBase, mapperContext, asFault);
			
			if(baseType == null) {
				// The base must resolve to a ClassType. A missing type or a primitive base aborts
				// mapping with JAXRPCException.
				throw new JAXRPCException("Could not decode type for extension base: " + extensionBase);
			}else if (!(baseType instanceof ClassType)) {
				throw new JAXRPCException("Cannot extend a primitive type: " + baseType.asFullyQualifiedName());
			}
			XSDSequence xsdSequence = (XSDSequence) xsdExtension.getSchemaElement(SchemaElementType.SEQUENCE_VALUE);
			if(xsdSequence != null) {
				return deriveFromSequence(xsdSequence, (ClassType)baseType, asFault, existingClass);
			}
			// An extension with no sequence child produces null.
			break;
		case SchemaElementType.RESTRICTION_VALUE :
			// TODO: Implement support for derivation from original Restriction Base Types.
			// e.g. derive from Integer, Byte, String, etc.
			return null;
		}
		return null;
	}
	
	protected Type deriveFromSimpleType(boolean asFault, JavaBeanClass existingClass) {
		return null;
	}
}
