package com.obnefen.jaxrpc.wsdl.fromjava.converters;

import com.obnefen.jaxrpc.metamodel.wsdl.WSDLPart;

import javax.wsdl.Definition;
import javax.wsdl.extensions.ExtensionRegistry;

/**
 * Converts an abstract WSDLPart into a concrete javax.wsdl.Part.
 * 
 */
public class PartConverter extends Converter {

    protected WSDLPart part;

    /**
     * Create a new instance of the converter
     * 
     * @param def the definition to converter to
     * @param extReg the extension registry to use
     * @param part the WSDLPart
     */
    public PartConverter(Definition def, ExtensionRegistry extReg, WSDLPart part) {
        super(def, extReg);
        this.part = part;
    }

    /**
     * Do the actual conversion
     * 
     * @see com.obnefen.jaxrpc.wsdl.fromjava.converters.Converter#convert()
     */
    public Object convert() {
        javax.wsdl.Part wsdl4jPart = def.createPart();
        wsdl4jPart.setName(part.getName());
        // Both type and element name are copied as they are; either one may be null on the source
        // part.
        wsdl4jPart.setTypeName(part.getType());
        wsdl4jPart.setElementName(part.getElementName());

        return wsdl4jPart;
    }
}
