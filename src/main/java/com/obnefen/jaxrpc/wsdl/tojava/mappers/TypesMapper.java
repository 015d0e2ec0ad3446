/*
 * Resolves schema element and type QNames from the WSDL definition's schemas into Java Type
 * objects, caching each result in the shared TypeRepository so a later lookup of that QName skips
 * mapping. Public decode methods consult the repository first, then find the schema for the
 * QName's namespace, scan its top-level declarations and hand a match to an ElementTypeMapper,
 * ComplexTypeMapper or SimpleTypeMapper. Each mapper gets a fresh MapperContext pointing back to
 * this instance, so it can call decodeType and decodeElement recursively. Array types also get
 * holder classes, and message parts can become user exception classes; both are handed to the
 * emitter.
 */
package com.obnefen.jaxrpc.wsdl.tojava.mappers;

import com.obnefen.eas.api.metamodel.JavaWSDLMapping;
import com.obnefen.eas.api.metamodel.JavaXMLTypeMapping;
import com.obnefen.eas.api.metamodel.QNameWrapper;
import com.obnefen.jaxrpc.maps.TypeRepository;
import com.obnefen.jaxrpc.metamodel.wsdl.WSDLDefinition;
import com.obnefen.jaxrpc.metamodel.wsdl.WSDLMessage;
import com.obnefen.jaxrpc.metamodel.wsdl.WSDLPart;
import com.obnefen.jaxrpc.metamodel.xsd.SchemaElement;
import com.obnefen.jaxrpc.metamodel.xsd.SchemaElementType;
import com.obnefen.jaxrpc.metamodel.xsd.XSDAttribute;
import com.obnefen.jaxrpc.metamodel.xsd.XSDComplexType;
import com.obnefen.jaxrpc.metamodel.xsd.XSDElement;
import com.obnefen.jaxrpc.metamodel.xsd.XSDSchema;
import com.obnefen.jaxrpc.metamodel.xsd.XSDSimpleType;
import com.obnefen.jaxrpc.util.JAXRPCQName;
import com.obnefen.jaxrpc.util.Util;
import com.obnefen.jaxrpc.wsdl.javatypes.ArrayType;
import com.obnefen.jaxrpc.wsdl.javatypes.ClassType;
import com.obnefen.jaxrpc.wsdl.javatypes.Type;
import com.obnefen.jaxrpc.wsdl.javatypes.TypeFactory;
import com.obnefen.jaxrpc.wsdl.javatypes.UserExceptionClass;
import com.obnefen.jaxrpc.wsdl.tojava.emitter.Emitter;
import com.obnefen.jaxrpc.wsdl.tojava.emitter.RuntimeModelEmitter;

import java.util.Iterator;
import java.util.Map;

import javax.xml.namespace.QName;

import org.apache.log4j.Category;

public class TypesMapper  {
	/**
	 * Category is the log4j logger API; the instance is created once when the class initialises.
	 */
	private static final Category log;

	static {
		// Looks the class up by its own name to name the logger; a ClassNotFoundException is
		// rethrown as NoClassDefFoundError, which makes class initialisation fail.
		Class clazz = null;
		if (clazz == null) {
			try {
				clazz = Class.forName("com.obnefen.jaxrpc.wsdl.tojava.mappers.TypesMapper");
			} catch (ClassNotFoundException e) {
				throw new NoClassDefFoundError(e.getMessage());
			}
		}
		log = Category.getInstance(clazz.getName());
	}

	/**
	 * The type repository. 
	 */
	protected TypeRepository typeRepos;

	protected Emitter emitter;
	
	protected Map namespace2Package;
	
	protected boolean lookupJavaTypes = false;
	
	protected JavaWSDLMapping javaWSDLMapping;
	
	protected WSDLDefinition definition;

	public TypesMapper(Emitter emitter, WSDLDefinition definition,
			Map namespace2Package, TypeRepository typeRepos, JavaWSDLMapping javaWSDLMapping) {
		this.emitter = emitter;
		this.namespace2Package = namespace2Package;
		this.typeRepos = typeRepos;
		this.definition = definition;
		this.javaWSDLMapping = javaWSDLMapping;
		if (emitter instanceof RuntimeModelEmitter) {
			lookupJavaTypes = false;
		}
	}

