package com.obnefen.eas.util;

import com.obnefen.eas.api.tools.ManagementCommandLog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Properties;

/**
 * The version of a domain image: &lt;domain dir&gt;/version.properties holds the major, minor and
 * build number of the server that created the domain (read back by VersionInfo).
 */
public class VersionUtil
{
	/**
	 * A domain is valid for a server of the same major and minor version. A domain without a
	 * version, or a server whose version is not a release number, is accepted with a warning.
	 */
	public static boolean isDomainValid(String serverVersion, ManagementCommandLog log)
	{
		VersionInfo info = new VersionInfo(serverVersion);

		if (info.domainMajorVersion == 0 || info.serverMajorVersion == 0)
		{
			log.warn("Domain version " + info.getDomainVersion() + " cannot be checked against server version " + serverVersion);
			return true;
		}

		if (info.domainMajorVersion != info.serverMajorVersion || info.domainMinorVersion != info.serverMinorVersion)
		{
			log.error("Domain version " + info.getDomainVersion() + " does not match server version " + serverVersion
					+ ". Create the domain with this server version.");
			return false;
		}
		return true;
	}

	public static String getDomainVersion()
	{
		return new VersionInfo(Util.getVersion()).getDomainVersion();
	}

	/**
	 * Writes this server's version (e.g. 4.1.40 as major=4, minor=1, build=40) to the file.
	 */
	public static void storeVersionProperties(File file) throws IOException
	{
		String[] parts = Util.getVersion().split("\\.");
		Properties props = new Properties();
		props.setProperty("major", parts[0]);
		props.setProperty("minor", parts.length > 1 ? parts[1] : "0");
		props.setProperty("build", parts.length > 2 ? parts[2] : "0");

		OutputStream out = new FileOutputStream(file);
		try
		{
			props.store(out, "Domain version");
		}
		finally
		{
			out.close();
		}
	}
}
