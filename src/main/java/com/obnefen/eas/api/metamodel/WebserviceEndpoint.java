/*
 * Declares the endpoint settings of one port component: address URI, authentication method, realm
 * and transport guarantee can be set, while context root and mapping are only read here.
 */
package com.obnefen.eas.api.metamodel;

/**
 * Model interface of DefaultWebserviceEndpoint.
 */
public interface WebserviceEndpoint extends ModelElement {
	void setPortComponentName(String portComponentName);
	String getPortComponentName();
	void setEndpointAddressURI(String endpointAddressUri);
	String getEndpointAddressURI();
	String getContextRoot();
	String getMapping();
	String getAuthMethod();
	String getTransportGuarantee();
	void setAuthMethod(String authMethod);
	void setTransportGuarantee(String transportGuarantee);
	String getRealm();
	void setRealm(String realm);
}
