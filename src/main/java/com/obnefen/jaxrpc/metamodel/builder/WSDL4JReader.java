package com.obnefen.jaxrpc.metamodel.builder;

import com.obnefen.jaxrpc.metamodel.wsdl.JAXRPCMetaModelFactory;
import com.obnefen.jaxrpc.metamodel.wsdl.WSDLBinding;
import com.obnefen.jaxrpc.metamodel.wsdl.WSDLBindingInput;
import com.obnefen.jaxrpc.metamodel.wsdl.WSDLBindingOperation;
import com.obnefen.jaxrpc.metamodel.wsdl.WSDLBindingOutput;
import com.obnefen.jaxrpc.metamodel.wsdl.WSDLBindingSignatureElement;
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
import com.obnefen.jaxrpc.metamodel.wsdl.impl.DefaultJAXRPCMetaModelFactory;
import com.obnefen.jaxrpc.metamodel.xsd.SchemaElementType;
import com.obnefen.jaxrpc.metamodel.xsd.XSDSchema;
import com.obnefen.jaxrpc.util.locator.Locator;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.wsdl.Binding;
import javax.wsdl.BindingInput;
import javax.wsdl.BindingOperation;
import javax.wsdl.BindingOutput;
import javax.wsdl.Definition;
import javax.wsdl.Fault;
import javax.wsdl.Input;
import javax.wsdl.Message;
import javax.wsdl.Operation;
import javax.wsdl.Output;
import javax.wsdl.Part;
import javax.wsdl.Port;
import javax.wsdl.PortType;
import javax.wsdl.Service;
import javax.wsdl.Types;
import javax.wsdl.WSDLException;
import javax.wsdl.extensions.ExtensibilityElement;
import javax.wsdl.extensions.UnknownExtensibilityElement;
import javax.wsdl.extensions.schema.Schema;
import javax.wsdl.extensions.http.HTTPAddress;
import javax.wsdl.extensions.http.HTTPBinding;
import javax.wsdl.extensions.soap.SOAPAddress;
import javax.wsdl.extensions.soap.SOAPBinding;
import javax.wsdl.extensions.soap.SOAPBody;
import javax.wsdl.extensions.soap.SOAPHeader;
import javax.wsdl.extensions.soap.SOAPHeaderFault;
import javax.wsdl.extensions.soap.SOAPOperation;
import javax.xml.namespace.QName;

import org.apache.log4j.Category;
import org.w3c.dom.Element;

/**
 * This class reads the WSDL using WSDL4J API and stores the information into our WSDL meta model.
 */
public class WSDL4JReader extends WSDL4JVisitor implements WSDLReader {
    /**
     * Log4j Category logger; the debug messages below are guarded by isDebugEnabled so their
     * strings are only built when debug logging is on.
     */
    private static final Category log = Category.getInstance(WSDL4JReader.class);
    /**
     * Used by every add method to create meta-model objects. In this class it is assigned only in
     * readFile; before that it is null and any add method would fail on its first factory call.
     */
    protected JAXRPCMetaModelFactory factory;

    public WSDL4JReader() {
        super();
    }

    /**
     * Entry point for one read. twl and factory are overwritten on every call and read by the add
     * methods while parsing runs, so calls on one instance must not overlap.
     */
    public WSDLDefinition readFile(Locator twl) {
        this.twl = twl;
        WSDLDefinition root = null;
        factory = new DefaultJAXRPCMetaModelFactory();
        try {
            root = parseWSDLFile();
            return root;
        } catch (WSDLException e) {
            // The WSDLException is logged and then rethrown unchecked with the original as its
            // cause, so callers need no checked-exception handling and never receive a partial
            // definition.
            log.error("Unable to read WSDL file", e);
            throw new RuntimeException("Unable to read WSDL file: " + e.getMessage(), e);
        }
    }

