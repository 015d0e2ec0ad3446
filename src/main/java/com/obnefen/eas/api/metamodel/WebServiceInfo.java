/*
 * Declares what web service descriptions and references share: the Java-to-WSDL mapping model,
 * display name, icons, the JAX-RPC mapping and WSDL file names, and read access to the enclosing
 * module.
 */
package com.obnefen.eas.api.metamodel;

/**
 * Model interface of AbstractWebServiceInfo.
 */
public interface WebServiceInfo extends J2EEComponent {
	void setJavaWSDLMapping(JavaWSDLMapping mapping);
	JavaWSDLMapping getJavaWSDLMapping();
	void setDisplayName(String displayName);
	String getDisplayName();
	void setLargeIcon(String icon);
	String getLargeIcon();
	void setSmallIcon(String icon);
	String getSmallIcon();
	void setJAXRPCMappingFile(String filename);
	String getJAXRPCMappingFile();
	void setWSDLFile(String filename);
	String getWSDLFile();
	J2EEModule getParentJ2EEModule();
}
