/*
 * Collects a Java-to-WSDL mapping for one WSDL file name: exception, package, Java-XML type,
 * service endpoint interface and service interface mappings, each added one at a time and read
 * back as an array.
 */
package com.obnefen.eas.api.metamodel;

import java.util.Map;

/**
 * Model interface of DefaultJavaWSDLMapping.
 */
public interface JavaWSDLMapping extends XMLNamespaceAwareNamespace {
	void addExceptionMapping(ExceptionMapping exceptionMapping);
	void addPackageMapping(PackageMapping packageMapping);
	void addJavaXMLTypeMapping(JavaXMLTypeMapping javaXMLTypeMapping);
	void addServiceEndpointInterfaceMapping(ServiceEndpointInterfaceMapping serviceEndpointInterfaceMapping);
	void addServiceInterfaceMapping(ServiceInterfaceMapping serviceInterfaceMapping);
	ExceptionMapping[] getExceptionMappings();
	PackageMapping[] getPackageMappings();
	/**
	 * Returns an untyped Map next to the PackageMapping array; this interface does not fix its key
	 * and value types.
	 */
	Map getNamespace2PackageMap();
	JavaXMLTypeMapping[] getJavaXMLTypeMappings();
	ServiceEndpointInterfaceMapping[] getServiceEndpointInterfaceMappings();
	ServiceInterfaceMapping[] getServiceInterfaceMappings();
	String getWsdlFileName();
	void setWsdlFileName(String wsdlFileName);
}
