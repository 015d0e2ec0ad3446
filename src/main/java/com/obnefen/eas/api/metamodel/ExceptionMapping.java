/*
 * Declares one exception mapping's bean properties: an exception type and a WSDL message name as
 * strings, plus a constructor parameter order, each with a getter and a setter.
 */
package com.obnefen.eas.api.metamodel;

/**
 * Model interface of DefaultExceptionMapping.
 */
public interface ExceptionMapping extends XMLNamespaceAwareNamespace {
	ConstructorParameterOrder getConstructorParameterOrder();
	String getExceptionType();
	String getWSDLMessage();
	void setConstructorParameterOrder(ConstructorParameterOrder constructorParameterOrder);
	void setExceptionType(String exceptionType);
	void setWSDLMessage(String wsdlMessage);
}
