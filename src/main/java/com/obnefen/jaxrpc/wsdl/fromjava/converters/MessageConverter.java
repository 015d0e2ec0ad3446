package com.obnefen.jaxrpc.wsdl.fromjava.converters;

import com.obnefen.jaxrpc.metamodel.wsdl.WSDLMessage;
import com.obnefen.jaxrpc.metamodel.wsdl.WSDLPart;

import javax.wsdl.Definition;
import javax.wsdl.extensions.ExtensionRegistry;

/**
 * Converts an abstract WSDLMessage into a concrete javax.wsdl.Message.
 * 
 */
public class MessageConverter extends Converter {

    protected WSDLMessage message;

    /**
     * Create a new instance of the converter
     * 
     * @param def the definition to converter to
     * @param extReg the extension registry to use
     * @param message the WSDLMessage
     */
    public MessageConverter(Definition def, ExtensionRegistry extReg, WSDLMessage message) {
        super(def, extReg);
        this.message = message;
    }

    /**
     * Do the actual conversion
     * 
     * @see com.obnefen.jaxrpc.wsdl.fromjava.converters.Converter#convert()
     */
    public Object convert() {
        // The message is not added to def here; the caller does that.
        javax.wsdl.Message wsdl4jMessage = def.createMessage();
        wsdl4jMessage.setQName(message.getQName());
        // Marks the message as defined in this definition rather than as a reference to one
        // declared elsewhere.
        wsdl4jMessage.setUndefined(false);
        
        WSDLPart[] parts = message.getParts();
        // Parts are added in array order; an empty array gives a message with no parts.
        for (int i = 0; i < parts.length; i++) {
            javax.wsdl.Part wsdl4jPart = (javax.wsdl.Part)new PartConverter(def, extReg, parts[i]).convert();
            wsdl4jMessage.addPart(wsdl4jPart);
        }

        return wsdl4jMessage;
    }
    
}
