package com.obnefen.jaxrpc.wsdl.fromjava.converters;

import com.obnefen.jaxrpc.metamodel.wsdl.WSDLTypes;
import com.obnefen.jaxrpc.metamodel.xsd.XSDSchema;

import javax.wsdl.Definition;
import javax.wsdl.extensions.ExtensionRegistry;
import javax.wsdl.extensions.UnknownExtensibilityElement;

import org.w3c.dom.Document;

/**
 * Converts an abstract WSDLTypes into a concrete javax.wsdl.extensions.UnknownExtensibilityElement
 * holding the first schema.
 * 
 */
public class TypesConverter extends Converter {
    protected WSDLTypes types;
    
	/**
	 * Create a new instance of the converter
	 * 
	 * @param def the definition to converter to
	 * @param extReg the extension registry to use
     * @param types the WSDLTypes object
	 */
    public TypesConverter(Definition def, ExtensionRegistry extReg,WSDLTypes types) {
		super(def, extReg);
        this.types = types;
	}

	/**
	 * Do the actual conversion
	 * 
	 * @see com.obnefen.jaxrpc.wsdl.fromjava.converters.Converter#convert()
	 */
	public Object convert() {
        // Only the DOM element is set on this extension; its element type is left unset.
        UnknownExtensibilityElement uee     = new UnknownExtensibilityElement();

        XSDSchema[]     xsdSchemas          = types.getXSDSchemas();
        XSDModelDumper  modelDumper         = new XSDSchemaModelDumper();
        // Only the first schema is dumped and any others are not written; an empty array throws
        // ArrayIndexOutOfBoundsException.
        Document        doc                 = modelDumper.dump(xsdSchemas[0]);
        // The root element of the dumped schema document becomes the content of the extension.
        uee.setElement(doc.getDocumentElement());
        return uee;
	}
    

}
