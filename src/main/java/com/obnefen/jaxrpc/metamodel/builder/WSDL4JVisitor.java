/*
 * Reads a WSDL document through a Locator with WSDL4J. It then walks the resulting Definition tree
 * and hands each part to abstract callbacks, which subclasses implement to build the
 * WSDLDefinition metamodel. parseWSDLFile configures the reader, parses once and starts doWork on
 * the root. doWork creates a metamodel node and links it to its parent or records it as
 * rootDefinition, then visits types, messages, port types, bindings and services in that order.
 * WSDL imports are followed depth-first by recursive doWork calls, and namespace prefixes are
 * added last.
 */
package com.obnefen.jaxrpc.metamodel.builder;

import com.obnefen.jaxrpc.metamodel.wsdl.WSDLDefinition;
import com.obnefen.jaxrpc.util.locator.Locator;
import com.obnefen.jaxrpc.util.locator.Obnefen2WSDL4JLocatorBridge;

import java.util.Iterator;
import java.util.Map;
import java.util.Vector;

import javax.wsdl.Binding;
import javax.wsdl.Definition;
import javax.wsdl.Import;
import javax.wsdl.Message;
import javax.wsdl.PortType;
import javax.wsdl.Service;
import javax.wsdl.Types;
import javax.wsdl.WSDLException;
import javax.wsdl.factory.WSDLFactory;
import javax.xml.namespace.QName;

import org.apache.log4j.Category;

public abstract class WSDL4JVisitor implements WSDLVisitor
{

    /**
     * Metamodel node for the top-level document; doWork assigns it when called with a null parent,
     * as parseWSDLFile does, and calls for imported documents leave it unchanged.
     */
    protected WSDLDefinition rootDefinition;

    /**
     * Locator that parseWSDLFile hands to WSDL4J; nothing in this class assigns it, so it has to
     * be set before parsing.
     */
    protected Locator twl;

    private static final Category log = Category.getInstance(WSDL4JVisitor.class.getName());

    public WSDLDefinition parseWSDLFile() throws WSDLException
    {

        WSDLFactory wsdlFactory = WSDLFactory.newInstance();
        javax.wsdl.xml.WSDLReader wsdlReader = wsdlFactory.newWSDLReader();


        // Ties WSDL4J's verbose progress output to whether debug logging is enabled for this
        // class, and switches it off explicitly otherwise.
        if (log.isDebugEnabled()) {
            wsdlReader.setFeature(
                "javax.wsdl.verbose", true);
        } else {
            wsdlReader.setFeature(
                "javax.wsdl.verbose", false);
        }

        // The Obnefen locator twl must be wrapped in a wsdl4j wsdl locator.
        Obnefen2WSDL4JLocatorBridge t2wlb = new Obnefen2WSDL4JLocatorBridge(twl);

        // WSDL4J resolves the document and its wsdl:import elements through the bridged locator; a
        // failure surfaces as the declared WSDLException.
        Definition definition = wsdlReader.readWSDL(t2wlb);

        // A null namespace and a null parent mark the root, so doWork stores the result in
        // rootDefinition.
        return doWork(null, definition, null);
    }

