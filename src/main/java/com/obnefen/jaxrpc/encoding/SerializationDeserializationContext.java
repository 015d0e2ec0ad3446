package com.obnefen.jaxrpc.encoding;

import com.obnefen.jaxrpc.encoding.deserialization.ArrayDeserializationContextHelper;
import com.obnefen.jaxrpc.maps.TypeRepository;

import javax.xml.namespace.QName;
import javax.xml.rpc.encoding.TypeMappingRegistry;

/**
 * Class used to keep track of the environment in which the serialization and deserialization
 * takes place.
 *
 */
public class SerializationDeserializationContext {
    /**
     * The constructor does not set this, so it stays null until setTypeMappingRegistry is called.
     */
    protected TypeMappingRegistry typeMappingRegistry;
    protected TypeRepository      typeRepository;
    /**
     * Constructor for this class.
     */
    public SerializationDeserializationContext(TypeRepository typeRepository) {
        super();
        this.typeRepository = typeRepository;
    }
    
    
    /**
     * Give the TypeMappingRegistry used.
     * @return TypeMappingRegistry
     */
    public TypeMappingRegistry getTypeMappingRegistry() {
        return typeMappingRegistry;
    }

    /**
     * Give the type repository used when deserializing.
     * @return the <code>TypeRepository</code> for this serialization / descerialization.
     */
    public TypeRepository getTypeRepository() {
        return typeRepository;
    }
    
    /**
     * Sets the TypeMappingRegistry used.
     * @param typeMappingRegistry set the TypeMappingRegistry to use.
     */
    public void setTypeMappingRegistry(TypeMappingRegistry typeMappingRegistry) {
        this.typeMappingRegistry = typeMappingRegistry;
    }
  
    /**
     * Gets the corresonding xml-type for the type specified.
     * Uses the TypeRepository to find the type-mapping; array types
     * not found there are resolved through an ArrayDeserializationContextHelper.
     * @param className the java type to find mapping for
     * @return QName the corresponding xml type.
     */
    public QName getXmlTypeFromJavaClass(Class className)
    {
        // The repository is asked first, and only a miss falls through. className must not be
        // null, because a miss calls isArray on it.
        QName result = typeRepository.getXmlTypeFromJavaClass(className);

        if (result == null) {
            // An array class the repository does not know is resolved by a helper given its JVM
            // name, e.g. "[Ljava.lang.String;" for String[].
            if (className.isArray()) {
                ArrayDeserializationContextHelper helper =
                    new ArrayDeserializationContextHelper(this, className.getName());
                result = helper.getArrayQName();
            } else {
                result = getTypeRepository().getXmlTypeFromJavaClass(className);
            }
        }

        // This may still be null for a non-array class that the repository does not map.
        return result;
    }

    /**
     * Not implemented; always returns null.
     * @param type the name of the type
     */
    public QName getQNameFromType(String type)
    {
        return null;
    }

}
