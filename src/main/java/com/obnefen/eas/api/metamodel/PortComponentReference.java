/*
 * Refers to a port component by a link string and an endpoint interface name;
 * getPortComponentLinkValue returns a PortComponent object for the link.
 */
package com.obnefen.eas.api.metamodel;

/**
 * Model interface of DefaultPortComponentReference.
 */
public interface PortComponentReference extends ModelElement {
	void setServiceEndpointInterface(String serviceEndpointInterface);
	String getServiceEndpointInterface();
	void setPortComponentLink(String portComponentLink);
	String getPortComponentLink();
	PortComponent getPortComponentLinkValue();
}
