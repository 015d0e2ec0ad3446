package com.obnefen.jaxrpc.wsdl.fromjava.converters;

import javax.wsdl.Definition;
import javax.wsdl.extensions.ExtensionRegistry;

/**
 * An abstract converter base class.
 * <p/>
 * All classes which is responsible for converting the abstract WSDLDefinition to
 * the concrete wsdl4j classes must extend this.
 */
public abstract class Converter {
    
	/**
     * The <code>javax.wsdl.Definition</code> object which we
     * convert into.
     */
    protected Definition def;

    /**
     * the <code>javax.wsdl.extensions.ExtensionRegistry</code> to use.
     */
    protected ExtensionRegistry extReg;

    /**
     * Create a new instance of the converter.
     * Called by subclasses.
     * 
     * @param def the definition to converter to
     * @param extReg the extension registry to use
     */
    public Converter(Definition def, ExtensionRegistry extReg) {
        super();
        
        // Subclasses use def to create wsdl4j objects and extReg to create SOAP extension
        // elements; neither is checked for null here.
        this.def = def;
        this.extReg = extReg;
    }

    /**
     * Do the actual conversion.
     * 
     * @return the result of the conversion
     */
    public abstract Object convert();

}
