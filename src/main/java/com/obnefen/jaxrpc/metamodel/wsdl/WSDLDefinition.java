/*
 * Describes a WSDL definition as the container of its messages, port types, bindings, services,
 * types sections and declared namespaces. It offers lookups by QName and translation between
 * prefixes and namespace URIs. It also holds nested definitions by namespace URI, schema lookup by
 * namespace, the type repository and the type mapping registry.
 */
package com.obnefen.jaxrpc.metamodel.wsdl;

import com.obnefen.jaxrpc.maps.TypeRepository;
import com.obnefen.jaxrpc.metamodel.Namespace;
import com.obnefen.jaxrpc.metamodel.xsd.XSDSchema;

import java.util.Set;
import javax.xml.namespace.QName;
import javax.xml.rpc.encoding.TypeMappingRegistry;

/**
 * A WSDL definition, possibly nested in a parent definition.
 */
public interface WSDLDefinition extends Namespace {

    public void setQName(QName qname);

    public QName getQName();

    public void setTargetNamespace(String targetNamespace);

    public String getTargetNamespace();

    public void addXMLNamespace(WSDLXMLNamespace xmlNamespace);

    public WSDLXMLNamespace[] getXMLNamespaces();

    public void addMessage(WSDLMessage message);

    public WSDLMessage[] getMessages();

    /**
     * DefaultOutput.getOutputMessage uses this to resolve an output's message reference by its
     * QName.
     */
    public WSDLMessage findMessage(QName qname);

    public void addPortType(WSDLPortType portType);

    public boolean removePortType(QName portTypeQName);

    public WSDLPortType[] getPortTypes();

    public WSDLPortType findPortType(QName qname);

    public Set getPortTypeQNames();

    public void addBinding(WSDLBinding binding);

    public WSDLBinding[] getBindings();

    public WSDLBinding findBinding(QName qname);

    public void addService(WSDLService service);

    public WSDLService[] getServices();

    public Set getServiceQNames();

    public WSDLService findService(QName qname);

    public void addTypes(WSDLTypes wsdlTypes);

    public WSDLTypes[] getTypes();

    public String getNamespaceURIFromPrefix(String prefix);

    public String getPrefixFromNamespaceURI(String namespaceURI);

    public TypeRepository getTypeRepository();

    public TypeMappingRegistry getTypeMappingRegistry();

    /**
     * Ports are found by a plain String name, not by QName like the other lookups.
     */
    public WSDLPort findWSDLPort(String portName);

    public void addDefinition(String namespaceURI, WSDLDefinition definition);

    public XSDSchema findXSDSchema(String namespaceURI);
}
