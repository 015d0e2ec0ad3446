/*
 * Holds one HTTP endpoint's settings in memory and, once it has a preferences node, mirrors every
 * change into it. It is built either with explicit settings and a node, which the constructor
 * writes out, or with null settings that configure then fills from a node. loadAndRegister hands
 * it to HTTPKernlet; after that most setters store the value, send an attribute-change
 * notification and call addEndpoint again, which closes and reopens the endpoint if the kernlet
 * runs. SSL settings start from system properties and are overridden only by keys present in the
 * node. remove deletes the node, closes the endpoint and unregisters the MBean.
 */
package com.obnefen.eas.http;

import com.obnefen.eas.api.management.servermodel.J2EEResourceImpl;
import com.obnefen.eas.util.prefs.ObnefenPreferences;

import java.rmi.RemoteException;

import javax.management.InstanceAlreadyExistsException;
import javax.management.JMException;
import javax.management.MBeanRegistrationException;
import javax.management.MBeanServer;
import javax.management.NotCompliantMBeanException;
import javax.management.ObjectName;

import org.apache.log4j.Category;

/**
 * Managed object of one named HTTP endpoint. Its settings are kept in its node below the HTTP
 * kernlet's "endpoints" node; the HTTP kernlet opens the endpoint from them.
 */
public class HTTPEndpointMO extends J2EEResourceImpl implements HTTPEndpointMOMBean
{
	private static final Category log = Category.getInstance(HTTPEndpointMO.class);

	/**
	 * Null until configure runs or the constructor is given them; until then the setters change
	 * only the in-memory value.
	 */
	protected ObnefenPreferences preferences;
	/**
	 * The kernlet that opens, reopens and closes this endpoint; it is kept out of serialization
	 * with the transient modifier.
	 */
	protected transient HTTPKernlet httpKernlet;
	/**
	 * True from loadAndRegister until remove; changed only reopens the endpoint while it is set,
	 * so edits made before loading stay in memory and preferences.
	 */
	protected boolean loaded;

	private String name;
	private String description;
	private String virtualHost;
	private String defaultHost;
	private boolean httpEnabled;
	/**
	 * Port and backlog fields use null for unset: the kernlet skips a protocol whose port is null,
	 * and a null backlog leaves the TCP endpoint's backlog untouched.
	 */
	private Integer httpPort;
	private Integer httpBacklog;
	private boolean httpsEnabled;
	private Integer httpsPort;
	private Integer httpsBacklog;
	private boolean ajpv13Enabled;
	/**
	 * Only configure sets this, from the "ajpv13Port" key; the constructor leaves it null and
	 * there is no setter.
	 */
	private Integer ajpv13Port;
	private String keystoreName;
	private String truststoreName;
	private String sslProtocol;
	private boolean requireConfidentiality;
	private boolean requireIntegrity;
	private boolean requireTrustInClient;
	private boolean requireTrustInServer;

