package com.obnefen.jaxrpc.metamodel.wsdl;

/**
 * Creates the WSDL metamodel objects. Only definitions and XML namespaces get values at creation
 * time; every other object has its properties set after it is created.
 */
public interface JAXRPCMetaModelFactory {

    /**
     * parentDefinition is null for a top-level definition.
     */
    public WSDLDefinition createDefinition(WSDLDefinition parentDefinition);

    public WSDLXMLNamespace createXMLNamespace(String prefix, String namespaceURI);

    public WSDLTypes createWSDLTypes();

    public WSDLMessage createMessage();

    public WSDLPart createPart();

    public WSDLPortType createPortType();

    public WSDLOperation createOperation();

    public WSDLInput createInput();

    public WSDLOutput createOutput();

    public WSDLFault createFault();

    public WSDLReference createReference();

    public WSDLBinding createBinding();

    public WSDLSOAPBinding createSOAPBinding();

    public WSDLBindingOperation createBindingOperation();

    public WSDLSOAPOperation createSOAPOperation();

    public WSDLBindingInput createBindingInput();

    public WSDLBindingOutput createBindingOutput();

    public WSDLSOAPBody createSOAPBody();

    public WSDLSOAPHeader createSOAPHeader();

    public WSDLSOAPHeaderFault createSOAPHeaderFault();

    public WSDLService createService();

    public WSDLPort createPort();

    public WSDLSOAPAddress createSOAPAddress();
}
