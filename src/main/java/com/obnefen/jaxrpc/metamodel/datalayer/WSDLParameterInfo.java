package com.obnefen.jaxrpc.metamodel.datalayer;

import com.obnefen.jaxrpc.metamodel.wsdl.WSDLPart;

/**
 * Extension of the JAXRPCParameterInfo to allow access to the actual wsdl-part
 * which lies behind the jaxrpc-parameter info.
 */
public class WSDLParameterInfo extends JAXRPCParameterInfo {
	/**
	 * Null when built with the no-arg constructor, until setWsdlPart() is called.
	 */
	protected WSDLPart wsdlPart;
	
	public WSDLParameterInfo(WSDLPart wsdlPart) {
		super();
		this.wsdlPart = wsdlPart;
	}
	public WSDLParameterInfo() {
		super();
	}
	public void setWsdlPart(WSDLPart wsdlPart) {
		this.wsdlPart = wsdlPart;
	}
	public WSDLPart getWsdlPart() {
		return wsdlPart;
	}
}