	/**
	 * With preferences the given settings are written to them; without, configure reads them later.
	 * Without an MBean server the object is exported but not registered; registerWithMBeanServer
	 * registers it later.
	 */
	public HTTPEndpointMO(MBeanServer mbeanServer, ObjectName objectName, String name, String description,
						  String virtualHost, String defaultHost,
						  boolean httpEnabled, Integer httpPort, Integer httpBacklog,
						  boolean httpsEnabled, Integer httpsPort, Integer httpsBacklog,
						  boolean ajpv13Enabled, ObnefenPreferences preferences, HTTPKernlet httpKernlet)
		throws NotCompliantMBeanException, InstanceAlreadyExistsException, MBeanRegistrationException, RemoteException
	{
		super();
		this.objectName = objectName;
		this.httpKernlet = httpKernlet;
		this.name = name;
		this.description = description;
		this.virtualHost = virtualHost;
		this.defaultHost = defaultHost;
		this.httpEnabled = httpEnabled;
		this.httpPort = httpPort;
		this.httpBacklog = httpBacklog;
		this.httpsEnabled = httpsEnabled;
		this.httpsPort = httpsPort;
		this.httpsBacklog = httpsBacklog;
		this.ajpv13Enabled = ajpv13Enabled;
		// The constructor takes no SSL arguments, so the SSL fields start from the system-property
		// defaults.
		clearSSLFields();
		// The field is assigned before the puts because put does nothing while preferences is
		// null; with null preferences nothing is written.
		if (preferences != null) {
			this.preferences = preferences;
			// put removes the key for a null value, so a null description leaves no key rather
			// than a stored "null".
			put("name", name);
			put("description", description);
			put("virtualHost", virtualHost);
			put("defaultHost", defaultHost);
			// Booleans are written with putBoolean, which getBoolean in configure reads back.
			preferences.putBoolean("httpEnabled", httpEnabled);
			put("httpPort", httpPort);
			put("httpBacklog", httpBacklog);
			preferences.putBoolean("httpsEnabled", httpsEnabled);
			put("httpsPort", httpsPort);
			put("httpsBacklog", httpsBacklog);
			preferences.putBoolean("ajpv13Enabled", ajpv13Enabled);
		}
		// The object name may be null, as in the kernlet's fallback path without management.
		exportAndRegisterWithMBeanServer(mbeanServer, objectName);
	}

	/**
	 * Reads the settings from the endpoint's node; the node's name is the default of the
	 * endpoint's name.
	 */
	public void configure(ObnefenPreferences preferences)
	{
		this.preferences = preferences;
		// The node's own name is the default, so node endpoints/web without a "name" key yields an
		// endpoint named "web", which is also its key in the kernlet.
		name = preferences.get("name", preferences.name());
		description = preferences.get("description", null);
		virtualHost = preferences.get("virtualHost", null);
		defaultHost = preferences.get("defaultHost", null);
		// Defaults: plain HTTP on, HTTPS off, AJP13 off.
		httpEnabled = preferences.getBoolean("httpEnabled", true);
		// Missing or blank port and backlog keys become null, so that protocol is later skipped or
		// its backlog left unchanged.
		httpPort = getInteger("httpPort");
		httpBacklog = getInteger("httpBacklog");
		httpsEnabled = preferences.getBoolean("httpsEnabled", false);
		httpsPort = getInteger("httpsPort");
		httpsBacklog = getInteger("httpsBacklog");
		ajpv13Enabled = preferences.getBoolean("ajpv13Enabled", false);
		ajpv13Port = getInteger("ajpv13Port");
		// Resets to the system defaults first, so each get below falls back to them; for example,
		// with no "keystoreName" key and the system property obnefen.security.keystore.name unset,
		// the name is "defaultkeystore".
		clearSSLFields();
		keystoreName = preferences.get("keystoreName", keystoreName);
		truststoreName = preferences.get("truststoreName", truststoreName);
		sslProtocol = preferences.get("sslProtocol", sslProtocol);
		requireConfidentiality = preferences.getBoolean("requireConfidentiality", requireConfidentiality);
		requireIntegrity = preferences.getBoolean("requireIntegrity", requireIntegrity);
		requireTrustInClient = preferences.getBoolean("requireTrustInClient", requireTrustInClient);
		requireTrustInServer = preferences.getBoolean("requireTrustInServer", requireTrustInServer);
	}

	/**
	 * Hands the endpoint to the HTTP kernlet, which opens it when it runs.
	 */
	public void loadAndRegister()
	{
		// Set before the kernlet call so later setter changes reopen the endpoint; the kernlet
		// keys it by getName, so the name must already be set.
		loaded = true;
		httpKernlet.addEndpoint(this);
	}

