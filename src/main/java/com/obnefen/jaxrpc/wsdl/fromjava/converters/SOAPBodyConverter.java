package com.obnefen.jaxrpc.wsdl.fromjava.converters;

import com.obnefen.jaxrpc.metamodel.wsdl.WSDLSOAPBody;

import javax.wsdl.BindingInput;
import javax.wsdl.Definition;
import javax.wsdl.WSDLException;
import javax.wsdl.extensions.ExtensionRegistry;
import javax.wsdl.extensions.soap.SOAPBody;
import javax.xml.namespace.QName;

/**
 * Converts an abstract WSDLSOAPBody into a concrete javax.wsdl.extensions.soap.SOAPBody.
 * 
 */
public class SOAPBodyConverter extends Converter {

    protected WSDLSOAPBody soapBody;
    
    /**
     * The WSDL 1.1 SOAP binding namespace; the local name picks the soap:body extension.
     */
    protected static final QName SOAP_BODY_QNAME = new QName("http://schemas.xmlsoap.org/wsdl/soap/", "body");
    
    /**
     * Create a new instance of the converter
     * 
     * @param def the definition to converter to
     * @param extReg the extension registry to use
     * @param soapBody the WSDLSOAPBody
     */
    public SOAPBodyConverter(Definition def, ExtensionRegistry extReg, WSDLSOAPBody soapBody) {
        super(def, extReg);
        this.soapBody = soapBody;
    }

    /**
     * Do the actual conversion
     * 
     * @see com.obnefen.jaxrpc.wsdl.fromjava.converters.Converter#convert()
     */
    public Object convert() {
        SOAPBody wsdl4jSOAPBody = null;
        try {
            // BindingInput is used as the parent type even when the body is attached to a binding
            // output.
            wsdl4jSOAPBody = (SOAPBody) extReg.createExtension(BindingInput.class, SOAP_BODY_QNAME);
        } catch (WSDLException e) {
            // A WSDLException is only printed; the variable is still null at that point.
            e.printStackTrace();
        }
        wsdl4jSOAPBody.setUse(soapBody.getUse());
        wsdl4jSOAPBody.setNamespaceURI(soapBody.getNamespace());
        wsdl4jSOAPBody.setEncodingStyles(soapBody.getEncodingStylesList());
        return wsdl4jSOAPBody;
    }

}
