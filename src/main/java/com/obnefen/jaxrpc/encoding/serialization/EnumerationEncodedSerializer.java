/*
 * Adds the xsi:type attribute that SOAP/Encoded enumeration values carry. The base enumeration
 * serializer calls writeType right after it opens the element and before it writes the value text.
 */
package com.obnefen.jaxrpc.encoding.serialization;

import com.obnefen.jaxrpc.encoding.SerializationDeserializationContext;
import com.obnefen.jaxrpc.maps.TypeRepository;
import com.obnefen.jaxrpc.util.QNameUtil;
import com.obnefen.jaxrpc.util.xml.XMLWriter;

import javax.xml.namespace.QName;

/**
 * Serializer for the enumeration types in SOAP/Encoded.
 */
public class EnumerationEncodedSerializer extends EnumerationSerializer {
	
	/**
	 * Constructor.
	 * 
	 * @param classType
	 * @param xmlType
	 */
	public EnumerationEncodedSerializer(Class classType, QName xmlType) {
		super(classType, xmlType);
	}

	/**
	 * {@inheritDoc}
	 */
	protected boolean isLiteral() {
		return false;
	}

	/**
	 * {@inheritDoc}
	 */
	protected void writeType(
		XMLWriter xmlWriter,
		Class objectClass,
		SOAPSerializationContext serializationContext){
			
		TypeRepository typeRepository =
		((SerializationDeserializationContext) serializationContext)
			.getTypeRepository();
			
		// The type comes from the value's runtime class through the type repository, not from the
		// xmlType given to the constructor. The lookup must find that class, because its namespace
		// is read next.
		QName xmlType = typeRepository.getXmlTypeFromJavaClass(objectClass);
			
		String prefix = xmlWriter.addNamespaceDeclaration(xmlType.getNamespaceURI());
		// The prefix declared for that namespace qualifies the local name in the attribute value.
		String value = QNameUtil.asValue(prefix, xmlType);
		xmlWriter.writeAttribute("type", "http://www.w3.org/2001/XMLSchema-instance", value);
	}
		
}
