package com.obnefen.jaxrpc.encoding.typemapping;

import com.obnefen.jaxrpc.encoding.JAXRPCEncodingException;
import com.obnefen.jaxrpc.maps.TypeRepository;
import com.obnefen.jaxrpc.soap.SOAPEncodingConstants;
import com.obnefen.jaxrpc.soap.SOAPVersion;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.xml.rpc.encoding.TypeMapping;
import javax.xml.rpc.encoding.TypeMappingRegistry;

/**
 * Type mapping registry which registers and handles type mappings. In order for
 * the type mapping registry to work properly the {@link TypeMapping}
 * implementations added to this registry must be instances of
 * {@link SOAPTypeMapping}.
 * 
 * 
 */
public class SOAPTypeMappingRegistry implements TypeMappingRegistry {

    protected Map typeMappings = new HashMap();
    protected TypeMapping defaultTypeMapping;
    protected static TypeMappingRegistry instance;
    /** The type repository. */
    protected TypeRepository typeRepository;

    /**
     * Constructor.
     * 
     */
    public SOAPTypeMappingRegistry(TypeRepository typeRepository) {
        // Set before createTypeMapping(), which passes this repository to the new mapping.
        this.typeRepository = typeRepository;
        TypeMapping tm = createTypeMapping();
        // The SOAP 1.1 mapping is registered under its first supported encoding. This requires the
        // mapping to report at least one encoding, or the index throws.
        register(tm.getSupportedEncodings()[0], tm);
    }

    /** {@inheritDoc} */
    public TypeMapping register(String encodingStyleURI, TypeMapping typeMapping) {
        if (encodingStyleURI == null) {
            throw new IllegalArgumentException("Cannot register a type mapping with encodingStyle: null");
        }

        if (typeMapping == null) {
            throw new IllegalArgumentException("Cannot register null as a type mapping");
        }

        // Checked before storing, so a mapping is never kept under an encoding it does not list.
        if (!mappingSupportsEncoding(typeMapping, encodingStyleURI)) {
            throw new JAXRPCEncodingException("The type mapping: " + typeMapping.getClass().getName()
                    + " does not support the encodingStyleURI: " + encodingStyleURI);
        }
        ((SOAPTypeMapping) typeMapping).setTypeRepository(typeRepository);
        // Replaces any mapping already stored under this URI. The returned value is the mapping
        // it replaced, or null if there was none.
        return (TypeMapping) typeMappings.put(encodingStyleURI, typeMapping);
    }

    /** {@inheritDoc} */
    public void registerDefault(TypeMapping typeMapping) {
        if (typeMapping == null) {
            throw new IllegalArgumentException("Cannot register null as default type mapping");
        }
        ((SOAPTypeMapping) typeMapping).setTypeRepository(typeRepository);
        defaultTypeMapping = typeMapping;
    }

    /** {@inheritDoc} */
    public TypeMapping getDefaultTypeMapping() {
        return defaultTypeMapping;
    }

    /** {@inheritDoc} */
    public String[] getRegisteredEncodingStyleURIs() {
        // The order follows the HashMap and is not fixed.
        return (String[]) typeMappings.keySet().toArray(new String[0]);
    }

    /** {@inheritDoc} */
    public TypeMapping getTypeMapping(String encodingStyleURI) {
        return (TypeMapping) typeMappings.get(encodingStyleURI);
    }

    /** {@inheritDoc} */
    public TypeMapping createTypeMapping() {
        TypeMapping typeMapping = createTypeMapping(SOAPVersion.SOAP_11);
        ((SOAPTypeMapping) typeMapping).setTypeRepository(typeRepository);
        return typeMapping;
    }

    /**
     * Creates a type mapping for the encoding style of the given SOAP version.
     */
    protected TypeMapping createTypeMapping(SOAPVersion soapVersion) {
        return new SOAPTypeMapping(new SOAPEncodingConstants(soapVersion).getEncodingStyleURI(), typeRepository);
    }

    /**
     * Does nothing.
     */
    public void clear() {
    }

    /** {@inheritDoc} */
    public TypeMapping unregisterTypeMapping(String encodingStyleURI) {
        TypeMapping tm = null;
        if (typeMappings.containsKey(encodingStyleURI)) {
            tm = (TypeMapping) typeMappings.get(encodingStyleURI);
            typeMappings.remove(encodingStyleURI);
        }

        // Null when the URI was not registered.
        return tm;
    }

    /** {@inheritDoc} */
    public boolean removeTypeMapping(TypeMapping typeMapping) {
        // Keys are collected first and removed in a second pass; removing during the first loop
        // would throw ConcurrentModificationException.
        List keyList = new ArrayList();
        Iterator iter = typeMappings.keySet().iterator();
        while (iter.hasNext()) {
            String key = (String) iter.next();
            TypeMapping tm = (TypeMapping) typeMappings.get(key);
            // Matching uses equals(), so every key mapped to this mapping is removed.
            if (tm.equals(typeMapping)) {
                keyList.add(key);
            }
        }

        iter = keyList.iterator();
        while (iter.hasNext()) {
            String key = (String) iter.next();
            unregisterTypeMapping(key);
        }

        return !keyList.isEmpty();
    }

    /**
     * Test if a type mapping supports a certain encoding.
     * 
     * @param mapping
     *            the type mapping to test
     * 
     * @param namespaceURI
     *            the namespace to test for.
     * 
     * @return true if type mapping supports the namespace as encoding; false
     *         otherwise.
     */
    protected boolean mappingSupportsEncoding(TypeMapping mapping, String namespaceURI) {
        String[] encodings = mapping.getSupportedEncodings();

        for (int i = 0; i < encodings.length; i++) {
            // Exact, case-sensitive comparison; a null URI never matches.
            if (encodings[i].equals(namespaceURI)) {
                return true;
            }
        }
        return false;
    }
}
