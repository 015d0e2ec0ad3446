package com.obnefen.jaxrpc.wsdl.fromjava.converters;

import com.obnefen.jaxrpc.metamodel.wsdl.WSDLSOAPOperation;

import javax.wsdl.BindingOperation;
import javax.wsdl.Definition;
import javax.wsdl.WSDLException;
import javax.wsdl.extensions.ExtensionRegistry;
import javax.wsdl.extensions.soap.SOAPOperation;
import javax.xml.namespace.QName;

/**
 * Converts an abstract WSDLSOAPOperation into a concrete javax.wsdl.extensions.soap.SOAPOperation.
 * 
 */
public class SOAPOperationConverter extends Converter {

    protected WSDLSOAPOperation soapOperation;
    
    /**
     * The WSDL 1.1 SOAP binding namespace; the local name picks the soap:operation extension.
     */
    protected static final QName SOAP_OPERATION_QNAME = new QName("http://schemas.xmlsoap.org/wsdl/soap/", "operation");
    /**
     * Create a new instance of the converter
     * 
     * @param def the definition to converter to
     * @param extReg the extension registry to use
     * @param soapOperation the WSDLSOAPOperation
     */
    public SOAPOperationConverter(Definition def, ExtensionRegistry extReg, WSDLSOAPOperation soapOperation) {
        super(def, extReg);
        this.soapOperation = soapOperation;
    }

    /**
     * Do the actual conversion
     * 
     * @see com.obnefen.jaxrpc.wsdl.fromjava.converters.Converter#convert()
     */
    public Object convert() {
        SOAPOperation wsdl4jSOAPOperation = null;
        try {
            // The BindingOperation parent type, together with the QName, selects the registered
            // SOAPOperation implementation.
            wsdl4jSOAPOperation = (SOAPOperation) extReg.createExtension(BindingOperation.class, SOAP_OPERATION_QNAME);
        } catch (WSDLException e) {
            // A WSDLException is only printed; the variable is still null at that point.
            e.printStackTrace();
        }
        wsdl4jSOAPOperation.setSoapActionURI(soapOperation.getSoapAction());
        return wsdl4jSOAPOperation;
    }

}
