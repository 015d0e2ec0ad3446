/*
 * Links an array of portlet components to a transport guarantee, with display names both per
 * language, through HasMultiLangDisplayName, and without one.
 */
package com.obnefen.eas.api.metamodel;

/**
 * Model interface of DefaultPortletSecurityConstraint.
 */
public interface PortletSecurityConstraint extends ModelElement, HasMultiLangDisplayName {
	void setPortletComponents(PortletComponent[] portletComponents);
	PortletComponent[] getPortletComponents();
	String getTransportGuarantee();
	void setTransportGuarantee(String transportGuarantee);
	String getDisplayName(String lang);
	String getDisplayName();
	void setDisplayName(String displayName);
}
