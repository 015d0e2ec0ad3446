/*
 * Root of a resource adapter module: vendor, EIS type, version and licence flag, its config
 * properties and security permissions, the resource adapter class, and its inbound and outbound
 * adapter parts.
 */
package com.obnefen.eas.api.metamodel;

/**
 * Model interface of DefaultConnector.
 */
public interface Connector extends J2EEModule, ConnectorConfigPropertyHolder {
	void setVendorName(String vendorName);
	String getVendorName();
	void setEISType(String eisType);
	String getEISType();
	void setVersion(String version);
	String getVersion();
	void setLicenseRequired(boolean licenseRequired);
	boolean getLicenseRequired();
	ConfigProperty[] getConfigProperties();
	SecurityPermission[] getSecurityPermissions();
	Class getResourceAdapterClass();
	void setResourceAdapterClass(Class resourceAdapterClass);
	InboundResourceAdapter getInboundResourceAdapter();
	OutboundResourceAdapter getOutboundResourceAdapter();
}
