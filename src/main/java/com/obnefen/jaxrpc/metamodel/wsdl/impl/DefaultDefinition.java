/*
 * Models a WSDL definition and the definitions nested under it. Messages, port types, bindings and
 * services sit in maps keyed by QName; when a definition built with a parent adds one, it also
 * records a QName-to-itself entry in the parent's matching child map. Find methods check the local
 * map first and then delegate to the registered child, get methods merge local and child values
 * through getValuesInternal, and prefix lookups walk up the parent chain. Definitions added by
 * namespace URI are walked for schemas only by findXSDSchema.
 */
package com.obnefen.jaxrpc.metamodel.wsdl.impl;

import com.obnefen.jaxrpc.encoding.typemapping.SOAPTypeMappingRegistry;
import com.obnefen.jaxrpc.maps.TypeRepository;
import com.obnefen.jaxrpc.metamodel.AbstractNamespace;
import com.obnefen.jaxrpc.metamodel.wsdl.WSDLBinding;
import com.obnefen.jaxrpc.metamodel.wsdl.WSDLDefinition;
import com.obnefen.jaxrpc.metamodel.wsdl.WSDLMessage;
import com.obnefen.jaxrpc.metamodel.wsdl.WSDLPort;
import com.obnefen.jaxrpc.metamodel.wsdl.WSDLPortType;
import com.obnefen.jaxrpc.metamodel.wsdl.WSDLService;
import com.obnefen.jaxrpc.metamodel.wsdl.WSDLTypes;
import com.obnefen.jaxrpc.metamodel.wsdl.WSDLXMLNamespace;
import com.obnefen.jaxrpc.metamodel.xsd.XSDSchema;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.namespace.QName;
import javax.xml.rpc.JAXRPCException;
import javax.xml.rpc.encoding.TypeMappingRegistry;

public class DefaultDefinition extends AbstractNamespace implements WSDLDefinition {
    /**
     * A null parent marks a root definition; each definition gets its own TypeRepository, which
     * the lazily built type mapping registry later wraps.
     */
    public DefaultDefinition(DefaultDefinition parentDefinition) {
        super();
        this.typeRepository = new TypeRepository();
        this.parentDefinition = parentDefinition;
    }

    protected QName qname;
    protected String targetNamespace;
    protected WSDLPortType portType;
    /**
     * Kept in insertion order; the prefix and URI lookups return the first match, so an earlier
     * declaration of a prefix shadows a later one.
     */
    protected List namespaces = new ArrayList();
    protected List types = new ArrayList();
    /**
     * Keyed by namespace URI; a second definition for the same URI replaces the first.
     */
    protected Map definitions = new HashMap();
    /**
     * This map and the next three hold this definition's own elements, keyed by each element's
     * QName when it was added; an element with an equal QName replaces the earlier one.
     */
    protected Map messages = new HashMap();
    protected Map portTypes = new HashMap();
    protected Map bindings = new HashMap();
    protected Map services = new HashMap();
    protected TypeRepository typeRepository;
    protected TypeMappingRegistry typeMappingRegistry;
    protected DefaultDefinition parentDefinition;
    /**
     * These four maps send a QName declared in a direct child to that child, and are filled only
     * by the register methods called from the child's add methods. Registration updates only the
     * immediate parent, and the latest child to register a QName wins.
     */
    protected Map childMessagesMap = new HashMap();
    protected Map childPortTypesMap = new HashMap();
    protected Map childBindingsMap = new HashMap();
    protected Map childServicesMap = new HashMap();


    public void setQName(QName qname) {
        this.qname = qname;
    }

    public QName getQName() {
        return qname;
    }

    public void setTargetNamespace(String targetNamespace) {
        this.targetNamespace = targetNamespace;
    }

    public String getTargetNamespace() {
        return targetNamespace;
    }

    public void addXMLNamespace(WSDLXMLNamespace xmlNamespace) {
        if (null != xmlNamespace) {
            namespaces.add(xmlNamespace);
            addModelElement(xmlNamespace);
        }
    }