    /**
     * Collects every schema found under wsdl:types into one WSDLTypes and attaches it to the
     * definition once, after the loop; with no extensibility elements an empty WSDLTypes is still
     * added.
     */
    public void addTypes(Types types, WSDLDefinition containerDefinition) {
        WSDLTypes wsdlTypes = factory.createWSDLTypes();
        List extElements = types.getExtensibilityElements();

        for (Iterator iter = extElements.iterator(); iter.hasNext();) {
            // Every element under types is cast to UnknownExtensibilityElement, which is how
            // WSDL4J hands over an inline schema. Any other extension type here fails with a
            // ClassCastException.
            // wsdl4j 1.5+ hands an inline schema over as a Schema extension.
            Object element = iter.next();

            // Retrieves the schema element
            Element schemaElement = element instanceof Schema ? ((Schema) element).getElement() : ((UnknownExtensibilityElement) element).getElement();
            // A new XSDBuilder per schema element, given the container definition and the locator,
            // turns the DOM element into XSDSchema objects appended to the schemas list; the
            // result is a list, so one element may yield several schemas, and all of them go into
            // the same WSDLTypes.
            XSDBuilder xsdBuilder = new XSDBuilder(containerDefinition, twl);
            List schemas = new ArrayList();
            xsdBuilder.buildMetaModel(schemaElement, schemas);

            for (Iterator iterator = schemas.iterator(); iterator.hasNext();) {
                XSDSchema xsdSchema = (XSDSchema) iterator.next();
                xsdSchema.getSchemaElements(SchemaElementType.ELEMENT_VALUE);
                wsdlTypes.addXSDSchema(xsdSchema);
            }
        }
        containerDefinition.addTypes(wsdlTypes);
    }

    /**
     * Each entry of the WSDL4J port map becomes a WSDLPort through addPort. A port that addPort
     * drops is simply absent, and the service is added even if it ends with no ports at all.
     */
    public void addService(QName qname, Service service, WSDLDefinition containerDefinition) {
        WSDLService wsdlService = factory.createService();
        wsdlService.setQName(qname);

        Map ports = service.getPorts();
        Iterator iter = ports.keySet().iterator();

        while (iter.hasNext()) {
            // Keys of the WSDL4J ports map are the port names as Strings.
            String portQName = (String) iter.next();
            Port port = (Port) ports.get(portQName);
            addPort(wsdlService, portQName, port);
        }

        containerDefinition.addService(wsdlService);
    }

    /**
     * Builds a WSDLBinding that refers to its port type by QName only, maps binding-level
     * extensions, then binding operations, and adds it to the definition. Extensions are handled
     * first because an HTTP binding ends the method early: its port type is removed from the
     * definition and neither the binding nor its operations reach the model.
     */
    public void addBinding(QName qname, Binding binding, WSDLDefinition containerDefinition) {
        WSDLBinding wsdlBinding = factory.createBinding();
        WSDLReference wsdlReference = factory.createReference();

        wsdlBinding.setQName(qname);

        PortType portType = binding.getPortType();
        wsdlReference.setQName(portType.getQName());
        wsdlBinding.setPortTypeReference(wsdlReference);
        List extensibilityElements = binding.getExtensibilityElements();

        for (Iterator iter = extensibilityElements.iterator(); iter.hasNext();) {
            ExtensibilityElement element = (ExtensibilityElement) iter.next();

            try {
                addExtendibilityElement(wsdlBinding, element);
            } catch (IllegalArgumentException e) {
                // Only an HTTP binding drops the binding; any other unsupported element is logged
                // and the loop goes on with the next one.
                if (element instanceof HTTPBinding) {
                    // remove portType related to HTTPBinding
                    containerDefinition.removePortType(portType.getQName());
                    // an HTTP binding is not added to the model
                    return;
                } else {
                    log.warn("Unsupported extensibility element type: " + element.getClass().getName() + " for binding " + binding.getQName().getLocalPart());
                }
            }
        }
        List bindingOperations = binding.getBindingOperations();
        for (Iterator iter = bindingOperations.iterator(); iter.hasNext();) {
            BindingOperation bindingOperation = (BindingOperation) iter.next();
            addBindingOperation(wsdlBinding, bindingOperation);
        }
        containerDefinition.addBinding(wsdlBinding);
    }

