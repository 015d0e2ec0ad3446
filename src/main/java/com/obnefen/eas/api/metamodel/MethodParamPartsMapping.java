/*
 * Maps one method parameter, given by its position and type strings, to a WSDLMessageMapping.
 */
package com.obnefen.eas.api.metamodel;

/**
 * Model interface of DefaultMethodParamPartsMapping.
 */
public interface MethodParamPartsMapping extends XMLNamespaceAwareNamespace {
	/**
	 * The position is held as a String, not an int.
	 */
	void setParamPosition(String paramPosition);
	String getParamPosition();
	void setParamType(String paramType);
	String getParamType();
	void setWSDLMessageMapping(WSDLMessageMapping wsdlMessageMapping);
	WSDLMessageMapping getWSDLMessageMapping();
}
