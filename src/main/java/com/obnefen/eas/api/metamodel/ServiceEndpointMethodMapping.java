/*
 * Maps one Java method name to a WSDL operation, with parameter mappings added one at a time, a
 * return-value mapping and a wrapped element.
 */
package com.obnefen.eas.api.metamodel;

/**
 * Model interface of DefaultServiceEndpointMethodMapping.
 */
public interface ServiceEndpointMethodMapping extends XMLNamespaceAwareNamespace {
	void setJavaMethodName(String name);
	String getJavaMethodName();
	void setWsdlOperation(String wsdlOperation);
	String getWsdlOperation();
	void addMethodParamPartsMapping(MethodParamPartsMapping map);
	MethodParamPartsMapping[] getMethodParamPartsMappings();
	WSDLReturnValueMapping getWSDLReturnValueMapping();
	void setWSDLReturnValueMapping(WSDLReturnValueMapping wsdlReturnValueMapping);
	String getWrappedElement();
	/**
	 * The wrapped element is held as a String, although the setter's parameter is called qname.
	 */
	void setWrappedElement(String qname);
}
