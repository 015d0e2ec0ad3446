package com.obnefen.jaxrpc.wsdl.fromjava.converters;

import com.obnefen.jaxrpc.metamodel.wsdl.WSDLSOAPBinding;

import javax.wsdl.Binding;
import javax.wsdl.Definition;
import javax.wsdl.WSDLException;
import javax.wsdl.extensions.ExtensionRegistry;
import javax.wsdl.extensions.soap.SOAPBinding;
import javax.xml.namespace.QName;

/**
 * Converts an abstract WSDLSOAPBinding into a concrete javax.wsdl.extensions.soap.SOAPBinding.
 * 
 */
public class SOAPBindingConverter extends Converter {

    protected WSDLSOAPBinding soapBinding;
    
    /**
     * The WSDL 1.1 SOAP binding namespace; the local name picks the soap:binding extension.
     */
    protected static final QName SOAP_BINDING_QNAME = new QName("http://schemas.xmlsoap.org/wsdl/soap/", "binding");
    /**
     * Create a new instance of the converter
     * 
     * @param def the definition to converter to
     * @param extReg the extension registry to use
     * @param soapBinding the WSDLSOAPBinding object
     */
    public SOAPBindingConverter(Definition def, ExtensionRegistry extReg, WSDLSOAPBinding soapBinding) {
        super(def, extReg);
        this.soapBinding = soapBinding;
    }

    /**
     * Do the actual conversion
     * 
     * @see com.obnefen.jaxrpc.wsdl.fromjava.converters.Converter#convert()
     */
    public Object convert() {
        SOAPBinding wsdl4jSOAPBinding = null;
        try {
            // The Binding parent type, together with the QName, selects the registered SOAPBinding
            // implementation.
            wsdl4jSOAPBinding = (SOAPBinding) extReg.createExtension(Binding.class, SOAP_BINDING_QNAME);
        } catch (WSDLException e) {
            // A WSDLException is only printed; the variable is still null at that point.
            e.printStackTrace();
        }
        wsdl4jSOAPBinding.setStyle(soapBinding.getStyle());
        wsdl4jSOAPBinding.setTransportURI(soapBinding.getTransport());
        return wsdl4jSOAPBinding;
    }

}
