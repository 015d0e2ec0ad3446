package com.obnefen.jaxrpc.wsdl.tojava.mappers;

import com.obnefen.eas.api.metamodel.JavaWSDLMapping;
import com.obnefen.eas.api.metamodel.JavaXMLTypeMapping;
import com.obnefen.eas.api.metamodel.QNameWrapper;
import com.obnefen.jaxrpc.metamodel.xsd.NamedSchemaElement;
import com.obnefen.jaxrpc.metamodel.xsd.SchemaElement;
import com.obnefen.jaxrpc.metamodel.xsd.XSDSchema;
import com.obnefen.jaxrpc.util.Util;
import com.obnefen.jaxrpc.wsdl.javatypes.Parameter;
import com.obnefen.jaxrpc.wsdl.javatypes.Type;

import java.util.Map;

import javax.xml.namespace.QName;
import javax.xml.rpc.JAXRPCException;

/**
 * Shared helpers for the schema mappers. mapType and mapParameter return null unless a subclass
 * overrides them.
 */
public abstract class AbstractTypeMapper implements TypeMapper {

    protected String namespaceURI;
    protected XSDSchema xsdSchema;

    protected AbstractTypeMapper(String namespaceURI, XSDSchema xsdSchema) {
        this.namespaceURI = namespaceURI;
        this.xsdSchema = xsdSchema;
    }

    public Type mapType(SchemaElement schemaElement, MapperContext mapperContext, boolean forException) {
        return null;
    }

    public Parameter mapParameter(NamedSchemaElement schemaElement, MapperContext mapperContext, JavaXMLTypeMapping javaXMLTypeMapping) {
        return null;
    }

    /**
     * Walks up the owner chain to the nearest element with a non-null name. An unnamed element
     * whose owner is not a NamedSchemaElement, including a null owner, ends in JAXRPCException.
     */
    protected NamedSchemaElement getCalculateNameElement(NamedSchemaElement e) {
        // If the element has a name, return that
        QName name = e.getName();
        if (name != null) {
            return e;
        }

        // Otherwise, go up the chain until a named construct can be found
        SchemaElement schemaElement = (SchemaElement) e;
        SchemaElement owner = (SchemaElement) schemaElement.getOwner();
        if (owner instanceof NamedSchemaElement) {
            return getCalculateNameElement((NamedSchemaElement) owner);
        }

        throw new JAXRPCException("Illegal WSDL structure");
    }

    /*
	 * Resolve specified type by decoding it into a java type using the typesMapper.
	 */
    protected Type resolveType(QName qName, MapperContext mapperContext, boolean forException) {
        // Always resolves the type as non-nillable.
        return resolveType(qName, mapperContext, false, forException);
    }

    /**
     * Resolve specified type by decoding it into a java type using the typesMapper.
     *
     * @param qName          the qName
     * @param mapperContext  the context holding repositories and factories
     * @param nillable       whether the type is nillable
     * @param forException   whether the type is to be entered in a java exception
     * @return a type object
     */
    protected Type resolveType(QName qName, MapperContext mapperContext, boolean nillable, boolean forException) {
        Type type = null;

        TypesMapper typesMapper = mapperContext.getTypesMapper();

        // The lookup is scoped by this mapper's namespaceURI, and a null result is passed on to
        // the caller.
        type = typesMapper.decodeType(qName, nillable, namespaceURI, forException);

        if (type != null) {
            return type;
        }

        return null;
    }

    /**
     * Precedence: the package of an explicit type mapping's Java type, else the namespace2Package
     * entry, else a default derived from the namespace. When a type mapping is given,
     * namespace2Package is not consulted. A null package from either source falls through to the
     * default.
     */
    protected String calculatePackageName(Map namespace2Package, JavaXMLTypeMapping wsdlTypeMapping, String targetNamespace) {
        String packageName = null;

        if (wsdlTypeMapping != null) {
            String fqcn = wsdlTypeMapping.getJavaType();
            packageName = Util.getPackageFromFullyQualifiedName(fqcn);
        } else if (namespace2Package.containsKey(targetNamespace)) {
            packageName = (String) namespace2Package.get(targetNamespace);
        }

        if (packageName == null) {
            packageName = Util.makeDefaultPackageMapping(targetNamespace);
        }

        return packageName;
    }

    /**
     * Returns the first mapping whose root type QName equals qName and skips mappings without one.
     * Returns null when none match or javaWSDLMapping is null.
     */
    protected JavaXMLTypeMapping findJavaXMLTypeMapping(JavaWSDLMapping javaWSDLMapping, QName qName) {
        if (javaWSDLMapping != null) {
            JavaXMLTypeMapping[] mappings = javaWSDLMapping.getJavaXMLTypeMappings();
            for (int i = 0; i < mappings.length; i++) {
                JavaXMLTypeMapping mapping = mappings[i];
                QNameWrapper xmlTypeWrapper = mapping.getRootTypeQName();
                if (xmlTypeWrapper != null) {
                    QName xmlType = xmlTypeWrapper.asQName();
                    if (qName.equals(xmlType)) {
                        return mappings[i];
                    }
                }
            }

            return null;
        }

        return null;
    }

}