    /**
     * Operations whose isUndefined flag is set are skipped, so only operations WSDL4J found
     * defined become WSDLOperations; a port type left with none is still added, empty.
     */
    public void addPortType(QName qname, PortType portType, WSDLDefinition containerDefinition) {
        if (log.isDebugEnabled()) {
            log.debug("Adding portType: " + portType.getQName());
        }
        WSDLPortType wsdlPortType = factory.createPortType();
        wsdlPortType.setQName(qname);

        List operations = portType.getOperations();
        Iterator iter = operations.iterator();

        while (iter.hasNext()) {
            Operation operation = (Operation) iter.next();

            if (log.isDebugEnabled()) {
                log.debug("Operation name: " + operation.getName());
            }
            if (!operation.isUndefined()) {
                addOperation(wsdlPortType, operation);
            }
        }
        containerDefinition.addPortType(wsdlPortType);
    }

    /**
     * getOrderedParts(null) returns all parts in the order the message declares them, so for a
     * message declaring parts a then b the WSDLMessage receives a first and b second.
     */
    public void addMessage(QName qname, Message message, WSDLDefinition containerDefinition) {
        WSDLMessage wsdlMessage = factory.createMessage();
        wsdlMessage.setQName(qname);

        List parts = message.getOrderedParts(null);

        Iterator iter = parts.iterator();

        while (iter.hasNext()) {
            Part part = (Part) iter.next();
            addPart(wsdlMessage, part.getName(), part);
        }
        containerDefinition.addMessage(wsdlMessage);
    }

    /**
     * Passes parentDefinition to the factory and gives the new definition the caller's QName. The
     * target namespace is the namespace argument when non-null, otherwise the base definition's
     * own; for example urn:a as argument overrides a base targetNamespace of urn:b, while null
     * keeps urn:b. Every prefix-to-URI pair declared on the base definition is then copied as a
     * WSDLXMLNamespace.
     */
    public WSDLDefinition createDefinition(QName qname, Definition baseDefinition, WSDLDefinition parentDefinition, String namespace) {

        WSDLDefinition wsdlDefinition = factory.createDefinition(parentDefinition);

        if (namespace != null) {
            wsdlDefinition.setQName(qname);
            wsdlDefinition.setTargetNamespace(namespace);
        } else {
            wsdlDefinition.setQName(qname);
            wsdlDefinition.setTargetNamespace(baseDefinition.getTargetNamespace());
        }

        // Adds namespaces defined in the WSDL file.
        Map namespaces = baseDefinition.getNamespaces();
        Iterator iter = namespaces.keySet().iterator();

        while (iter.hasNext()) {
            String prefix = (String) iter.next();
            WSDLXMLNamespace namespace2 = factory.createXMLNamespace(prefix, (String) namespaces.get(prefix));
            wsdlDefinition.addXMLNamespace(namespace2);
        }
        return wsdlDefinition;
    }

    public void addNamespace(String prefix, String namespaceURI, WSDLDefinition wsdlDefinition) {
    }

    /**
     * Names the WSDLPort after the WSDL4J port and refers to its binding by QName, so
     * port.getBinding() must be non-null. Unsupported extensions are logged and the port is still
     * added; an HTTP address returns before containerService.addPort, so such a port never appears
     * in the service.
     */
    protected void addPort(WSDLService containerService, String portQName, Port port) {
        WSDLPort wsdlPort = factory.createPort();
        WSDLReference bindingReference = factory.createReference();

        wsdlPort.setName(port.getName());
        bindingReference.setQName(port.getBinding().getQName());
        wsdlPort.setBindingReference(bindingReference);

        for (Iterator iter = port.getExtensibilityElements().iterator(); iter.hasNext();) {
            ExtensibilityElement element = (ExtensibilityElement) iter.next();

            try {
                addExtendibilityElement(wsdlPort, element);
            } catch (IllegalArgumentException e) {
                if (element instanceof HTTPAddress) {
                    // Do not add http address port to wsdl model
                    return;
                } else {
                    log.warn("Unsupported extensibility element type: " + element.getClass().getName() + " for port " + port.getName());
                }
            }
        }

        containerService.addPort(wsdlPort);
    }