	/**
	 * Returns null when the definition has no schema for the namespace. decodeElement,
	 * decodeType and findAttribute check for null.
	 */
	protected XSDSchema getSchema(String targetNamespace) {
		return definition.findXSDSchema(targetNamespace);
	}
	
	/**
	 * This method serves as an entry point to ElementTypeMapper.
	 *   
	 * @return JAX-RPC equivalent <code>Type</code>
	 */
	public Type decodeElement(QName elementQname, String targetNamespace, boolean isFault) {
		
		if (log.isDebugEnabled()) {
			log.debug("Decoding element: " + elementQname);
		}

		if (elementQname == null) {
			throw new IllegalArgumentException("Cannot decode an element with QName=null");
		}
		// first search the type repository for such element 
		Type mapped = typeRepos.getType(elementQname);
		// A repository hit returns the cached Type without touching any schema, so repeated
		// references to one element are mapped only once.
		if (mapped != null) {
			return mapped;
		}
		
		Type result = null;
		// The schema is chosen by the element's own namespace, not by targetNamespace; with no
		// schema the private overload returns null.
		XSDSchema schema = getSchema(elementQname.getNamespaceURI());
		result = decodeElement(elementQname, schema, elementQname.getNamespaceURI(), isFault);
		// Only non-null results are cached, keyed by a JAXRPCQName built with true, unlike types
		// which use the schema's elementFormDefault; an element that was not found is searched for
		// again on the next call.
		if (result != null) {
			// Remember the mapped type.
			typeRepos.addComplexType(new JAXRPCQName(elementQname, true), result, lookupJavaTypes);
			return result;
		} else {
			return null;
		}
	}

	private Type decodeElement(QName qname, XSDSchema schema, String namespaceURI, boolean isFault) {
		if (schema == null) {
			return null;
		}
		// Only top-level element declarations are searched, and the first whose QName equals qname
		// is mapped.
		SchemaElement[] elements = schema.getSchemaElements(SchemaElementType.ELEMENT_VALUE);
		for (int i = 0; i < elements.length; i++) {
			XSDElement element = (XSDElement) elements[i];
			if (qname.equals(element.getName())) {
				TypeMapper tm = new ElementTypeMapper(namespaceURI, schema);
				// The context's target namespace comes from the schema, and its type QName is the
				// element's QName.
				MapperContext mc = createMapperContext(schema.getTargetNamespace(), qname);
				Type type = tm.mapType(element, mc, isFault);
				if (log.isDebugEnabled()) {
					log.debug("Tried to map: " + qname + " -> "
						+ (type == null ? null : type.asFullyQualifiedName()));
				}
				return type;
			}
		}
		return null;
	}
	
	/**
	 * This method serves as an entry point for mapping a named complex or simple type.
	 */
	public Type decodeType(QName typeQname, String targetNamespace, boolean isFault) {
		// Delegates with nillable false, so the repository is asked for the non-nillable mapping.
		return decodeType(typeQname, false, targetNamespace, isFault);
	}

