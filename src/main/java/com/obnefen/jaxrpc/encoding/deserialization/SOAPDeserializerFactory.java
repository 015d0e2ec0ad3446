package com.obnefen.jaxrpc.encoding.deserialization;

import com.obnefen.jaxrpc.encoding.JAXRPCEncodingException;
import com.obnefen.jaxrpc.encoding.SerializerFactoryConstants;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.xml.rpc.encoding.Deserializer;
import javax.xml.rpc.encoding.DeserializerFactory;

/**
 * Holds at most two deserializers for one type: slot 0 for encoded and slot 1 for literal. "SAX"
 * is the only mechanism.
 */
public class SOAPDeserializerFactory
	implements DeserializerFactory, SerializerFactoryConstants {

	protected List mechanisms = new ArrayList();
	protected SOAPDeserializer[] soapDeserializers;

	public SOAPDeserializerFactory() {
		mechanisms.add("SAX");
		// Both slots start as null, so a flavour that was never added comes back as null.
		soapDeserializers = new SOAPDeserializer[MAXSERIALIZERTYPES];
	}
	
	/**
	 * Returns the deserializer registered for the literal (1) or
	 * encoded (0) type.
	 *
	 * @param  isLiteral  true for the literal deserializer, false for the
	 *          encoded one.
	 * @return SOAPDeserializer
	 */
	public SOAPDeserializer getDeserializer(boolean isLiteral) {
		int type = isLiteral ? LITERALNUM : ENCODEDNUM;
		
		if ((type >=0) && (type < MAXSERIALIZERTYPES))
			return soapDeserializers[type];
		else
			throw new JAXRPCEncodingException(
				"The specified serializer type [" + type + "] is unsupported");
	}

	/**
	 * Returns the encoded Deserializer; the mechanism must be SAX.
	 *
	 * @throws JAXRPCEncodingException If the mechanism type is not SAX.
	 */
	public Deserializer getDeserializerAs(String mechanismType) {
		// This always returns the encoded slot, which is null if only a literal deserializer was
		// added.
		if ("SAX".equals(mechanismType))
			return soapDeserializers[ENCODEDNUM];
		else
			throw new JAXRPCEncodingException(
				"Unsupported mechamism type: " + mechanismType);
	}
	
	/**
	 * Gets an Iterator over the Strings designating the supported
	 * serialization mechanism types (only "SAX").
	 * @return java.util.Iterator
	 */
	public Iterator getSupportedMechanismTypes() {
		return mechanisms.iterator();
	}

	/**
	 * Helper method to add a deserializer to the factory for the
	 * specified type.
	 *
	 * @param  soapDeserializer  the deserializer to add
	 * @param  type  1 for literal, 0 for encoded
	 */
	private void addDeserializer(SOAPDeserializer soapDeserializer, byte type) {
		// Null and non-SAX deserializers are rejected with JAXRPCEncodingException. Adding a
		// second deserializer of the same flavour replaces the first.
		if (soapDeserializer != null) {
			if ("SAX".equals(soapDeserializer.getMechanismType())) {
				//--- If we get here, we are safe to add the deserializer.
				if ((type >=0) && (type < MAXSERIALIZERTYPES))
					soapDeserializers[type] = soapDeserializer;
				else
					throw new JAXRPCEncodingException(
						"The specified serializer type [" + type + "] is unsupported");
			}
			else
				throw new JAXRPCEncodingException(
					"The specified serializer supports the " +
						soapDeserializer.getMechanismType() +
						" mechanism, while this factory only accepts: " +
						"SAX");
		} else
			throw new JAXRPCEncodingException("Cannot add null serializer to SerializerFactory");
	}

	public void addDeserializer(SOAPDeserializer deserializer, 
								boolean isLiteral) {
			byte type = isLiteral ? LITERALNUM : ENCODEDNUM;
			addDeserializer(deserializer, type);
	}
	
}