	public void remove() throws RemoteException, JMException
	{
		// The node is removed first; if that fails a RemoteException is thrown and the endpoint
		// stays open and registered.
		if (preferences != null) {
			try {
				preferences.removeNode();
			} catch (Exception e) {
				log.error("Unable to remove the configuration of endpoint " + name, e);
				throw new RemoteException("Unable to remove the configuration of endpoint " + name, e);
			}
		}
		// Closes the endpoint's TCP listeners and drops it from the kernlet; clearing loaded
		// afterwards keeps later setter calls from reopening it.
		httpKernlet.removeEndpoint(name);
		loaded = false;
		unregister();
	}

	private Integer getInteger(String key)
	{
		String value = preferences.get(key, null);
		if (value == null || value.trim().length() == 0) {
			return null;
		}
		// Surrounding spaces are ignored, " 8080 " gives 8080; a non-numeric value throws
		// NumberFormatException out of configure, which the kernlet's init turns into a failed
		// start.
		return Integer.valueOf(value.trim());
	}

	private void put(String key, Object value)
	{
		if (preferences == null) {
			return;
		}
		if (value == null) {
			preferences.remove(key);
		} else {
			// Values are stored through toString, so an Integer 8080 is stored as "8080" and read
			// back by getInteger.
			preferences.put(key, value.toString());
		}
	}

	/**
	 * Opens the endpoint again with the changed setting.
	 */
	private void changed(String attribute)
	{
		if (loaded) {
			// addEndpoint closes the current listeners under this name and opens new ones when the
			// kernlet runs; the notification below is sent whether or not the endpoint is loaded.
			httpKernlet.addEndpoint(this);
		}
		sendAttributeChangedNotification(attribute);
	}

	private void clearSSLFields()
	{
		keystoreName = System.getProperty("obnefen.security.keystore.name", "defaultkeystore");
		truststoreName = System.getProperty("obnefen.security.truststore.name", "defaulttruststore");
		sslProtocol = System.getProperty("obnefen.ssl.protocol", "TLS");
		// Boolean.getBoolean is true only when the system property exists and equals "true",
		// ignoring case.
		requireConfidentiality = Boolean.getBoolean("obnefen.ssl.require_confidentiality");
		requireIntegrity = Boolean.getBoolean("obnefen.ssl.require_integrity");
		requireTrustInClient = Boolean.getBoolean("obnefen.ssl.require_trust_in_client");
		requireTrustInServer = Boolean.getBoolean("obnefen.ssl.require_trust_in_server");
	}

	public void clearSSLConfiguration()
	{
		clearSSLFields();
		// Removing the keys makes a later configure fall back to the system defaults too, not just
		// this in-memory reset.
		if (preferences != null) {
			preferences.remove("keystoreName");
			preferences.remove("truststoreName");
			preferences.remove("sslProtocol");
			preferences.remove("requireConfidentiality");
			preferences.remove("requireIntegrity");
			preferences.remove("requireTrustInClient");
			preferences.remove("requireTrustInServer");
		}
		changed("sslConfiguration");
	}

	/**
	 * There is no setter; the name is the key under which the kernlet tracks this endpoint.
	 */
	public String getName() { return name; }

	public String getDescription() { return description; }

	public void setDescription(String description)
	{
		this.description = description;
		put("description", description);
		// Only a notification: a description change does not reopen the endpoint.
		sendAttributeChangedNotification("description");
	}

	public String getVirtualHost() { return virtualHost; }

	public void setVirtualHost(String virtualHost)
	{
		this.virtualHost = virtualHost;
		put("virtualHost", virtualHost);
		changed("virtualHost");
	}

	public String getDefaultHost() { return defaultHost; }

	public void setDefaultHost(String defaultHost)
	{
		this.defaultHost = defaultHost;
		put("defaultHost", defaultHost);
		changed("defaultHost");
	}

	public boolean isHttpEnabled() { return httpEnabled; }

	public void setHttpEnabled(boolean httpEnabled)
	{
		this.httpEnabled = httpEnabled;
		// Stored as the string "true" or "false", which getBoolean in configure reads back.
		put("httpEnabled", String.valueOf(httpEnabled));
		changed("httpEnabled");
	}

	public Integer getHttpPort() { return httpPort; }