	/**
	 * Maps a named type; a local part ending in "[]" yields an array of the named type.
	 */
	public Type decodeType(QName typeQname, boolean nillable,
			String namespaceURI, boolean isFault) {

		if (log.isDebugEnabled()) {
			log.debug("Decoding type: " + typeQname);
		}

		if (typeQname == null) {
			throw new IllegalArgumentException("Cannot decode an element with QName=null");
		}
		
		// first search the type repository for such element 
		Type mapped = typeRepos.getType(typeQname, nillable);
		// The repository lookup depends on both QName and nillable, but the schema mapping below
		// ignores nillable.
		if (mapped != null) {
			return mapped;
		}
		
		boolean isArray = false;
		String localName = typeQname.getLocalPart();
		QName arrayElementQName = null;
		
		// Shall we construct array type
		if (localName.endsWith("[]")) {
			// Example: local part "Foo[]" becomes "Foo" and arrayElementQName is {ns}Foo; the
			// prefix of typeQname is not carried over.
			localName = localName.substring(0, localName.length() - 2);
			arrayElementQName = new QName(typeQname.getNamespaceURI(), localName);
			isArray = true;
		}
		
		
		Type result = null;
		// If no schema exists for the namespace, both branches below get null back from decodeType
		// before schema is dereferenced, and the method returns null.
		XSDSchema schema = getSchema(typeQname.getNamespaceURI());
		if (isArray) {
			result = decodeType(arrayElementQName, schema, typeQname.getNamespaceURI(), isFault);
			if (result != null) {
				// The array wraps the element Type and is named by the full QName that ends in
				// "[]".
				ArrayType arrayType = TypeFactory.createArrayType(result, 
						new JAXRPCQName(typeQname, schema.getElementFormDefault()));
				// Remember the mapped types
				typeRepos.addComplexType(new JAXRPCQName(typeQname, schema.getElementFormDefault()), arrayType, lookupJavaTypes);
				// Both the array QName and its element QName are cached, so a later decodeType of
				// either one hits the repository.
				typeRepos.addComplexType(new JAXRPCQName(arrayElementQName, schema.getElementFormDefault()), result, lookupJavaTypes);
				result = arrayType;
			} else {
				return null;
			}
		} else {
			result = decodeType(typeQname, schema, typeQname.getNamespaceURI(), isFault);
			if (result != null) {
				// Remember the mapped type
				typeRepos.addComplexType(new JAXRPCQName(typeQname, schema.getElementFormDefault()), result, lookupJavaTypes);
				// A named type whose mapping is itself an ArrayType gets a holder class named
				// after the type's local part; the "[]" path above creates no holder.
				if (result instanceof ArrayType) {
					// emit array holder
					ArrayType arrayType = (ArrayType) result;
					// The package is found through the mapping entry whose root type QName matches
					// the array's base XML type, then resolved by calculatePackageName.
					QName type = arrayType.getBaseType().getXmlType();
					
					JavaXMLTypeMapping javaXMLTypeMapping = findJavaXMLTypeMapping(javaWSDLMapping, type);
					String packageName = calculatePackageName(namespace2Package, javaXMLTypeMapping, schema.getTargetNamespace());
					
					ClassType holderType = TypeFactory.createHolder((ArrayType) result, typeQname.getLocalPart(), packageName);
					emitter.addClassToEmit(holderType);
					// The holder is registered under the array's fully qualified Java name.
					typeRepos.addHolder(arrayType.asFullyQualifiedName(), holderType);
				}
			}
		}

		return result;
	}
	
	protected Type decodeType(QName typeQname, XSDSchema schema, String namespaceURI, boolean isFault) {
		if (schema == null) {
			return null;
		}
		// The context is created before the scans, even when nothing matches.
		MapperContext mc = createMapperContext(schema.getTargetNamespace(), typeQname);
		// Complex types are scanned before simple types, so if both share a QName the complex type
		// is the one mapped.
		SchemaElement[] elements = schema.getSchemaElements(SchemaElementType.COMPLEXTYPE_VALUE);
		for (int i = 0; i < elements.length; i++) {
			XSDComplexType complexType = (XSDComplexType) elements[i];
			if (typeQname.equals(complexType.getName())) {
				TypeMapper tm = new ComplexTypeMapper(namespaceURI, schema);
				Type type = tm.mapType(complexType, mc, isFault);
				if (log.isDebugEnabled()) {
					if (type != null) {
						log.debug("Tried to map: " + typeQname + " -> "
								+ type.asFullyQualifiedName());
					} else {
						log.debug("Tried to map: " + typeQname
								+ " but the resulting type was null");
					}
				}
				return type;
			}
		}
		
		elements = schema.getSchemaElements(SchemaElementType.SIMPLETYPE_VALUE);
		for (int i = 0; i < elements.length; i++) {
			XSDSimpleType simpleType = (XSDSimpleType) elements[i];
			if (typeQname.equals(simpleType.getName())) {
				TypeMapper tm = new SimpleTypeMapper(namespaceURI, schema);
				return tm.mapType(simpleType, mc, isFault);
			}
		}
		
		// Element declarations are not searched here; SimpleTypeMapper falls back to decodeElement
		// itself when this returns null.
		return null;
	}
	
	/**
	 * Every decode step gets a new context, but all of them share this mapper's emitter,
	 * repository, package map and mapping, so types cached by one mapper are visible to the
	 * others.
	 */
	private MapperContext createMapperContext(String targetNamespace, QName typeQName) {
		MapperContext mapperContext = new MapperContext();
		mapperContext.setEmitter(emitter);
		mapperContext.setNamespace2Package(namespace2Package);
		mapperContext.setTargetNamespace(targetNamespace);
		mapperContext.setTypeQName(typeQName);
		mapperContext.setLookupJavaTypes(lookupJavaTypes);
		mapperContext.setTypeRepository(typeRepos);
		mapperContext.setJavaWSDLMapping(javaWSDLMapping);
		mapperContext.setTypesMapper(this);
		return mapperContext;
	}

