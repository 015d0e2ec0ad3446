/*
 * Describes how a value maps onto a WSDL message part: the message's qualified name, the part
 * name, a parameter mode string and whether the part is a SOAP header. The message name is also
 * registered as a model element of this node, and setWSDLMessage keeps that registration in step
 * with the field.
 */
package com.obnefen.eas.api.metamodel.impl;

import com.obnefen.eas.api.metamodel.MetaModelVisitor;
import com.obnefen.eas.api.metamodel.QNameWrapper;
import com.obnefen.eas.api.metamodel.WSDLMessageMapping;

public class DefaultWSDLMessageMapping extends AbstractXMLNamespaceAwareNamespace
		implements WSDLMessageMapping {

	private QNameWrapper wsdlMessage;
	private String wsdlMessagePartName;
	private String parameterMode;
	/**
	 * Starts as false, so a mapping counts as a non-header part unless setSOAPHeader(true) is
	 * called.
	 */
	private boolean soapHeader = false;

	public DefaultWSDLMessageMapping() {
	}

	public void accept(MetaModelVisitor visitor) {
		visitor.visit(this);
		visitChildren(visitor);
	}

	public void setWSDLMessage(QNameWrapper wsdlMessage) {
		// The old wrapper is removed while the field still refers to it; assigning first would
		// lose that reference and leave it registered. Passing null only removes the old wrapper
		// and clears the field.
		if (this.wsdlMessage != null) {
			removeModelElement(this.wsdlMessage);
		}
		if (wsdlMessage != null) {
			addModelElement(wsdlMessage);
		}
		this.wsdlMessage = wsdlMessage;
	}

	public QNameWrapper getWSDLMessage() {
		return this.wsdlMessage;
	}

	public void setWSDLMessagePartName(String wsdlMessagePartName) {
		this.wsdlMessagePartName = wsdlMessagePartName;
	}

	public String getWSDLMessagePartName() {
		return this.wsdlMessagePartName;
	}

	public void setParameterMode(String parameterMode) {
		this.parameterMode = parameterMode;
	}

	public String getParameterMode() {
		return this.parameterMode;
	}

	public void setSOAPHeader(boolean soapHeader) {
		this.soapHeader = soapHeader;
	}

	public boolean isSOAPHeader() {
		return this.soapHeader;
	}
}
