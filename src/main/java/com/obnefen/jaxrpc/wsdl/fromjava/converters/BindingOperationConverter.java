/*
 * Builds a wsdl4j BindingOperation from a metamodel binding operation, using the target Definition
 * to create the objects. The name and a converted SOAP operation extension are always set. Input
 * and output are each added only when present, each with its own converted SOAP body extension.
 * Nested converters receive the same Definition and ExtensionRegistry. The result is returned, not
 * added to the Definition, so the caller must attach it to a binding.
 */
package com.obnefen.jaxrpc.wsdl.fromjava.converters;

import com.obnefen.jaxrpc.metamodel.wsdl.WSDLBindingInput;
import com.obnefen.jaxrpc.metamodel.wsdl.WSDLBindingOperation;
import com.obnefen.jaxrpc.metamodel.wsdl.WSDLBindingOutput;
import com.obnefen.jaxrpc.metamodel.wsdl.WSDLSOAPBody;
import com.obnefen.jaxrpc.metamodel.wsdl.WSDLSOAPOperation;

import javax.wsdl.BindingInput;
import javax.wsdl.BindingOperation;
import javax.wsdl.BindingOutput;
import javax.wsdl.Definition;
import javax.wsdl.extensions.ExtensionRegistry;
import javax.wsdl.extensions.soap.SOAPBody;
import javax.wsdl.extensions.soap.SOAPOperation;

/**
 * Converts an abstract WSDLBindingOperation into a concrete javax.wsdl.BindingOperation.
 * 
 */
public class BindingOperationConverter extends Converter {

    /**
     * Source operation, read only in convert(); it must be non-null by then.
     */
    protected WSDLBindingOperation bindingOperation;
    
    /**
     * Create a new instance of the converter
     * 
     * @param def the definition to converter to
     * @param extReg the extension registry to use
     * @param bindingOperation the WSDLBindingOperation
     */
    public BindingOperationConverter(Definition def, ExtensionRegistry extReg, WSDLBindingOperation bindingOperation) {
        super(def, extReg);
        this.bindingOperation = bindingOperation;
    }

    /**
     * Do the actual conversion
     * 
     * @see com.obnefen.jaxrpc.wsdl.fromjava.converters.Converter#convert()
     */
    public Object convert() {
        BindingOperation wsdl4jBindingOperation = def.createBindingOperation();
        wsdl4jBindingOperation.setName(bindingOperation.getName());
        
        // This step has no null check. SOAPOperationConverter calls getSoapAction() on this value,
        // so the binding operation must carry a SOAP operation.
        WSDLSOAPOperation soapOperation = bindingOperation.getSOAPOperation();
        SOAPOperation wsdl4jSOAPOperation = (SOAPOperation)new SOAPOperationConverter(def, extReg, soapOperation).convert();
        wsdl4jBindingOperation.addExtensibilityElement(wsdl4jSOAPOperation);
        
        WSDLBindingInput bindingInput = bindingOperation.getBindingInput();
        // A null input means setBindingInput is never called, so the result has no input.
        if(bindingInput != null) {
            BindingInput wsdl4jBindingInput = def.createBindingInput();
            wsdl4jBindingInput.setName(bindingInput.getName());
            
            // Each input needs a SOAP body, because SOAPBodyConverter reads use, namespace and
            // encoding styles from it without checking for null.
            WSDLSOAPBody soapBody = bindingInput.getSoapBody();
            SOAPBody wsdl4jSOAPBody = (SOAPBody)new SOAPBodyConverter(def, extReg, soapBody).convert();
            wsdl4jBindingInput.addExtensibilityElement(wsdl4jSOAPBody);
            
            wsdl4jBindingOperation.setBindingInput(wsdl4jBindingInput);
        }
        
        WSDLBindingOutput bindingOutput = bindingOperation.getBindingOutput();
        // Mirrors the input branch. A null output leaves the operation with no output, which
        // allows one-way operations.
        if(bindingOutput != null) {
            BindingOutput wsdl4jBindingOutput = def.createBindingOutput();
            wsdl4jBindingOutput.setName(bindingOutput.getName());

            WSDLSOAPBody soapBody = bindingOutput.getSoapBody();
            // The output body goes through the same SOAPBodyConverter conversion as the input
            // body.
            SOAPBody wsdl4jSOAPBody = (SOAPBody)new SOAPBodyConverter(def, extReg, soapBody).convert();
            wsdl4jBindingOutput.addExtensibilityElement(wsdl4jSOAPBody);
            
            wsdl4jBindingOperation.setBindingOutput(wsdl4jBindingOutput);
        }
        
        return wsdl4jBindingOperation;
    }
    
}
