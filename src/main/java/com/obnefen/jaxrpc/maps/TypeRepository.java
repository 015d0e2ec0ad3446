/*
 * Stores the mappings between XML qnames and Java types registered through addComplexType, and
 * answers lookups in both directions. Each lookup tries, in its own fixed order, the mapper from
 * XMLAndJavaClassMapper.getInstance(), a per-instance XMLAndTypeMapper, the local maps and a
 * MimeTypesMap. addComplexType always records the Type in qname2JavaType. Depending on its flag it
 * also records either a Class pair or a fully-qualified-name pair, and later lookups fall back
 * from the Class maps to the name maps. Holders are resolved separately, from holdersMap filled by
 * addHolder or from a HolderMapper.
 */
package com.obnefen.jaxrpc.maps;

import com.obnefen.jaxrpc.Constants;
import com.obnefen.jaxrpc.util.JAXRPCQName;
import com.obnefen.jaxrpc.wsdl.javatypes.Type;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import javax.xml.namespace.QName;

import org.apache.log4j.Category;

/**
 * Keeps the mappings between XML qnames, Java types and Java classes.
 */
public class TypeRepository {
    private static final Category log = Category.getInstance(TypeRepository.class.getName());

    /**
     * Created at field initialisation, before the constructor body runs.
     */
    protected XMLAndTypeMapper xmlAndTypeMapper = new XMLAndTypeMapper();

    protected XMLAndJavaClassMapper xmlAndJavaClassMapper;

    protected HolderMapper holderMapper;

    // keep around the complex types
    protected Map qname2JavaType;

    /**
     * Holds the Class per qname, filled only when addComplexType is called with lookupJavaTypes
     * true; javaType2XmlMap holds the inverse.
     */
    protected Map xml2JavaTypeMap;

    /**
     * Holds the fully qualified class name per qname, filled when lookupJavaTypes is false;
     * getJavaClassFromXmlType loads the class from this name only when no earlier source answers.
     */
    protected Map xml2JavaTypeAsStringMap;

    /**
     * If two qnames are added with the same Class, the one added later wins here.
     */
    protected Map javaType2XmlMap;

    /**
     * Is keyed by class name; as with the Class map, the qname added last for a name wins.
     */
    protected Map javaTypeAsString2XmlMap;

    /**
     * Holds holder types registered by addHolder, keyed by class name; getHolder consults it
     * before HolderMapper, except for binary qnames.
     */
    protected Map holdersMap;

    // have mime support for free!
    protected MimeTypesMap mimeTypes;

    public TypeRepository() {
        xmlAndJavaClassMapper = XMLAndJavaClassMapper.getInstance();
        holderMapper = new HolderMapper();
        qname2JavaType = new HashMap();
        xml2JavaTypeMap = new HashMap();
        xml2JavaTypeAsStringMap = new HashMap();
        javaType2XmlMap = new HashMap();
        javaTypeAsString2XmlMap = new HashMap();
        holdersMap = new HashMap();
        // init runs after every map exists, so an overriding init can use them.
        init();
    }

    /**
     * The base version only creates the MimeTypesMap, which getType(QName) uses last and
     * getType(String) and getType(Class) use first.
     */
    protected void init() {
        mimeTypes = new MimeTypesMap();
    }

    /**
     * Added a new complex type to the repository.
     * 
     * @param name
     *            the XML qname associated with this type
     * @param type
     *            The type associated with the qname.
     * @param lookupJavaTypes
     *            true if the Java class of the type should be mapped,
     *            false if only its fully qualified name should be mapped.
     */
    public void addComplexType(JAXRPCQName name, Type type, boolean lookupJavaTypes) {
        if (log.isDebugEnabled()) {
            log.debug("Added complex type: " + name + " -> " + type.asFullyQualifiedName());
        }
        // Re-adding a qname overwrites the earlier Type without error; only debug logging reports
        // it.
        if (log.isDebugEnabled() && qname2JavaType.containsKey(name)) {
            log
                    .debug("qname: " + name + " already mapped to: " + ((Type) qname2JavaType.get(name)).asFullyQualifiedName() + " overwriting with: " + type.asFullyQualifiedName());
        }
        qname2JavaType.put(name, type);
        // With the flag set, the Class is resolved now through getClassType and stored both ways;
        // otherwise only the name is stored, and class loading waits until
        // getJavaClassFromXmlType.
        if (lookupJavaTypes) {
            Class classType = type.getClassType();
            xml2JavaTypeMap.put(name, classType);
            javaType2XmlMap.put(classType, name);
        } else {
            String javaClassAsString = type.asFullyQualifiedName();
            xml2JavaTypeAsStringMap.put(name, javaClassAsString);
            javaTypeAsString2XmlMap.put(javaClassAsString, name);
        }
    }

