/*
 * Maps an XSD attribute either to a Java type or to a named Java parameter. A ref attribute is
 * first replaced by the attribute it refers to, found through the TypesMapper. A named type is
 * then resolved through the inherited resolveType, and an anonymous simple type is mapped by a new
 * SimpleTypeMapper. The current attribute is kept in a field that each call overwrites, and
 * mapParameter relies on mapType for the type.
 */
package com.obnefen.jaxrpc.wsdl.tojava.mappers;

import com.obnefen.eas.api.metamodel.JavaXMLTypeMapping;
import com.obnefen.eas.api.metamodel.VariableMapping;
import com.obnefen.jaxrpc.metamodel.xsd.NamedSchemaElement;
import com.obnefen.jaxrpc.metamodel.xsd.SchemaElement;
import com.obnefen.jaxrpc.metamodel.xsd.SchemaElementType;
import com.obnefen.jaxrpc.metamodel.xsd.XSDAttribute;
import com.obnefen.jaxrpc.metamodel.xsd.XSDSchema;
import com.obnefen.jaxrpc.wsdl.javatypes.Parameter;
import com.obnefen.jaxrpc.wsdl.javatypes.Type;
import com.obnefen.jaxrpc.wsdl.javatypes.TypeFactory;

import javax.xml.namespace.QName;

public class AttributeTypeMapper extends AbstractTypeMapper {

    protected XSDAttribute attribute;

    public AttributeTypeMapper(String namespaceURI, XSDSchema xsdSchema) {
        super(namespaceURI, xsdSchema);
    }

    /*
     * Map XSDAttribute to a Type.
     */
    public Type mapType(SchemaElement schemaElement, MapperContext mapperContext, boolean forException) {

        // Rejects any non-attribute element with IllegalArgumentException before casting.
        if (schemaElement.getSchemaElementType() != SchemaElementType.ATTRIBUTE_TYPE) {
            throw new IllegalArgumentException("Specified schema element is not an attribute");
        }

        mapperContext.getTypeRepository();

        attribute = (XSDAttribute) schemaElement;

        // If the attribute is of attribute@ref type, find referenced attribute descriptor

        QName ref = attribute.getRef();
        if (ref != null) {
            // Later steps read the referenced attribute's type and children, not those of the ref.
            attribute = getRefAttribute(ref, mapperContext);
        }

        QName type = attribute.getType();
        attribute.getUse();

        // If the attribute is mapped to a named type, map the named type instead
        if (type != null) {
            // A named type is resolved as non-nillable.
            return resolveType(type, mapperContext, forException);
        } else {
            // If the attribute contains an anonymous type, map its first child
            SchemaElement[] ses = attribute.getSchemaElements();
            if (ses.length == 0) {
                return null;
            }

            Type javaType = null;
            // Only a simpleType first child is mapped; any other child leaves the result null.
            switch (ses[0].getSchemaElementType().getTypeValue()) {
                case SchemaElementType.SIMPLETYPE_VALUE:
                    TypeMapper typeMapper = new SimpleTypeMapper(this.namespaceURI, this.xsdSchema);
                    javaType = typeMapper.mapType(ses[0], mapperContext, forException);
                    break;
                default:
                    break;
            }

            return javaType;
        }
    }

    /*
     * Retrieve referenced attribute.
     */
    protected XSDAttribute getRefAttribute(QName attributeQName, MapperContext mapperContext) {
        TypesMapper typesMapper = mapperContext.getTypesMapper();
        return typesMapper.findAttribute(attributeQName);
    }

    /*
     * Map XSDAttribute to a Parameter.
     */
    public Parameter mapParameter(NamedSchemaElement schemaElement, MapperContext mapperContext,
                                  JavaXMLTypeMapping javaXMLTypeMapping // May be null
    ) {

        this.attribute = (XSDAttribute) schemaElement;

        // If the attribute is of attribute@ref type, find referenced attribute descriptor
        QName ref = attribute.getRef();
        if (ref != null) {
            attribute = getRefAttribute(ref, mapperContext);
        }

        // The attribute is already resolved here; mapType checks its ref again and reassigns the
        // field.
        Type type = mapType(attribute, mapperContext, false);

        // The default name is the local part of the resolved attribute's name; a mapping entry can
        // replace it.
        String variableName = attribute.getName().getLocalPart();
        if (javaXMLTypeMapping != null) {
            VariableMapping[] variableMappings = javaXMLTypeMapping.getVariableMappings();
            // Each mapping's XML attribute name, or its element name when that is null, is
            // compared with the current name. Matching continues after a replacement, so a later
            // entry can match the replaced name: entries a to b and then b to c turn "a" into "c".
            for (int i = 0; i < variableMappings.length; i++) {
                String xmlName = variableMappings[i].getXMLAttributeName();
                if (xmlName == null) {
                    xmlName = variableMappings[i].getXMLElementName();
                }
                if (xmlName != null) {
                    if (xmlName.equals(variableName)) {
                        variableName = variableMappings[i].getJavaVariableName();
                    }
                }
            }
        }

        attribute.getType();
        // No parameter is produced when the resulting Java variable name is null or empty.
        if (variableName != null && variableName.length() != 0) {
            return TypeFactory.createParameter(variableName, type);
        }

        return null;
    }
}
