package com.obnefen.eas.http;

import com.obnefen.eas.api.management.model.J2EEManagedObject;

import java.rmi.RemoteException;

import javax.management.JMException;

/**
 * Management interface of one named HTTP endpoint (j2eeType=HTTPEndpoint). A change takes
 * effect at once: the endpoint is opened again with the new settings.
 */
public interface HTTPEndpointMOMBean extends J2EEManagedObject
{
	public String getName();

	public String getDescription();

	public void setDescription(String description);

	public String getVirtualHost();

	public void setVirtualHost(String virtualHost);

	public String getDefaultHost();

	public void setDefaultHost(String defaultHost);

	public boolean isHttpEnabled();

	public void setHttpEnabled(boolean httpEnabled);

	public Integer getHttpPort();

	public void setHttpPort(Integer httpPort);

	public Integer getHttpBacklog();

	public void setHttpBacklog(Integer httpBacklog);

	public boolean isHttpsEnabled();

	public void setHttpsEnabled(boolean httpsEnabled);

	public Integer getHttpsPort();

	public void setHttpsPort(Integer httpsPort);

	public Integer getHttpsBacklog();

	public void setHttpsBacklog(Integer httpsBacklog);

	public boolean isAjpv13Enabled();

	public void setAjpv13Enabled(boolean ajpv13Enabled);

	public String getKeystoreName();

	public void setKeystoreName(String keystoreName);

	public String getTruststoreName();

	public void setTruststoreName(String truststoreName);

	public String getSslProtocol();

	public void setSslProtocol(String sslProtocol);

	public boolean isRequireConfidentiality();

	public void setRequireConfidentiality(boolean requireConfidentiality);

	public boolean isRequireIntegrity();

	public void setRequireIntegrity(boolean requireIntegrity);

	public boolean isRequireTrustInClient();

	public void setRequireTrustInClient(boolean requireTrustInClient);

	public boolean isRequireTrustInServer();

	public void setRequireTrustInServer(boolean requireTrustInServer);

	/**
	 * Returns the SSL settings to the server's defaults.
	 */
	public void clearSSLConfiguration();

	/**
	 * Closes the endpoint and removes it from the configuration.
	 */
	public void remove() throws RemoteException, JMException;
}