    /**
     * Only soap:address is mapped, copying its location URI; the IllegalArgumentException for any
     * other type is what lets addPort decide to drop the port or log and continue.
     */
    protected void addExtendibilityElement(WSDLPort wsdlPort, ExtensibilityElement extensibilityElement) {
        if (extensibilityElement instanceof SOAPAddress) {
            SOAPAddress soapAddress = (SOAPAddress) extensibilityElement;
            WSDLSOAPAddress wsdlSOAPAddress = factory.createSOAPAddress();
            wsdlSOAPAddress.setLocation(soapAddress.getLocationURI());
            wsdlPort.setSOAPAddress(wsdlSOAPAddress);
        } else {
            throw new IllegalArgumentException();
        }
    }

    /**
     * Maps the soap:operation extension, then the input, then the optional output. getBindingInput
     * is passed on without a null check and addBindingInput reads its name, so a binding operation
     * must have an input; the output is skipped when absent, which covers one-way operations.
     */
    protected void addBindingOperation(WSDLBinding wsdlBinding, BindingOperation bindingOperation) {
        WSDLBindingOperation wsdlBindingOperation = factory.createBindingOperation();

        wsdlBindingOperation.setName(bindingOperation.getName());

        for (Iterator iter = bindingOperation.getExtensibilityElements().iterator(); iter.hasNext();) {
            ExtensibilityElement element = (ExtensibilityElement) iter.next();
            try {
                addExtendibilityElement(wsdlBindingOperation, element);
            } catch (IllegalArgumentException e) {
                log.warn("Unsupported extensibility element type: " + element.getClass().getName() + " for binding operation" + bindingOperation.getName());
            }
        }

        BindingInput bindingInput = bindingOperation.getBindingInput();
        addBindingInput(wsdlBindingOperation, bindingInput);

        BindingOutput bindingOutput = bindingOperation.getBindingOutput();
        if (bindingOutput != null) {
            addBindingOutput(wsdlBindingOperation, bindingOutput);
        }
        wsdlBinding.addBindingOperation(wsdlBindingOperation);
    }

    /**
     * Each extension on the input is mapped in turn, so a soap:body and several soap:header
     * elements can all end up on one input; unsupported ones are logged and left out.
     */
    protected void addBindingInput(WSDLBindingOperation containerBindingOperation, BindingInput bindingInput) {
        WSDLBindingInput wsdlBindingInput = factory.createBindingInput();
        wsdlBindingInput.setName(bindingInput.getName());

        for (Iterator iter = bindingInput.getExtensibilityElements().iterator(); iter.hasNext();) {
            ExtensibilityElement element = (ExtensibilityElement) iter.next();
            try {
                addExtendibilityElement(wsdlBindingInput, element);
            } catch (IllegalArgumentException e) {
                log.warn("Unsupported extensibility element type: " + element.getClass().getName() + " for binding input " + bindingInput.getName());
            }
        }
        containerBindingOperation.setBindingInput(wsdlBindingInput);
    }

    protected void addBindingOutput(WSDLBindingOperation containerBindingOperation, BindingOutput bindingOutput) {

        WSDLBindingOutput wsdlBindingOutput = factory.createBindingOutput();
        wsdlBindingOutput.setName(bindingOutput.getName());

        List extensibilityElements = bindingOutput.getExtensibilityElements();

        // A count other than one is logged as an error but not rejected: zero elements leave an
        // output with no SOAP body, and a soap:body plus a soap:header gives two elements, an
        // error entry, and both still pass through the loop below.
        if (extensibilityElements.size() != 1) {
            log.error("The binding output: " + bindingOutput.getName() + " for binding operation: " + containerBindingOperation.getName() + " has a number for extElements that differs from 1");
        }

        for (Iterator iter = extensibilityElements.iterator(); iter.hasNext();) {
            ExtensibilityElement element = (ExtensibilityElement) iter.next();
            try {
                addExtendibilityElement(wsdlBindingOutput, element);
            } catch (IllegalArgumentException e) {
                log.warn("Unsupported extensibility element type: " + element.getClass().getName() + " for binding output " + bindingOutput.getName());
            }
        }
        containerBindingOperation.setBindingOutput(wsdlBindingOutput);
    }