	public void setHttpPort(Integer httpPort)
	{
		this.httpPort = httpPort;
		// A null port removes the key; with plain HTTP enabled the kernlet then logs the missing
		// port and opens no plain listener for this endpoint.
		put("httpPort", httpPort);
		changed("httpPort");
	}

	public Integer getHttpBacklog() { return httpBacklog; }

	public void setHttpBacklog(Integer httpBacklog)
	{
		this.httpBacklog = httpBacklog;
		put("httpBacklog", httpBacklog);
		changed("httpBacklog");
	}

	public boolean isHttpsEnabled() { return httpsEnabled; }

	public void setHttpsEnabled(boolean httpsEnabled)
	{
		this.httpsEnabled = httpsEnabled;
		put("httpsEnabled", String.valueOf(httpsEnabled));
		changed("httpsEnabled");
	}

	public Integer getHttpsPort() { return httpsPort; }

	public void setHttpsPort(Integer httpsPort)
	{
		this.httpsPort = httpsPort;
		put("httpsPort", httpsPort);
		changed("httpsPort");
	}

	public Integer getHttpsBacklog() { return httpsBacklog; }

	public void setHttpsBacklog(Integer httpsBacklog)
	{
		this.httpsBacklog = httpsBacklog;
		put("httpsBacklog", httpsBacklog);
		changed("httpsBacklog");
	}

	public boolean isAjpv13Enabled() { return ajpv13Enabled; }

	public void setAjpv13Enabled(boolean ajpv13Enabled)
	{
		this.ajpv13Enabled = ajpv13Enabled;
		put("ajpv13Enabled", String.valueOf(ajpv13Enabled));
		changed("ajpv13Enabled");
	}

	/**
	 * The endpoint's own AJP13 port, or null for the port of the HTTP resource.
	 */
	Integer getAjpv13Port() { return ajpv13Port; }

	/**
	 * The SSL getters are read by the kernlet's HTTPS creator each time the endpoint opens, so a
	 * change applies to the reopened listener.
	 */
	public String getKeystoreName() { return keystoreName; }

	public void setKeystoreName(String keystoreName)
	{
		this.keystoreName = keystoreName;
		put("keystoreName", keystoreName);
		changed("keystoreName");
	}

	public String getTruststoreName() { return truststoreName; }

	public void setTruststoreName(String truststoreName)
	{
		this.truststoreName = truststoreName;
		put("truststoreName", truststoreName);
		changed("truststoreName");
	}

	public String getSslProtocol() { return sslProtocol; }

	public void setSslProtocol(String sslProtocol)
	{
		this.sslProtocol = sslProtocol;
		put("sslProtocol", sslProtocol);
		changed("sslProtocol");
	}

	public boolean isRequireConfidentiality() { return requireConfidentiality; }

	public void setRequireConfidentiality(boolean requireConfidentiality)
	{
		this.requireConfidentiality = requireConfidentiality;
		put("requireConfidentiality", String.valueOf(requireConfidentiality));
		changed("requireConfidentiality");
	}

	public boolean isRequireIntegrity() { return requireIntegrity; }

	public void setRequireIntegrity(boolean requireIntegrity)
	{
		this.requireIntegrity = requireIntegrity;
		put("requireIntegrity", String.valueOf(requireIntegrity));
		changed("requireIntegrity");
	}

	public boolean isRequireTrustInClient() { return requireTrustInClient; }

	public void setRequireTrustInClient(boolean requireTrustInClient)
	{
		this.requireTrustInClient = requireTrustInClient;
		put("requireTrustInClient", String.valueOf(requireTrustInClient));
		changed("requireTrustInClient");
	}

	public boolean isRequireTrustInServer() { return requireTrustInServer; }

	public void setRequireTrustInServer(boolean requireTrustInServer)
	{
		this.requireTrustInServer = requireTrustInServer;
		put("requireTrustInServer", String.valueOf(requireTrustInServer));
		changed("requireTrustInServer");
	}
}