	private String calculatePackageName(Map namespace2Package, JavaXMLTypeMapping javaXMLTypeMapping, String targetNamespace) {
		String packageName = null;
		// namespace2Package must be non-null here.
		if (namespace2Package.containsKey(targetNamespace)) {
			packageName = (String) namespace2Package.get(targetNamespace);
		} else if (javaXMLTypeMapping != null) {
			packageName = Util.getPackageFromFullyQualifiedName(javaXMLTypeMapping.getJavaType());
		}
		// Precedence is an explicit namespace entry, then the package of the matching mapping's
		// Java type, but a map with exactly one entry overrides both. Example: map {urn:a -> p.a},
		// namespace urn:b and mapping type q.Foo give p.a, not q.
		if (namespace2Package.size() == 1) {
			Iterator iter = namespace2Package.values().iterator();
			packageName = (String) iter.next();
		}
		// A package derived from the namespace is used only when no other rule produced one.
		if (packageName == null) {
			packageName = Util.makeDefaultPackageMapping(targetNamespace);
		}
		return packageName;
	}

	/**
	 * Finds a 'javaXMLTypeMapping' from the 'javaWSDLMapping' with an 'rootTypeQName' equal to the specified 'typeQName'.
	 */
	private JavaXMLTypeMapping findJavaXMLTypeMapping(JavaWSDLMapping javaWSDLMapping, QName typeQName) {
		// Returns the first mapping whose root type QName equals typeQName; entries without a root
		// QName are skipped, and null is returned when there is no mapping or no entry matches.
		if (javaWSDLMapping != null) {
			JavaXMLTypeMapping[] javaXMLTypeMappings = javaWSDLMapping.getJavaXMLTypeMappings();
			for (int i = 0; i < javaXMLTypeMappings.length; i++) {
				QNameWrapper rootTypeQNameWrapper = javaXMLTypeMappings[i].getRootTypeQName();
				if (rootTypeQNameWrapper != null && typeQName.equals(rootTypeQNameWrapper.asQName())) {
					return javaXMLTypeMappings[i];
				}
			}
			return null;
		} else {
			return null;
		}
	}

	/**
	 * Maps a message part to a user exception class and emits it.
	 */
	public Type mapSimpleException(WSDLPart part) {
		
		// The part's owner must be a WSDLMessage; its QName supplies the exception class name and
		// the namespace used for the package.
		WSDLMessage wsdlMessage = (WSDLMessage) part.getOwner();		
		QName messageQName = wsdlMessage.getQName();
		
		// The part's type is read only from the repository, not decoded from a schema, so it must
		// have been mapped before this call.
		Type type = typeRepos.getType(part.getType());
		
        String packageName;
        // Unlike calculatePackageName, this path has no single-entry override and no mapping-file
        // lookup.
        if (namespace2Package.containsKey(messageQName.getNamespaceURI())) {
            packageName = (String) namespace2Package.get(messageQName.getNamespaceURI());
        } else {
            packageName = Util.makeDefaultPackageMapping(messageQName.getNamespaceURI());
        }
		UserExceptionClass exceptionType = TypeFactory.createUserException(messageQName.getLocalPart(), 
			TypeFactory.createPackage(packageName), type.getXmlType());
		// The exception carries one value, named after the part.
		exceptionType.addType(part.getName(), type);
		emitter.addClassToEmit(exceptionType);
		return exceptionType;
	}

	public XSDAttribute findAttribute(QName attrRef) {
        // Only top-level attribute declarations in the schema for attrRef's namespace are
        // searched; the first one with an equal QName is returned, and null otherwise.
        XSDSchema schema = getSchema(attrRef.getNamespaceURI());
        if (schema != null) {
            SchemaElement[] attributes = schema.getSchemaElements(SchemaElementType.ATTRIBUTE_VALUE);
            for (int i = 0; i < attributes.length; i++) {
                XSDAttribute attrib = (XSDAttribute) attributes[i];
                if (attrRef.equals(attrib.getName())) {
                    return attrib;
                }
            }
            return null;
        } else {
            return null;
        }
	}
}