    /**
     * Handles the elements that belong inside a binding input or output. soap:body sets the body
     * with its use, encoding styles and namespace; soap:header is added rather than set, so
     * headers accumulate, and each soap:headerfault child is copied into a WSDLSOAPHeaderFault
     * with the same five fields as its header.
     */
    protected void addExtendibilityElement(WSDLBindingSignatureElement wsdlBindingSignatureElement, ExtensibilityElement extensibilityElement) {
        if (extensibilityElement instanceof SOAPBody) {
            SOAPBody soapBody = (SOAPBody) extensibilityElement;
            WSDLSOAPBody wsdlSOAPBody = factory.createSOAPBody();

            wsdlSOAPBody.setUse(soapBody.getUse());
            wsdlSOAPBody.setEncodingStyles(soapBody.getEncodingStyles());
            wsdlSOAPBody.setNamespace(soapBody.getNamespaceURI());
            wsdlBindingSignatureElement.setSoapBody(wsdlSOAPBody);
        } else if (extensibilityElement instanceof SOAPHeader) {
            SOAPHeader soapHeader = (SOAPHeader) extensibilityElement;
            WSDLSOAPHeader wsdlSOAPHeader = factory.createSOAPHeader();
            wsdlSOAPHeader.setEncodingStyles(soapHeader.getEncodingStyles());
            wsdlSOAPHeader.setMessage(soapHeader.getMessage());
            wsdlSOAPHeader.setNamespace(soapHeader.getNamespaceURI());
            wsdlSOAPHeader.setPart(soapHeader.getPart());
            wsdlSOAPHeader.setUse(soapHeader.getUse());

            // handle any soapHeaderFault elements
            Iterator headerFaults = soapHeader.getSOAPHeaderFaults().iterator();
            while (headerFaults.hasNext()) {
                SOAPHeaderFault headerFault = (SOAPHeaderFault) headerFaults.next();
                WSDLSOAPHeaderFault wsdlSOAPHeaderFault = factory.createSOAPHeaderFault();
                wsdlSOAPHeaderFault.setEncodingStyles(headerFault.getEncodingStyles());
                wsdlSOAPHeaderFault.setMessage(headerFault.getMessage());
                wsdlSOAPHeaderFault.setNamespace(headerFault.getNamespaceURI());
                wsdlSOAPHeaderFault.setPart(headerFault.getPart());
                wsdlSOAPHeaderFault.setUse(headerFault.getUse());
                wsdlSOAPHeader.addHeaderFault(wsdlSOAPHeaderFault);
            }

            wsdlBindingSignatureElement.addSoapHeader(wsdlSOAPHeader);
        } else {
            throw new IllegalArgumentException();
        }

    }

    /**
     * Copies soapAction and style from soap:operation; any other element throws so that
     * addBindingOperation logs it and still keeps the operation.
     */
    protected void addExtendibilityElement(WSDLBindingOperation wsdlBindingOperation, ExtensibilityElement extensibilityElement) {
        if (extensibilityElement instanceof SOAPOperation) {
            SOAPOperation soapOperation = (SOAPOperation) extensibilityElement;
            WSDLSOAPOperation wsdlSOAPOperation = factory.createSOAPOperation();
            wsdlSOAPOperation.setSoapAction(soapOperation.getSoapActionURI());
            wsdlSOAPOperation.setStyle(soapOperation.getStyle());
            wsdlBindingOperation.setSOAPOperation(wsdlSOAPOperation);
        } else {
            throw new IllegalArgumentException();
        }
    }

    /**
     * Copies style and transport URI from soap:binding. An HTTPBinding also lands in the throw
     * branch, which is how addBinding recognises it and drops the binding.
     */
    protected void addExtendibilityElement(WSDLBinding wsdlBinding, ExtensibilityElement extensibilityElement) {
        if (extensibilityElement instanceof SOAPBinding) {
            SOAPBinding soapBinding = (SOAPBinding) extensibilityElement;
            WSDLSOAPBinding wsdlbinding = factory.createSOAPBinding();
            wsdlbinding.setStyle(soapBinding.getStyle());
            wsdlbinding.setTransport(soapBinding.getTransportURI());
            wsdlBinding.setSOAPBinding(wsdlbinding);
        } else {
            throw new IllegalArgumentException();
        }
    }

