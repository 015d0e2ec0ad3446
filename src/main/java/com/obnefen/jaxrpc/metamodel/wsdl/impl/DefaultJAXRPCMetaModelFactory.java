/*
 * Builds the WSDL metamodel by instantiating the Default implementation class for each interface.
 * Definitions are linked to their parent, and XML namespaces receive their prefix and URI. Every
 * other object is returned empty and is filled in afterwards through its own setters and add
 * methods.
 */
package com.obnefen.jaxrpc.metamodel.wsdl.impl;

import com.obnefen.jaxrpc.metamodel.wsdl.JAXRPCMetaModelFactory;
import com.obnefen.jaxrpc.metamodel.wsdl.WSDLBinding;
import com.obnefen.jaxrpc.metamodel.wsdl.WSDLBindingInput;
import com.obnefen.jaxrpc.metamodel.wsdl.WSDLBindingOperation;
import com.obnefen.jaxrpc.metamodel.wsdl.WSDLBindingOutput;
import com.obnefen.jaxrpc.metamodel.wsdl.WSDLDefinition;
import com.obnefen.jaxrpc.metamodel.wsdl.WSDLFault;
import com.obnefen.jaxrpc.metamodel.wsdl.WSDLInput;
import com.obnefen.jaxrpc.metamodel.wsdl.WSDLMessage;
import com.obnefen.jaxrpc.metamodel.wsdl.WSDLOperation;
import com.obnefen.jaxrpc.metamodel.wsdl.WSDLOutput;
import com.obnefen.jaxrpc.metamodel.wsdl.WSDLPart;
import com.obnefen.jaxrpc.metamodel.wsdl.WSDLPort;
import com.obnefen.jaxrpc.metamodel.wsdl.WSDLPortType;
import com.obnefen.jaxrpc.metamodel.wsdl.WSDLReference;
import com.obnefen.jaxrpc.metamodel.wsdl.WSDLSOAPAddress;
import com.obnefen.jaxrpc.metamodel.wsdl.WSDLSOAPBinding;
import com.obnefen.jaxrpc.metamodel.wsdl.WSDLSOAPBody;
import com.obnefen.jaxrpc.metamodel.wsdl.WSDLSOAPHeader;
import com.obnefen.jaxrpc.metamodel.wsdl.WSDLSOAPHeaderFault;
import com.obnefen.jaxrpc.metamodel.wsdl.WSDLSOAPOperation;
import com.obnefen.jaxrpc.metamodel.wsdl.WSDLService;
import com.obnefen.jaxrpc.metamodel.wsdl.WSDLTypes;
import com.obnefen.jaxrpc.metamodel.wsdl.WSDLXMLNamespace;

/**
 * Each create method returns a new, independent instance, so no model object is shared or cached
 * between callers.
 */
public class DefaultJAXRPCMetaModelFactory implements JAXRPCMetaModelFactory {

    /**
     * The parent must be a DefaultDefinition, or null.
     */
    public WSDLDefinition createDefinition(WSDLDefinition parentDefinition) {
        // Passing a WSDLDefinition from another implementation makes the cast throw
        // ClassCastException before any object is built.
        return new DefaultDefinition((DefaultDefinition) parentDefinition);
    }

    public WSDLXMLNamespace createXMLNamespace(String prefix, String namespaceURI) {
        // Prefix and URI go through the NamespaceDefinition setters; apart from a definition's
        // parent, these are the only values this factory fills in.
        WSDLXMLNamespace xmlNamespace = new DefaultXMLNamespace();
        xmlNamespace.setPrefix(prefix);
        xmlNamespace.setValue(namespaceURI);
        return xmlNamespace;
    }

    public WSDLTypes createWSDLTypes() {
        // The types section starts with no schemas; addXSDSchema adds them.
        return new DefaultTypes();
    }

    public WSDLMessage createMessage() {
        // A new message has a null QName and an empty part list; addPart appends parts and skips
        // null.
        return new DefaultMessage();
    }

    public WSDLPart createPart() {
        return new DefaultPart();
    }

    public WSDLPortType createPortType() {
        return new DefaultPortType();
    }

    public WSDLOperation createOperation() {
        // Input, output and parameter order start null and the fault list starts empty, so the
        // operation has no output until setOutput is called.
        return new DefaultOperation();
    }

    public WSDLInput createInput() {
        return new DefaultInput();
    }

    public WSDLOutput createOutput() {
        // Name and message reference start null; setMessageReference must be called before
        // getOutputMessage, which reads the reference without a check.
        return new DefaultOutput();
    }

    public WSDLFault createFault() {
        return new DefaultFault();
    }

    public WSDLReference createReference() {
        // References are created on their own and then passed to a setter such as
        // setMessageReference, which also hands them to addModelElement.
        return new DefaultReference();
    }

    public WSDLBinding createBinding() {
        return new DefaultBinding();
    }

    public WSDLSOAPBinding createSOAPBinding() {
        return new DefaultSOAPBinding();
    }

    public WSDLBindingOperation createBindingOperation() {
        return new DefaultBindingOperation();
    }

    public WSDLSOAPOperation createSOAPOperation() {
        return new DefaultSOAPOperation();
    }

    public WSDLBindingInput createBindingInput() {
        return new DefaultBindingInput();
    }

    public WSDLBindingOutput createBindingOutput() {
        return new DefaultBindingOutput();
    }

    public WSDLSOAPBody createSOAPBody() {
        return new DefaultSOAPBody();
    }

    public WSDLSOAPHeader createSOAPHeader() {
        return new DefaultSOAPHeader();
    }

    public WSDLSOAPHeaderFault createSOAPHeaderFault() {
        return new DefaultSOAPHeaderFault();
    }

    public WSDLService createService() {
        return new DefaultService();
    }

    public WSDLPort createPort() {
        // The binding reference and soap:address are set on the port afterwards through
        // setBindingReference and setSOAPAddress.
        return new DefaultPort();
    }

    public WSDLSOAPAddress createSOAPAddress() {
        return new DefaultSOAPAddress();
    }
}