    public WSDLXMLNamespace[] getXMLNamespaces() {
        WSDLXMLNamespace[] result = new WSDLXMLNamespace[namespaces.size()];
        namespaces.toArray(result);
        return result;
    }

    /**
     * Null is ignored. The parent is told the QName as it is now, so the message's QName must be
     * set before it is added.
     */
    public void addMessage(WSDLMessage message) {
        if (null != message) {
            messages.put(message.getQName(), message);
            addModelElement(message);
            if (null != parentDefinition)
                parentDefinition.registerChildMessage(message.getQName(), // pass it up
                    this);
        }
    }

    /**
     * Resolves the WSDLMessage interface once into a static cache, then lets getValuesInternal
     * merge own messages with those of registered children; a missing class surfaces as
     * NoClassDefFoundError.
     */
    public WSDLMessage[] getMessages() {
        Class messageClass = messageClassCache;
        if (messageClass == null)
            try {
                messageClass = messageClassCache = Class.forName("com.obnefen.jaxrpc.metamodel.wsdl.WSDLMessage");
            } catch (ClassNotFoundException e) {
                throw new NoClassDefFoundError(e.getMessage());
            }
        Collection messagesColl = getValuesInternal(messageClass);
        WSDLMessage[] result = new WSDLMessage[messagesColl.size()];
        messagesColl.toArray(result);
        return result;
    }

    /**
     * An own message wins over a child entry with the same QName. On a child hit the lookup
     * repeats on that child, which checks its own map and then its own children; null means
     * neither map had the key.
     */
    public WSDLMessage findMessage(QName qname) {
        if (messages.containsKey(qname))
            return (WSDLMessage) messages.get(qname);
        else if (childMessagesMap.containsKey(qname)) {
            WSDLDefinition def = (WSDLDefinition) childMessagesMap.get(qname);
            return def.findMessage(qname); // delegate down to the child definition
        }
        return null;
    }

    /**
     * Same rules as addMessage: null ignored, an equal QName replaces the stored port type, and
     * the parent records this definition under that QName.
     */
    public void addPortType(WSDLPortType portType) {
        if (null != portType) {
            portTypes.put(portType.getQName(), portType);
            addModelElement(portType);
            if (null != parentDefinition) {
                parentDefinition.registerChildPortType(portType.getQName(), // pass it up
                    this);
            }
        }
    }

    /**
     * Removes only the local entry; childPortTypesMap and any registration in the parent stay
     * unchanged. Returns false for null or an unknown QName, and true after a successful removal.
     */
    public boolean removePortType(QName portTypeQName) {
        if (null != portTypeQName && portTypes.containsKey(portTypeQName)) {
            portTypes.remove(portTypeQName);
            return (!portTypes.containsKey(portTypeQName));
        }
        return false;
    }

    public WSDLPortType[] getPortTypes() {
        Class portTypeClass = portTypeClassCache;
        if (portTypeClass == null) {
            try {
                portTypeClass = portTypeClassCache = Class.forName("com.obnefen.jaxrpc.metamodel.wsdl.WSDLPortType");
            } catch (ClassNotFoundException e) {
                throw new NoClassDefFoundError(e.getMessage());
            }
        }
        Collection portTypesColl = getValuesInternal(portTypeClass);
        WSDLPortType[] result = new WSDLPortType[portTypesColl.size()];
        portTypesColl.toArray(result);
        return result;
    }

    public WSDLPortType findPortType(QName qname) {
        if (portTypes.containsKey(qname)) {
            return (WSDLPortType) portTypes.get(qname);
        } else if (childPortTypesMap.containsKey(qname)) {
            WSDLDefinition def = (WSDLDefinition) childPortTypesMap.get(qname);
            return def.findPortType(qname); // delegate down to the child definition
        }
        return null;
    }

