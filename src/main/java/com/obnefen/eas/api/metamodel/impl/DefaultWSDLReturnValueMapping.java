/*
 * Describes how a method's return value maps onto a WSDL message part by storing the return value
 * string, the message's qualified name and the part name. The message name is kept registered as a
 * model element of this node.
 */
package com.obnefen.eas.api.metamodel.impl;

import com.obnefen.eas.api.metamodel.MetaModelVisitor;
import com.obnefen.eas.api.metamodel.QNameWrapper;
import com.obnefen.eas.api.metamodel.WSDLReturnValueMapping;

public class DefaultWSDLReturnValueMapping extends AbstractXMLNamespaceAwareNamespace
		implements WSDLReturnValueMapping {

	private String methodReturnValue;
	private QNameWrapper wsdlMessage;
	private String wsdlMessagePartName;

	public DefaultWSDLReturnValueMapping() {
	}

	public void accept(MetaModelVisitor visitor) {
		visitor.visit(this);
		visitChildren(visitor);
	}

	public void setMethodReturnValue(String methodReturnValue) {
		this.methodReturnValue = methodReturnValue;
	}

	public String getMethodReturnValue() {
		return this.methodReturnValue;
	}

	/**
	 * The previous wrapper is removed before the new one is added, and a null argument only drops
	 * the previous one. Setting the same wrapper again removes it and then adds it back.
	 */
	public void setWSDLMessage(QNameWrapper wsdlMessage) {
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
}