    /**
     * Builds a WSDLOperation with its name and parameterOrder list, a required input, an optional
     * output (absent for one-way operations) and one WSDLFault per entry of the faults map, then
     * adds it to the port type.
     */
    protected void addOperation(WSDLPortType containerPortType, Operation operation) {
        if (log.isDebugEnabled()) {
            log.debug("Adding operation: " + operation.getName() + " - from portType: " + containerPortType.getQName());
        }
        WSDLOperation wsdlOperation = factory.createOperation();
        wsdlOperation.setName(operation.getName());
        wsdlOperation.setParameterOrder(operation.getParameterOrdering());

        Input input = operation.getInput();
        addInput(wsdlOperation, input);

        Output output = operation.getOutput();
        if (output != null) {
            addOutput(wsdlOperation, output);
        }

        Map faultsMap = operation.getFaults();
        Iterator it = faultsMap.keySet().iterator();
        while (it.hasNext()) {
            String faultName = (String) it.next();
            Fault fault = (Fault) faultsMap.get(faultName);
            addFault(wsdlOperation, fault);
        }
        containerPortType.addOperation(wsdlOperation);
    }

    /**
     * Records the input's name, which may be null since WSDL makes it optional, and refers to its
     * message by QName only; input.getMessage() must be non-null.
     */
    protected void addInput(WSDLOperation containerOperation, Input input) {
        if (log.isDebugEnabled()) {
            log.debug("Adding input to operation: " + containerOperation.getName());
        }
        WSDLInput wsdlInput = factory.createInput();
        WSDLReference wsdlReference = factory.createReference();
        wsdlInput.setName(input.getName());
        QName qName = input.getMessage().getQName();
        wsdlReference.setQName(qName);
        wsdlInput.setMessageReference(wsdlReference);
        containerOperation.setInput(wsdlInput);
    }

    /**
     * Besides adding the fault reference, this looks the fault's message up in rootDefinition by
     * QName and marks its parts as fault parts. The message must therefore already be in the model
     * when port types are read, or the parts lookup fails.
     */
    protected void addFault(WSDLOperation containerOperation, Fault fault) {
        WSDLFault wsdlFault = factory.createFault();
        WSDLReference wsdlReference = factory.createReference();
        wsdlFault.setName(fault.getName());
        QName qName = fault.getMessage().getQName();
        wsdlReference.setQName(qName);
        wsdlFault.setMessageReference(wsdlReference);

        // set the parts for this fault message as being a Fault part
        WSDLMessage faultMessage = rootDefinition.findMessage(qName);
        // For a fault message with parts detail and code, both WSDLPart objects get
        // setFault(true); a zero-length parts array leaves nothing to mark.
        WSDLPart parts[] = faultMessage.getParts();
        for (int x = 0; x < parts.length; x++) {
            parts[x].setFault(true);
        }
        containerOperation.addFault(wsdlFault);
    }

    /**
     * Mirrors addInput for the output message; addOperation calls it only when the operation has
     * an output.
     */
    protected void addOutput(WSDLOperation containerOperation, Output output) {
        WSDLOutput wsdlOutput = factory.createOutput();
        WSDLReference wsdlReference = factory.createReference();
        wsdlOutput.setName(output.getName());
        QName qName = output.getMessage().getQName();
        wsdlReference.setQName(qName);
        wsdlOutput.setMessageReference(wsdlReference);
        containerOperation.setOutput(wsdlOutput);
    }

    /**
     * Copies both the part's type QName and its element QName; a WSDL part normally uses one of
     * the two attributes, so the other is typically null.
     */
    protected void addPart(WSDLMessage containerMessage, String partName, Part part) {
        WSDLPart wsdlPart = factory.createPart();
        wsdlPart.setName(part.getName());
        wsdlPart.setType(part.getTypeName());
        wsdlPart.setElementName(part.getElementName());
        containerMessage.addPart(wsdlPart);
    }

}