    /**
     * With no child registrations the live key set of portTypes is returned, so callers see later
     * additions and removing through it alters the map; otherwise a fresh HashSet joins own and
     * child QNames.
     */
    public Set getPortTypeQNames() {
        if (childPortTypesMap.size() == 0)
            return portTypes.keySet();
        else {
            Set newSet = new HashSet(portTypes.keySet());
            newSet.addAll(childPortTypesMap.keySet());
            return newSet;
        }
    }

    public void addBinding(WSDLBinding binding) {
        if (null != binding) {
            bindings.put(binding.getQName(), binding);
            addModelElement(binding);
            if (null != parentDefinition)
                parentDefinition.registerChildBinding(binding.getQName(), // pass it up
                    this);
        }
    }

    public WSDLBinding[] getBindings() {
        Class bindingClass = bindingClassCache;
        if (bindingClass == null) {
            try {
                bindingClass = bindingClassCache = Class.forName("com.obnefen.jaxrpc.metamodel.wsdl.WSDLBinding");
            } catch (ClassNotFoundException e) {
                throw new NoClassDefFoundError(e.getMessage());
            }
        }

        Collection bindingsColl = getValuesInternal(bindingClass);
        WSDLBinding[] result = new WSDLBinding[bindingsColl.size()];
        bindingsColl.toArray(result);

        return result;
    }

    /**
     * Same order as findMessage: own bindings first, then the child that registered the QName.
     */
    public WSDLBinding findBinding(QName qname) {
        if (bindings.containsKey(qname))
            return (WSDLBinding) bindings.get(qname);
        else if (childBindingsMap.containsKey(qname)) {
            WSDLDefinition def = (WSDLDefinition) childBindingsMap.get(qname);
            return def.findBinding(qname); // delegate down to the child definition
        }
        return null;
    }

    public void addService(WSDLService service) {
        if (service != null) {
            services.put(service.getQName(), service);
            addModelElement(service);
            if (null != parentDefinition)
                parentDefinition.registerChildService(service.getQName(), // pass it up
                    this);
        }
    }

    public WSDLService[] getServices() {
        Class serviceClass = serviceClassCache;
        if (serviceClass == null) {
            try {
                serviceClass = serviceClassCache = Class.forName("com.obnefen.jaxrpc.metamodel.wsdl.WSDLService");
            } catch (ClassNotFoundException e) {
                throw new NoClassDefFoundError(e.getMessage());
            }
        }
        Collection servicesColl = getValuesInternal(serviceClass);
        WSDLService[] result = new WSDLService[servicesColl.size()];
        servicesColl.toArray(result);
        return result;
    }

    /**
     * Same shape as getPortTypeQNames: the live key set without child registrations, a merged copy
     * otherwise.
     */
    public Set getServiceQNames() {
        if (childServicesMap.size() == 0)
            return services.keySet();
        else {
            Set newSet = new HashSet(services.keySet());
            newSet.addAll(childServicesMap.keySet());
            return newSet;
        }
    }

    public WSDLService findService(QName qname) {
        if (services.containsKey(qname))
            return (WSDLService) services.get(qname);
        else if (childServicesMap.containsKey(qname)) {
            WSDLDefinition def = (WSDLDefinition) childServicesMap.get(qname);
            return def.findService(qname); // delegate down to the child definition
        }
        return null;
    }

    public WSDLTypes[] getTypes() {
        WSDLTypes[] result = new WSDLTypes[types.size()];
        types.toArray(result);
        return result;
    }

    /**
     * Types keep insertion order, and findXSDSchema scans them in that order.
     */
    public void addTypes(WSDLTypes wsdlTypes) {
        types.add(wsdlTypes);
        addModelElement(wsdlTypes);
    }

    /**
     * The prefix must not be null, since equals is called on it. The first local declaration wins;
     * otherwise the search moves to the parent and its ancestors, returning null only past the
     * root. Example: a child that lacks a prefix bound by its parent returns the parent's URI.
     */
    public String getNamespaceURIFromPrefix(String prefix) {
        Iterator iter = namespaces.iterator();
        while (iter.hasNext()) {
            WSDLXMLNamespace xmlNamespace = (WSDLXMLNamespace) iter.next();
            if (prefix.equals(xmlNamespace.getPrefix())) {
                return xmlNamespace.getValue();
            }
        }
        if (parentDefinition != null)
            return parentDefinition.getNamespaceURIFromPrefix(prefix);
        return null;
    }