    protected WSDLDefinition doWork(
        String namespaceURI,
        Definition definition,
        WSDLDefinition parentDefinition)
        {

                // The import namespace is passed as createDefinition's base argument; it is null
                // for the root document.
                WSDLDefinition wsdlDefinition =
                    createDefinition(definition.getQName(),
                        definition,
                        parentDefinition,
                        namespaceURI
                        );

                // Linking happens before any content is added, so the parent already holds this
                // node while its messages and imports are being built.
                if (parentDefinition != null) {
                    parentDefinition.addDefinition(namespaceURI, wsdlDefinition);
                } else {
                    rootDefinition = wsdlDefinition;
                }

                // Types definitions
                Types types = definition.getTypes();
                if (types != null) {
                    addTypes(types, wsdlDefinition);
                }

                // Generating message definitions
                Map messages = definition.getMessages();
                // Each message is passed with the QName key it is stored under in the WSDL4J map;
                // that map's iteration order decides the call order.
                Iterator iter = messages.keySet().iterator();
                {
                    while (iter.hasNext()) {
                        QName messageQName = (QName) iter.next();

                        addMessage(
                            messageQName,
                            (Message) messages.get(messageQName),
                            wsdlDefinition);
                    }
                }

                // Generating port type definitions
                Map portTypes = definition.getPortTypes();
                iter = portTypes.keySet().iterator();
                {
                    while (iter.hasNext()) {
                        QName portTypeQName = (QName) iter.next();

                        addPortType(
                            portTypeQName,
                            (PortType) portTypes.get(portTypeQName),
                            wsdlDefinition);
                    }

                }

                // Generating binding definitions
                Map bindings = definition.getBindings();
                // Bindings come after all port types of this document, and services after all
                // bindings; callbacks that look up earlier parts in the model depend on this
                // order.
                iter = bindings.keySet().iterator();
                {
                    while (iter.hasNext()) {
                        QName bindingQName = (QName) iter.next();

                        addBinding(
                            bindingQName,
                            (Binding) bindings.get(bindingQName),
                            wsdlDefinition);
                    }
                }

                // Generating service definitions
                Map services = definition.getServices();
                iter = services.keySet().iterator();
                {
                    while (iter.hasNext()) {
                        QName serviceQName = (QName) iter.next();

                        addService(
                            serviceQName,
                            (Service) services.get(serviceQName),
                            wsdlDefinition);
                    }

                }

                // Generating definitions for WSDL imports
                Map imports = definition.getImports();
                iter = imports.keySet().iterator();
                while (iter.hasNext()) {
                    String key = (String) iter.next();
                    // WSDL4J groups imports by namespace URI, each key holding a list of Import
                    // objects, since one namespace can be imported from several locations.
                    Vector importList = (Vector) imports.get(key);
                    {
                        Iterator importIter = importList.iterator();
                        while (importIter.hasNext()) {
                            Import _import = (Import) importIter.next();
                            Definition importDef = _import.getDefinition();
                            String importNsURI = _import.getNamespaceURI();

                            // Recursion is depth-first: an imported document, with its own
                            // imports, is fully built under this node before the next import or
                            // this node's namespaces are handled.
                            doWork(importNsURI, importDef, wsdlDefinition);
                        }
                    }
                }
                // Generating namespace definitions
                Map namespaces = definition.getNamespaces();
                // Namespace prefixes of this document are added only after all of its imports have
                // been processed.
                iter = namespaces.keySet().iterator();
                while (iter.hasNext()) {
                    String prefix = (String) iter.next();
                    String namespace = (String) namespaces.get(prefix);
                    addNamespace(prefix, namespace, wsdlDefinition);
                }
                return wsdlDefinition;

    }

    /**
     * Called by doWork once per service of a document, after all of that document's bindings.
     */
    public abstract void addService(
        QName qname,
        Service service,
        WSDLDefinition wsdlDefinition);

    public abstract void addBinding(
        QName qname,
        Binding binding,
        WSDLDefinition wsdlDefinition);

    public abstract void addPortType(
        QName qname,
        PortType portType,
        WSDLDefinition wsdlDefinition);

    public abstract void addMessage(
        QName qname,
        Message message,
        WSDLDefinition wsdlDefinition);

    /**
     * Must return the node that doWork then links into the tree; parentDefinition and base are
     * both null for the root document.
     */
    public abstract WSDLDefinition createDefinition(
        QName qname,
        Definition definition,
        WSDLDefinition parentDefinition,
        String base);

    /**
     * Called at most once per document, and only when it has a types section.
     */
    public abstract void addTypes(Types types, WSDLDefinition wsdlDefinition);

    /**
     * Called once per prefix-to-namespace entry of a document, after its imports have been built.
     */
    public abstract void addNamespace(
        String prefix,
        String namespace,
        WSDLDefinition wsdlDefinition);

}
