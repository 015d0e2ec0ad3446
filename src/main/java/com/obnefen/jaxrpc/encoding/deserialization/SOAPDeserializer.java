package com.obnefen.jaxrpc.encoding.deserialization;

import javax.xml.namespace.QName;
import javax.xml.rpc.encoding.Deserializer;

/**
 * Base for SAX deserializers bound to one Java class and XML type pair. Subclasses start
 * deserialization into a parent object and say whether the type is primitive.
 */
public abstract class SOAPDeserializer
	implements Deserializer {

	protected Class javaType;
	protected QName xmlType;
	
	public SOAPDeserializer(Class javaType, QName xmlType) {
		this.javaType = javaType;
		this.xmlType = xmlType;
	}

	/**
	 * Starts the deserialization of a value using the specified
	 * DeserializationContext.
	 *
	 * @param context	The <code>DeserializationContext</code> in which the other
	 * 					related information is kept
	 * @param parent	The object the deserialized value belongs to
	 */

	 public abstract void beginDeserialization(
		SOAPDeserializationContext context, Object parent);
	
	/**
	 * Method to allow an Deserializer to be used with any mechanism.
	 * Will always return "SAX".
	 *
	 * @return String containing the string "SAX".
	 */
	public String getMechanismType() {
		return "SAX";
	}

	/**
	 * Gets the (java type) that this Deserializer supports.
	 *
	 * @return Returns the java Type associated with the Deserializer.
	 */
	public Class getSupportedJavaType() {
		return javaType;
	}

	/**
	 * Gets the (XML type) that this Deserializer supports.
	 *
	 * @return Returns the XML Type associated with the Deserializer.
	 */
	public QName getSupportedXmlType() {
		return xmlType;
	}

	public abstract boolean isPrimitiveType();
}