    /**
     * Tries simple XML types by class name, then the class mapper, then the Class-keyed local map,
     * then the name-keyed local map; returns null when none match.
     */
    public QName getXmlTypeFromJavaClass(Class javaClass) {
        // first normal mapping
        QName qname = xmlAndJavaClassMapper.getSimpleXMLType(javaClass.getName());
        if (qname != null) {
            return qname;
        }
        // then the class mapper
        qname = xmlAndJavaClassMapper.getXMLType(javaClass);
        if (qname != null) {
            return qname;
        }
        // now local types
        if (javaType2XmlMap.containsKey(javaClass)) {
            return (QName) javaType2XmlMap.get(javaClass);
        }
        String javaClassAsString = javaClass.getName();
        return (QName) javaTypeAsString2XmlMap.get(javaClassAsString);
    }

    /**
     * Tries the class mapper, the local Class map, the XMLAndTypeMapper's Type, the local Type
     * map, then the registered class name. A qname added through addComplexType always has a
     * non-null Type in qname2JavaType, because both branches there dereference type. So for such
     * qnames the answer comes from getClassType and the name-loading step is not reached.
     */
    public Class getJavaClassFromXmlType(QName xmlType) {
        Class javaClass = xmlAndJavaClassMapper.getJavaType(xmlType);
        if (javaClass != null) {
            if (log.isDebugEnabled()) {
                log.debug("getJavaClassFromXmlType from xmlAndJavaClassMapper - xmlType: " + xmlType + " class: " + javaClass.getName());
            }
            return javaClass;
        }
        // now in the local types
        if (xml2JavaTypeMap.containsKey(xmlType) == true) {
            javaClass = (Class) xml2JavaTypeMap.get(xmlType);
            if (log.isDebugEnabled()) {
                log.debug("getJavaClassFromXmlType from local xml2JavaTypeMap - xmlType: " + xmlType + " class: " + (javaClass != null ? javaClass.getName() : null));
            }
            return javaClass;
        }
        // then the type mapper
        Type javaType = xmlAndTypeMapper.getType(xmlType);
        // A Type known to the mapper ends the search, even if its getClassType is null.
        if (javaType != null) {
            javaClass = javaType.getClassType();
            if (log.isDebugEnabled()) {
                if (javaClass != null) {
                    log.debug("getJavaClassFromXmlType from xmlAndTypeMapper - xmlType: " + xmlType + " class: " + javaClass.getName());
                } else {
                    log.debug("getJavaClassFromXmlType from xmlAndTypeMapper - xmlType: " + xmlType + " class: " + null);
                }
            }
            return javaClass;
        }
        // and in the local types
        if (qname2JavaType.containsKey(xmlType)) {
            javaType = (Type) qname2JavaType.get(xmlType);
            if (javaType != null) {
                javaClass = javaType.getClassType();
                if (log.isDebugEnabled()) {
                    log.debug("getJavaClassFromXmlType from local qname2JavaType map - xmlType: " + xmlType + " class: " + (javaClass != null ? javaClass.getName() : null));
                }
                return javaClass;
            }
        }

        if (xml2JavaTypeAsStringMap.containsKey(xmlType)) {
            String javaClassAsString = (String) xml2JavaTypeAsStringMap.get(xmlType);
            // The thread's context class loader is used, and passing true initialises the loaded
            // class.
            ClassLoader classLoader = Thread.currentThread().getContextClassLoader();
            try {
                Class loadedJavaClass = Class.forName(javaClassAsString, true, classLoader);
                if (log.isDebugEnabled()) {
                    log.debug("getJavaClassFromXmlType from local xml2JavaTypeAsStringMap - xmlType: " + xmlType + " class: " + loadedJavaClass.getName());
                }
                return loadedJavaClass;
            } catch (ClassNotFoundException e) {
                log.warn("Could not find class for qname [" + xmlType.toString() + "]");
            }
        }
        if (log.isDebugEnabled()) {
            log.debug("getJavaClassFromXmlType - could not find class - xmlType: " + xmlType);
        }
        return null;
    }

