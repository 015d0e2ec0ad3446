/*
 * Maps a SOAP-encoded array complex type to a Java array type. mapType stores the complex type and
 * the context in fields, then getRestriction checks for exactly one complexContent holding exactly
 * one restriction based on soapenc:Array. The restriction's single child decides the path: a
 * sequence gives an array of its element type, and an attribute gives the type named by its
 * arrayType. Any other shape returns null. The derive methods and getRestriction read the fields
 * that mapType sets, so mapType must have run first on the same instance.
 */
package com.obnefen.jaxrpc.wsdl.tojava.mappers;

import com.obnefen.jaxrpc.Constants;
import com.obnefen.jaxrpc.metamodel.xsd.SchemaElement;
import com.obnefen.jaxrpc.metamodel.xsd.SchemaElementType;
import com.obnefen.jaxrpc.metamodel.xsd.XSDAttribute;
import com.obnefen.jaxrpc.metamodel.xsd.XSDComplexContent;
import com.obnefen.jaxrpc.metamodel.xsd.XSDComplexType;
import com.obnefen.jaxrpc.metamodel.xsd.XSDElement;
import com.obnefen.jaxrpc.metamodel.xsd.XSDRestriction;
import com.obnefen.jaxrpc.metamodel.xsd.XSDSchema;
import com.obnefen.jaxrpc.metamodel.xsd.XSDSequence;
import com.obnefen.jaxrpc.util.JAXRPCQName;
import com.obnefen.jaxrpc.wsdl.javatypes.Type;
import com.obnefen.jaxrpc.wsdl.javatypes.TypeFactory;
import com.obnefen.jaxrpc.wsdl.tojava.generator.StdTypes;

import javax.xml.namespace.QName;

import org.apache.log4j.Category;

public class ArrayTypeMapper extends AbstractTypeMapper {

    /**
     * Debug logging of the sequence type and the derived Java types.
     */
    private static final Category log;

    static {
        log = Category.getInstance(ArrayTypeMapper.class.getName());
    }

    protected String name;
    protected XSDComplexType complexType;
    protected MapperContext mapperContext;

    public ArrayTypeMapper(String name, String namespaceURI, XSDSchema xsdSchema) {
        super(namespaceURI, xsdSchema);
        this.name = name;
    }

    @Override
    public Type mapType(SchemaElement schemaElement, MapperContext mapperContext, boolean exception) {
        // Set before getRestriction, which reads complexType, and before the derive methods, which
        // read mapperContext.
        this.complexType = (XSDComplexType) schemaElement;
        this.mapperContext = mapperContext;

        XSDRestriction restriction = getRestriction();
        if (restriction == null) {
            return null;
        }

        SchemaElement[] schemaElements = restriction.getSchemaElements();
        // Only a restriction with exactly one child is mapped; none or several return null.
        if (schemaElements.length != 1) {
            return null;
        }

        switch (schemaElements[0].getSchemaElementType().getTypeValue()) {
            case SchemaElementType.SEQUENCE_VALUE:
                return deriveFromSequence((XSDSequence) schemaElements[0], exception);
            case SchemaElementType.ATTRIBUTE_VALUE:
                return deriveFromAttribute((XSDAttribute) schemaElements[0], exception);
            default:
                return null;
        }
    }

    /**
     * Applies only to an array attribute whose ref is the SOAP-encoding arrayType attribute. The
     * arrayType QName is passed to the TypesMapper unchanged, and its result is returned as is.
     */
    protected Type deriveFromAttribute(XSDAttribute attribute, boolean forException) {
        if (attribute.isArray() && Constants.SOAPENC_ARRAY_TYPE.equals(attribute.getRef())) {
            QName arrayType = attribute.getArrayType();
            TypesMapper typesMapper = mapperContext.getTypesMapper();
            return typesMapper.decodeType(arrayType, namespaceURI, forException);
        } else {
            return null;
        }
    }

    protected Type deriveFromSequence(XSDSequence sequence, boolean forException) {
        // Only the element child of the sequence is used; a sequence without one yields null.
        SchemaElement schemaElement = sequence.getSchemaElement(SchemaElementType.ELEMENT_VALUE);
        if (schemaElement != null) {
            QName type = ((XSDElement) schemaElement).getType();
            if (log.isDebugEnabled()) {
                log.debug("Sequence type: " + type);
            }

            // An element typed soapenc:Array itself maps to Object[] without a lookup.
            if (Constants.SOAPENC_ARRAY.equals(type)) {
                return StdTypes.javaLangObjectArray;
            }

            TypesMapper typesMapper = mapperContext.getTypesMapper();
            Type javaType = typesMapper.decodeType(type, namespaceURI, forException);

            if (log.isDebugEnabled()) {
                log.debug("JavaType: " + (javaType == null ? null : javaType.asFullyQualifiedName()));
            }

            // The array's XML name is the element type with "[]" appended in the same namespace,
            // so {ns}string becomes {ns}string[]. It is qualified with the schema's
            // elementFormDefault.
            QName arrayType = new QName(type.getNamespaceURI(), type.getLocalPart() + "[]");
            Type arrayTypeJavaType = TypeFactory.createArrayType(javaType, new JAXRPCQName(arrayType, xsdSchema.getElementFormDefault()));
            if (log.isDebugEnabled()) {
                log.debug("ArrayType: " + (javaType == null ? null : arrayTypeJavaType.asFullyQualifiedName()));
            }

            return arrayTypeJavaType;
        }

        return null;
    }

    /*
     * Retrieve the restriction element from the complexType and see if it is based on soapenc:Array.
     */
    protected XSDRestriction getRestriction() {

        // Extract complexContent
        SchemaElement[] children = complexType.getSchemaElements();
        // The expected shape is complexType > complexContent > restriction, each level having a
        // single child; any extra or different child returns null.
        if (children.length != 1) {
            return null;
        }

        if (children[0].getSchemaElementType().getTypeValue() != SchemaElementType.COMPLEXCONTENT_VALUE) {
            return null;
        }

        // Extract restriction
        XSDComplexContent cc = (XSDComplexContent) children[0];

        SchemaElement[] ccChildren = cc.getSchemaElements();
        if (ccChildren.length != 1) {
            return null;
        }

        if (ccChildren[0].getSchemaElementType().getTypeValue() != SchemaElementType.RESTRICTION_VALUE) {
            return null;
        }

        // Check type
        XSDRestriction restriction = (XSDRestriction) ccChildren[0];
        // A restriction on any other base is not treated as an array by this mapper.
        if (Constants.SOAPENC_ARRAY.equals(restriction.getBase())) {
            return restriction;
        } else {
            return null;
        }
    }
}