    /**
     * Reverse of getNamespaceURIFromPrefix in the same order: first local match, then the parent
     * chain. If several prefixes map to one URI, the earliest declared is returned. The URI must
     * not be null.
     */
    public String getPrefixFromNamespaceURI(String namespaceURI) {
        Iterator iter = namespaces.iterator();
        while (iter.hasNext()) {
            WSDLXMLNamespace xmlNamespace = (WSDLXMLNamespace) iter.next();
            if (namespaceURI.equals(xmlNamespace.getValue()))
                return xmlNamespace.getPrefix();
        }
        if (parentDefinition != null)
            return parentDefinition.getPrefixFromNamespaceURI(namespaceURI);
        return null;
    }

    public TypeRepository getTypeRepository() {
        return typeRepository;
    }

    /**
     * Built on first call from this definition's TypeRepository and reused afterwards, so every
     * later call returns the same instance.
     */
    public TypeMappingRegistry getTypeMappingRegistry() {
        if (typeMappingRegistry == null)
            typeMappingRegistry = new SOAPTypeMappingRegistry(typeRepository);
        return typeMappingRegistry;
    }

    /**
     * Scans the merged service set, children included. Because that set comes from HashMap and
     * HashSet iteration, when several services have a port of this name, which one is returned is
     * not fixed.
     */
    public WSDLPort findWSDLPort(String portName) {
        WSDLService[] services = getServices();
        for (int i = 0; i < services.length; i++) {
            WSDLPort port = services[i].findPort(portName);
            if (port != null)
                return port;
        }
        return null;
    }

    /**
     * A pair with a null URI or a null definition is dropped without error.
     */
    public void addDefinition(String namespaceURI, WSDLDefinition definition) {

        if (namespaceURI != null && definition != null) {
            definitions.put(namespaceURI, definition);
            addModelElement(definition);
        }
    }

    /**
     * Order follows HashMap iteration, not insertion order.
     */
    public WSDLDefinition[] getDefinitions() {
        if (null != definitions) {
            Collection definitionsValues = definitions.values();
            WSDLDefinition[] result = new WSDLDefinition[definitionsValues.size()];
            definitionsValues.toArray(result);
            return result;
        }

        return new WSDLDefinition[0];
    }

    public WSDLDefinition findDefinition(String namespaceURI) {
        if (definitions.containsKey(namespaceURI))
            return (WSDLDefinition) definitions.get(namespaceURI);
        return null;
    }

    // registration of elements defined in child definitions
    protected void registerChildMessage(QName childMessageQName, WSDLDefinition childDefinition) {
        childMessagesMap.put(childMessageQName, childDefinition);
    }

    protected void registerChildPortType(QName childPortTypeQName, WSDLDefinition childDefinition) {
        childPortTypesMap.put(childPortTypeQName, childDefinition);
    }

    protected void registerChildBinding(QName childBindingQName, WSDLDefinition childDefinition) {
        childBindingsMap.put(childBindingQName, childDefinition);
    }

    protected void registerChildService(QName childServiceQName, WSDLDefinition childDefinition) {
        childServicesMap.put(childServiceQName, childDefinition);
    }

