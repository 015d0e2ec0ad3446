/*
 * Builds a wsdl4j Operation from a metamodel operation and marks it as defined. Input and output,
 * when present, resolve their message reference by QName against the source WSDLDefinition. That
 * message is converted with MessageConverter and added to the target Definition before the input
 * or output links to it. The operation itself is returned for the caller to attach.
 */
package com.obnefen.jaxrpc.wsdl.fromjava.converters;

import com.obnefen.jaxrpc.metamodel.wsdl.WSDLDefinition;
import com.obnefen.jaxrpc.metamodel.wsdl.WSDLInput;
import com.obnefen.jaxrpc.metamodel.wsdl.WSDLMessage;
import com.obnefen.jaxrpc.metamodel.wsdl.WSDLOperation;
import com.obnefen.jaxrpc.metamodel.wsdl.WSDLOutput;

import javax.wsdl.Definition;
import javax.wsdl.extensions.ExtensionRegistry;

/**
 * Converts an abstract WSDLOperation into a concrete javax.wsdl.Operation.
 * 
 */
public class OperationConverter extends Converter {

    protected WSDLOperation operation;
    /**
     * The source definition, used only to look up messages by QName; it must hold every message
     * that the input and output reference.
     */
    protected WSDLDefinition definition;
    
    /**
     * Create a new instance of the converter
     * 
     * @param def the definition to converter to
     * @param extReg the extension registry to use
     * @param operation the WSDLOperation 
     * @param definition the definition
     */
    public OperationConverter(Definition def, ExtensionRegistry extReg, WSDLOperation operation, WSDLDefinition definition) {
        super(def, extReg);
        this.operation = operation;
        this.definition = definition;
    }

    /**
     * Do the actual conversion
     * 
     * @see com.obnefen.jaxrpc.wsdl.fromjava.converters.Converter#convert()
     */
    public Object convert() {
        javax.wsdl.Operation wsdl4jOperation = def.createOperation();
        wsdl4jOperation.setName(operation.getName());
        // Clears wsdl4j's undefined flag, so the operation counts as a full definition rather than
        // a bare reference.
        wsdl4jOperation.setUndefined(false);
        
        WSDLInput input = operation.getInput();
        if(input != null) {
            javax.wsdl.Input wsdl4jInput = def.createInput();
            wsdl4jInput.setName(input.getName());

            // The reference QName is looked up in the source definition, and the found message is
            // passed to MessageConverter as is.
            WSDLMessage inputMessage = definition.findMessage(input.getMessageReference().getQName());
            javax.wsdl.Message wsdl4jMessage = (javax.wsdl.Message)new MessageConverter(def, extReg, inputMessage).convert();
            // Registering the message on def puts it into the output WSDL as a message of its own.
            // If input and output reference the same QName, the message is converted and added
            // twice under that QName.
            def.addMessage(wsdl4jMessage);
            
            wsdl4jInput.setMessage(wsdl4jMessage);
            wsdl4jOperation.setInput(wsdl4jInput);
        }
        
        WSDLOutput output = operation.getOutput();
        if(output != null) {
            javax.wsdl.Output wsdl4jOutput = def.createOutput();
            wsdl4jOutput.setName(output.getName());            

            // Same lookup, conversion and registration as for the input, keyed by the output's own
            // message reference.
            WSDLMessage outputMessage = definition.findMessage(output.getMessageReference().getQName());
            javax.wsdl.Message wsdl4jMessage = (javax.wsdl.Message)new MessageConverter(def, extReg, outputMessage).convert();
            def.addMessage(wsdl4jMessage);
            
            wsdl4jOutput.setMessage(wsdl4jMessage);
            wsdl4jOperation.setOutput(wsdl4jOutput);            
        }
        
        // The messages are already in def, but the operation is not.
        return wsdl4jOperation;
    }
    
    
    
}
