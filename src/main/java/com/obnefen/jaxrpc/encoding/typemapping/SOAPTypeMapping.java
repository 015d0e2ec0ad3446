/*
 * Wraps a SOAP type mapping chosen from the encoding style URI at construction and forwards every
 * TypeMapping call to it unchanged. Only the SOAP 1.1 encoding URI is accepted, compared without
 * regard to case; any other value, null included, makes the constructor throw. The wrapper also
 * keeps its own type repository, which the extra getDeserializer(QName) uses to turn an XML type
 * into a Java class before asking the delegate. setTypeRepository updates both the wrapper and the
 * delegate so these lookups use the same repository.
 */
package com.obnefen.jaxrpc.encoding.typemapping;

import com.obnefen.jaxrpc.encoding.deserialization.SOAPDeserializerFactory;
import com.obnefen.jaxrpc.encoding.serialization.SOAPSerializerFactory;
import com.obnefen.jaxrpc.maps.TypeRepository;
import com.obnefen.jaxrpc.soap.SOAP11EncodingConstants;

import javax.xml.namespace.QName;
import javax.xml.rpc.JAXRPCException;
import javax.xml.rpc.encoding.DeserializerFactory;
import javax.xml.rpc.encoding.SerializerFactory;
import javax.xml.rpc.encoding.TypeMapping;

import org.apache.log4j.Category;

/**
 * Implementation of {@link javax.xml.rpc.encoding.TypeMapping}, which delegates
 * to the current implementation of {@link BaseSOAPTypeMapping}.
 * 
 * 
 */
public class SOAPTypeMapping implements TypeMapping {

    private static final Category log = Category.getInstance(SOAPTypeMapping.class);
    /**
     * The constructor either assigns this or throws, so the forwarding methods never see it null.
     */
    protected BaseSOAPTypeMapping delegate;
    protected TypeRepository typeRepository;

    /**
     * Constructor.
     * 
     * @param encodingStyleURI
     *            the encoding style URI
     * @param typeRepository
     *            the type repository
     */
    public SOAPTypeMapping(String encodingStyleURI, TypeRepository typeRepository) {
        this.typeRepository = typeRepository;

        // With the constant as receiver, a null URI yields false and reaches the JAXRPCException
        // instead of a NullPointerException.
        if (SOAP11EncodingConstants.encodingStyleURI.equalsIgnoreCase(encodingStyleURI)) {
            delegate = new SOAP11TypeMapping(typeRepository);
        }
        else {
            throw new JAXRPCException("No type mapping for encodingStyleURI: " + encodingStyleURI);
        }
    }

    /**
     * Sets the type repository on this mapping and its delegate.
     */
    public void setTypeRepository(TypeRepository typeRepository) {
        this.typeRepository = typeRepository;
        // Forwarding keeps the delegate on the same repository that getDeserializer(QName) reads.
        delegate.setTypeRepository(typeRepository);
    }

    /** {@inheritDoc} */
    public String[] getSupportedEncodings() {
        return delegate.getSupportedEncodings();
    }

    /** {@inheritDoc} */
    public void setSupportedEncodings(String[] encodingStyleURIs) {
        delegate.setSupportedEncodings(encodingStyleURIs);
    }

    /** {@inheritDoc} */
    public boolean isRegistered(Class javaType, QName xmlType) {
        return delegate.isRegistered(javaType, xmlType);
    }

    /** {@inheritDoc} */
    public void register(Class javaType, QName xmlType, SerializerFactory serFactory,
            DeserializerFactory deserFactory) {
        delegate.register(javaType, xmlType, serFactory, deserFactory);
    }

    /** {@inheritDoc} */
    public SerializerFactory getSerializer(Class javaType, QName xmlType) {
        return delegate.getSerializer(javaType, xmlType);
    }

    /** {@inheritDoc} */
    public DeserializerFactory getDeserializer(Class javaType, QName xmlType) {
        return delegate.getDeserializer(javaType, xmlType);
    }

    /**
     * Extension to SOAP Type Mapping interface.
     */
    public DeserializerFactory getDeserializer(QName xmlType) {
        // The Java class comes only from the repository, so a QName the repository cannot resolve
        // returns null whatever factories were registered. A null repository here throws
        // NullPointerException.
        Class javaType = typeRepository.getJavaClassFromXmlType(xmlType);

        if (javaType == null) {
            // The guard avoids building the message string when debug logging is off.
            if (log.isDebugEnabled()) {
                log.debug("Cannot find java type from QName: " + xmlType);
            }
            return null;
        }

        // The resolved class then goes through the same delegate lookup as getDeserializer(Class,
        // QName).
        return delegate.getDeserializer(javaType, xmlType);
    }

    /**
     * Extension to SOAP Type Mapping interface.
     */
    public SOAPSerializerFactory getSOAPSerializerFactory(Class javaType, QName xmlType) {
        // Returns the SOAP-specific factory type, so callers need no cast as they would with
        // getSerializer.
        return delegate.getSOAPSerializerFactory(javaType, xmlType);
    }

    /**
     * Extension to SOAP Type Mapping interface.
     */
    public SOAPDeserializerFactory getSOAPDeserializerFactory(Class javaType, QName xmlType) {
        return delegate.getSOAPDeserializerFactory(javaType, xmlType);
    }

    /** {@inheritDoc} */
    public void removeSerializer(Class javaType, QName xmlType) {
        delegate.removeSerializer(javaType, xmlType);
    }

    /** {@inheritDoc} */
    public void removeDeserializer(Class javaType, QName xmlType) {
        delegate.removeDeserializer(javaType, xmlType);
    }
}
