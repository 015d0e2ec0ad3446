/*
 * Declares a web service description that gathers port components one at a time and records where
 * its WSDL is published.
 */
package com.obnefen.eas.api.metamodel;

/**
 * Model interface of DefaultWebService.
 */
public interface WebService extends WebServiceInfo {
	void addPortComponent(PortComponent portComponent);
	PortComponent[] getPortComponents();
	String getWsdlPublishLocation();
	void setWsdlPublishLocation(String wsdlPublishLocation);
}