    /**
     * Picks the own map and the child map for the requested interface by comparing it with the
     * cached Class objects, each loaded lazily in the order service, binding, port type, message;
     * any other class ends in JAXRPCException.
     */
    protected Collection getValuesInternal(Class valueClass) {
        Map map = null;
        Map childMap = null;
        Class serviceClass = serviceClassCache;
        if (serviceClass == null) {
            try {
                serviceClass = serviceClassCache =
                    Class.forName("com.obnefen.jaxrpc.metamodel.wsdl.WSDLService");
            } catch (ClassNotFoundException e) {
                throw new NoClassDefFoundError(e.getMessage());
            }
        }
        if (serviceClass.equals(valueClass)) {
            map = services;
            childMap = childServicesMap;
        } else {
            Class bindingClass = bindingClassCache;
            if (bindingClass == null) {
                try {
                    bindingClass = bindingClassCache =
                        Class.forName("com.obnefen.jaxrpc.metamodel.wsdl.WSDLBinding");
                } catch (ClassNotFoundException e) {
                    throw new NoClassDefFoundError(e.getMessage());
                }
            }
            if (bindingClass.equals(valueClass)) {
                map = bindings;
                childMap = childBindingsMap;
            } else {
                Class portTypeClass = portTypeClassCache;
                if (portTypeClass == null) {
                    try {
                        portTypeClass = portTypeClassCache =
                            Class.forName("com.obnefen.jaxrpc.metamodel.wsdl.WSDLPortType");
                    } catch (ClassNotFoundException e) {
                        throw new NoClassDefFoundError(e.getMessage());
                    }
                }
                if (portTypeClass.equals(valueClass)) {
                    map = portTypes;
                    childMap = childPortTypesMap;
                } else {
                    Class messageClass = messageClassCache;
                    if (messageClass == null) {
                        try {
                            messageClass = messageClassCache =
                                Class.forName("com.obnefen.jaxrpc.metamodel.wsdl.WSDLMessage");
                        } catch (ClassNotFoundException e) {
                            throw new NoClassDefFoundError(e.getMessage());
                        }
                    }
                    if (messageClass.equals(valueClass)) {
                        map = messages;
                        childMap = childMessagesMap;
                    } else {
                        throw new JAXRPCException("Unknown child type for WSDLDefinition: " +
                            valueClass.getName());
                    }
                }
            }
        }
        // With no child registrations the map's live values view is returned. Otherwise results go
        // into HashSets: child definitions are deduplicated, so each is visited once even if it
        // registered several QNames, and each recurses into its own children. Example: two own
        // bindings plus a child registering three yields a set of five, fewer if any values are
        // equal.
        if (childMap.size() == 0)
            return map != null ? map.values() : new ArrayList();
        else {
            Set returnSet = new HashSet(map.values());
            Set defSet = new HashSet(childMap.values());
            Iterator defIterator = defSet.iterator();
            while (defIterator.hasNext()) {
                // Child maps hold WSDLDefinition values, but the recursion needs this protected
                // method, so each registered child must be a DefaultDefinition or a
                // ClassCastException follows.
                DefaultDefinition def = (DefaultDefinition) defIterator.next();
                returnSet.addAll(def.getValuesInternal(valueClass)); // delegate down to the child definition
            }
            return returnSet;
        }
    }

    // lazily loaded class objects used to select the element map in getValuesInternal
    static Class messageClassCache;
    /**
     * Static, so the first resolution in any instance serves every instance.
     */
    static Class portTypeClassCache;
    static Class bindingClassCache;
    static Class serviceClassCache;

    /**
     * Returns null for a null URI. Schemas in this definition's own types are checked first, in
     * insertion order; then each definition added through addDefinition is searched recursively,
     * in HashMap order. The parent and the child maps are not consulted.
     */
    public XSDSchema findXSDSchema(String namespaceURI) {
        if (null == namespaceURI)
            return null;
        WSDLTypes[] myTypes = getTypes();
        for (int i = 0; i < myTypes.length; i++) {
            WSDLTypes types = myTypes[i];
            XSDSchema[] xsdSchemas = types.getXSDSchemas();
            for (int j = 0; j < xsdSchemas.length; j++) {
                XSDSchema schema = xsdSchemas[j];
                if (namespaceURI.equals(schema.getTargetNamespace()))
                    return schema;
            }
        }
        // check children - delegate down to the child definition
        Iterator iter = definitions.values().iterator();
        while (iter.hasNext()) {
            WSDLDefinition definition = (WSDLDefinition) iter.next();
            XSDSchema schema = definition.findXSDSchema(namespaceURI);
            if (null != schema)
                return schema;
        }
        return null;
    }
}
