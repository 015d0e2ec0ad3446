/*
 * Settings for deploying an input archive to a named system. The application is given by name,
 * version and type, with a bundle directory, a descriptor name and a Properties set. Flags switch
 * activation, IIOP, JSP compilation, in-place client and server, XML validation and restart.
 */
package com.obnefen.eas.api.tools;

/** <pre>
 * State: EarDeployCommand
 *
 *   appName
 *   bundleDir
 *   descriptor
 *   inputArchive
 *   systemName
 *   type
 *   version
 *
 *   <strong>EnableOption</strong>
 *
 *   , activation
 *   , iiop
 *   , jspCompilation
 *   , inplaceClient
 *   , inplaceServer
 *   , xmlValidation
 *   , restart
 *
 *   create
 *
 *     execute
 *     finanlly reset
 */
public interface ArchiveDeployCommand extends ManagementCommand
{
	// getters and setters
	public boolean isActivation();

	public java.lang.String getAppName();

	public java.io.File getBundleDir();

	public java.lang.String getDescriptor();

	public boolean isIiop();

	public boolean isInplaceClient();

	public boolean isInplaceServer();

	public java.io.File getInputArchive();

	public boolean isJspCompilation();

	public boolean isRestart();

	/**
	 * The target system of the deploy; the cluster variant has a cluster name here instead.
	 */
	public java.lang.String getSystemName();

	public java.lang.String getType();

	public java.lang.String getVersion();

	public boolean isXmlValidation();

	// /manage:type = list and name = properties
	public java.util.Properties getProperties();

	public void setActivation(boolean b);

	public void setAppName(java.lang.String str);

	public void setBundleDir(java.io.File file);

	public void setDescriptor(java.lang.String str);

	public void setIiop(boolean b);

	public void setInplaceClient(boolean b);

	public void setInplaceServer(boolean b);

	public void setInputArchive(java.io.File file);

	public void setJspCompilation(boolean b);

	public void setRestart(boolean b);

	public void setSystemName(java.lang.String str);

	public void setType(java.lang.String str);

	public void setVersion(java.lang.String str);

	public void setXmlValidation(boolean b);

	/**
	 * Paired with getProperties, declared just above the setters.
	 */
	public void setProperties(java.util.Properties props);

	/**
	 * Write-only through this interface: no matching getter is declared, so callers cannot read
	 * the flag back here.
	 */
	public void setBundleInClient(boolean b);
}
