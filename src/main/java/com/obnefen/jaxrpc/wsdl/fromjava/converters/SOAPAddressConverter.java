package com.obnefen.jaxrpc.wsdl.fromjava.converters;

import com.obnefen.jaxrpc.metamodel.wsdl.WSDLSOAPAddress;

import javax.wsdl.Definition;
import javax.wsdl.Port;
import javax.wsdl.WSDLException;
import javax.wsdl.extensions.ExtensionRegistry;
import javax.wsdl.extensions.soap.SOAPAddress;
import javax.xml.namespace.QName;

/**
 * Converts an abstract WSDLSOAPAddress into a concrete javax.wsdl.extensions.soap.SOAPAddress.
 * 
 */
public class SOAPAddressConverter extends Converter {

    protected WSDLSOAPAddress soapAddress;
    
    /**
     * The WSDL 1.1 SOAP binding namespace; the local name picks the soap:address extension.
     */
    protected static final QName SOAP_ADDRESS_QNAME = new QName("http://schemas.xmlsoap.org/wsdl/soap/", "address");
    /**
     * Create a new instance of the converter
     * 
     * @param def the definition to converter to
     * @param extReg the extension registry to use
     * @param soapAddress the WSDLSOAPAddress object
     */
    public SOAPAddressConverter(Definition def, ExtensionRegistry extReg, WSDLSOAPAddress soapAddress) {
        super(def, extReg);
        this.soapAddress = soapAddress;
    }

    /**
     * Do the actual conversion
     * 
     * @see com.obnefen.jaxrpc.wsdl.fromjava.converters.Converter#convert()
     */
    public Object convert() {
        SOAPAddress wsdl4jSOAPAddress = null;
        try {
            // The Port parent type, together with the QName, selects the registered SOAPAddress
            // implementation.
            wsdl4jSOAPAddress = (SOAPAddress) extReg.createExtension(Port.class, SOAP_ADDRESS_QNAME);
        } catch (WSDLException e) {
            // A WSDLException is only printed; the variable is still null at that point.
            e.printStackTrace();
        }
        wsdl4jSOAPAddress.setLocationURI(soapAddress.getLocation());
        return wsdl4jSOAPAddress;
    }

}
