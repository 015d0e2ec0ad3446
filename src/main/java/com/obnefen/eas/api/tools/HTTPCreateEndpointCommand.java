/*
 * Settings for creating an HTTP endpoint. It has a name, a description, a default host and a
 * virtual host. HTTP and HTTPS each have an enable flag, a port and a backlog, and AJP has only an
 * enable flag. SSL settings cover keystore and truststore names, a protocol, and four requirement
 * flags for confidentiality, integrity and trust in server or client. HTTPChangeEndpointCommand
 * extends this interface without adding members, so changing an endpoint uses the same state.
 */
package com.obnefen.eas.api.tools;

/** <pre>
 * State: HTTPCreateEndpointCommand
 *
 *   ajpEnabled bool,
 *   defaultHost string,
 *   description string,
 *   httpBacklog string,
 *   httpEnabled bool,
 *   httpPort string,
 *   httpsBacklog string,
 *   httpsEnabled bool,
 *   httpsPort string,
 *   name string,
 *   virtualHost string
 *
 *   create
 *
 *     execute
 *     finanlly reset
 */
public interface HTTPCreateEndpointCommand extends ManagementCommand
{
	// getters and setters
	public boolean isAjpEnabled();

	public java.lang.String getDefaultHost();

	public java.lang.String getDescription();

	/**
	 * Ports and backlogs are Strings here, so parsing them and checking their ranges is left to
	 * the implementation.
	 */
	public java.lang.String getHttpBacklog();

	public boolean isHttpEnabled();

	public java.lang.String getHttpPort();

	public java.lang.String getHttpsBacklog();

	public boolean isHttpsEnabled();

	public java.lang.String getHttpsPort();

	public java.lang.String getName();

	public java.lang.String getVirtualHost();

	public void setAjpEnabled(boolean b);

	public void setDefaultHost(java.lang.String str);

	public void setDescription(java.lang.String str);

	public void setHttpBacklog(java.lang.String str);

	public void setHttpEnabled(boolean b);

	public void setHttpPort(java.lang.String str);

	public void setHttpsBacklog(java.lang.String str);

	public void setHttpsEnabled(boolean b);

	public void setHttpsPort(java.lang.String str);

	public void setName(java.lang.String str);

	public void setVirtualHost(java.lang.String str);

	/**
	 * Keystore and truststore are given by name, not as Files.
	 */
	public void setKeystoreName(String keystoreName);

	public String getKeystoreName();

	public void setTruststoreName(String truststoreName);

	public String getTruststoreName();

	public void setSslProtocol(String sslProtocol);

	public String getSslProtocol();

	/**
	 * The four require flags are separate booleans with no rule tying them together in this
	 * interface.
	 */
	public void setRequireConfidentiality(boolean requireConfidentiality);

	public boolean isRequireConfidentiality();

	public void setRequireIntegrity(boolean requireIntegrity);

	public boolean isRequireIntegrity();

	public void setRequireTrustInServer(boolean requireTrustInServer);

	public boolean isRequireTrustInServer();

	public void setRequireTrustInClient(boolean requireTrustInClient);

	public boolean isRequireTrustInClient();
}
