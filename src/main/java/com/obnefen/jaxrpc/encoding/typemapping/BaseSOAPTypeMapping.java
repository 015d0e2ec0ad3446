/*
 * Stores serializer and deserializer factories in two separate hash maps, both keyed by a Java
 * class paired with an XML type name. Registering writes the pair into both maps, while removal
 * touches one map at a time, so the two maps can come to hold different keys. The generic
 * getSerializer and getDeserializer forward to the SOAP-typed getters, which cast whatever factory
 * was stored. Each call builds a fresh key object whose hash is computed once, in its constructor.
 */
package com.obnefen.jaxrpc.encoding.typemapping;

import com.obnefen.jaxrpc.encoding.deserialization.SOAPDeserializerFactory;
import com.obnefen.jaxrpc.encoding.serialization.SOAPSerializerFactory;
import com.obnefen.jaxrpc.maps.TypeRepository;

import java.util.HashMap;
import java.util.Map;

import javax.xml.namespace.QName;
import javax.xml.rpc.encoding.DeserializerFactory;
import javax.xml.rpc.encoding.SerializerFactory;
import javax.xml.rpc.encoding.TypeMapping;

public class BaseSOAPTypeMapping implements TypeMapping {

	/**
	 * Both maps use the same key type, but a key present in one need not be present in the other.
	 */
	protected Map serializerFactories = new HashMap();
	protected Map deserializerFactories = new HashMap();

	protected String[] encodingStyleURIs;
	protected TypeRepository typeRepository;

	public void setTypeRepository(TypeRepository typeRepository) {
		this.typeRepository = typeRepository;
	}

	public String[] getSupportedEncodings() {
		return encodingStyleURIs;
	}

	public void setSupportedEncodings(String[] encodingStyleURIs) {
		this.encodingStyleURIs = encodingStyleURIs;
	}

	public boolean isRegistered(Class javaType, QName xmlType) {
		ClassAndQName caq = new ClassAndQName(javaType, xmlType);

		// True only when both maps hold the key, so after removeSerializer alone this returns
		// false while the deserializer is still found. A pair registered with null factories still
		// counts, since containsKey sees the entry.
		if (serializerFactories.containsKey(caq) && deserializerFactories.containsKey(caq)) {
			return true;
		}
		return false;
	}

	public void register(Class javaType, QName xmlType, SerializerFactory serFactory,
			DeserializerFactory deserFactory) {
		ClassAndQName caq = new ClassAndQName(javaType, xmlType);
		// Registering the same pair again overwrites both stored factories.
		serializerFactories.put(caq, serFactory);
		deserializerFactories.put(caq, deserFactory);
	}

	public SerializerFactory getSerializer(Class javaType, QName xmlType) {
		return getSOAPSerializerFactory(javaType, xmlType);
	}

	public DeserializerFactory getDeserializer(Class javaType, QName xmlType) {
		return getSOAPDeserializerFactory(javaType, xmlType);
	}

	public SOAPSerializerFactory getSOAPSerializerFactory(Class javaType, QName xmlType) {
		ClassAndQName caq = new ClassAndQName(javaType, xmlType);
		// The stored factory must be a SOAPSerializerFactory or this cast throws
		// ClassCastException; an unknown pair gives null.
		return (SOAPSerializerFactory) serializerFactories.get(caq);
	}

	public SOAPDeserializerFactory getSOAPDeserializerFactory(Class javaType, QName xmlType) {
		ClassAndQName caq = new ClassAndQName(javaType, xmlType);
		return (SOAPDeserializerFactory) deserializerFactories.get(caq);
	}

	public void removeSerializer(Class javaType, QName xmlType) {
		ClassAndQName caq = new ClassAndQName(javaType, xmlType);
		serializerFactories.remove(caq);
	}

	public void removeDeserializer(Class javaType, QName xmlType) {
		ClassAndQName caq = new ClassAndQName(javaType, xmlType);
		deserializerFactories.remove(caq);
	}

	private class ClassAndQName {

		protected Class clazz;
		protected QName qname;
		/**
		 * Safe to cache because clazz and qname are only set in the constructor shown here.
		 */
		private int hashCode; // Cache calculated hash code

		public ClassAndQName(Class clazz, QName qname) {
			this.clazz = clazz;
			this.qname = qname;
			this.hashCode = calculateHashCode();
		}

		/**
		 * A null part keeps its seed, so with both class and QName null the hash is 31 + 21 = 52.
		 */
		protected int calculateHashCode() {
			int classPart = 31;
			int qnamePart = 21;

			if (clazz != null) {
				// Hashing by class name agrees with equals, since identical classes always have
				// identical names.
				classPart *= clazz.getName().hashCode();
			}

			if (qname != null) {
				qnamePart *= qname.hashCode();
			}
			return classPart + qnamePart;
		}

		public boolean equals(Object obj) {
			if (obj == null) {
				return false;
			}
			if (obj instanceof ClassAndQName) {
				ClassAndQName caq = (ClassAndQName) obj;

				if (classEquals(this.clazz, caq.getClazz()) && qnameEquals(this.qname, caq.getQname())) {
					return true;
				}
				return false;
			}
			return false;
		}

		protected boolean classEquals(Class class1, Class class2) {
			// Compares by identity, so two nulls match and two distinct classes never do, even
			// when their names are equal.
			if (class1 == class2) {
				return true;
			}
			return false;
		}

		protected boolean qnameEquals(QName qname1, QName qname2) {
			if (qname1 == null && qname2 == null) {
				return true;
			}

			if (qname1 == null || qname2 == null) {
				return false;
			}

			return qname1.equals(qname2);
		}

		public int hashCode() {
			return hashCode;
		}

		/**
		 * @return clazz
		 */
		public Class getClazz() {
			return clazz;
		}

		/**
		 * @return qname
		 */
		public QName getQname() {
			return qname;
		}
	}
}