    /**
     * The nillable flag is not read. Qnames outside the 2001 schema and SOAP encoding namespaces
     * come only from the local complex types, so a 1999 schema qname goes to the local map here,
     * unlike in getType(QName).
     */
    public Type getType(QName qname, boolean nillable) {
        if (!"http://www.w3.org/2001/XMLSchema".equals(qname.getNamespaceURI()) && !"http://schemas.xmlsoap.org/soap/encoding/".equals(qname.getNamespaceURI())) {
            return (Type) qname2JavaType.get(qname);
        }
        return xmlAndTypeMapper.getType(qname);
    }

    /**
     * Qnames in both schema namespaces and SOAP encoding go to the XMLAndTypeMapper first. Any
     * miss falls back to the local complex types and then to the MIME types, so a local qname in a
     * built-in namespace can still be found.
     */
    public Type getType(QName qname) {
        Type result = null;
        if ("http://www.w3.org/2001/XMLSchema".equals(qname.getNamespaceURI()) || "http://www.w3.org/1999/XMLSchema".equals(qname.getNamespaceURI()) || "http://schemas.xmlsoap.org/soap/encoding/".equals(qname.getNamespaceURI())) {
            result = xmlAndTypeMapper.getType(qname);
        }
        if (result != null) {
            return result;
        }
        // try our data maps
        if (qname2JavaType.containsKey(qname)) {
            result = (Type) qname2JavaType.get(qname);
        }
        if (result != null) {
            return result;
        }
        // finally the mime types
        result = mimeTypes.getType(qname);
        return result;
    }

    public Type getType(Class clazz) {
        return mimeTypes.getType(clazz);
    }

    /**
     * Searches by class name in this order: MIME types, then the simple XML type for the name
     * resolved through getType(QName), then the XMLAndTypeMapper by name, then a scan of the
     * complex types.
     */
    public Type getType(String fullyQualifiedName) {
        Type type = null;

        // mime types first
        type = mimeTypes.getType(fullyQualifiedName);
        if (type != null)
            return type;

        QName qname = xmlAndJavaClassMapper.getSimpleXMLType(fullyQualifiedName);
        if (qname != null) {
            type = getType(qname);
        }
        if (type != null) {
            return type;
        }

        type = xmlAndTypeMapper.getType(fullyQualifiedName);
        if (type == null) {
            // The scan is linear in the number of complex types. Because HashMap order is
            // unspecified, it returns an arbitrary match when several Types share a fully
            // qualified name.
            for (Iterator iter = qname2JavaType.keySet().iterator(); iter.hasNext();) {
                QName key = (QName) iter.next();
                Type someType = (Type) qname2JavaType.get(key);
                if (fullyQualifiedName.equals(someType.asFullyQualifiedName())) {
                    type = someType;
                    break;
                }
            }
        }

        return type;
    }

    /**
     * Returns the live map, so changes made by callers alter the repository.
     */
    public Map getComplexTypeMap() {
        return qname2JavaType;
    }

    /**
     * The key set is backed by the map, so removing a name through it removes the type too.
     */
    public Set getComplexTypeNames() {
        return qname2JavaType.keySet();
    }

    /**
     * Binary qnames (base64Binary, hexBinary, SOAP-encoded base64) always go to HolderMapper and
     * bypass holders registered with addHolder. A null qname skips this check and uses holdersMap
     * first.
     */
    public Type getHolder(String className, QName qname) {
        if (qname != null && (qname.equals(Constants.XSD_BASE64BINARY) || qname.equals(Constants.XSD_HEXBINARY) || qname.equals(Constants.SOAPENC_BASE64))) {
            return holderMapper.getHolder(className);
        }
        // containsKey means a holder registered as null is returned rather than falling back to
        // HolderMapper.
        if (holdersMap.containsKey(className)) {
            return (Type) holdersMap.get(className);
        }
        Type returnType = holderMapper.getHolder(className);
        if (returnType != null) {
            return returnType;
        } else
            return null;
    }

    /**
     * Replaces any holder already registered for the class name.
     */
    public void addHolder(String className, Type holder) {
        holdersMap.put(className, holder);
    }

}
