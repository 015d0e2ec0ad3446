/*
 * Produces UNIXShellServerInstance objects; the no-argument form leaves the configuration to be
 * set before start.
 */
package com.obnefen.eas.nodemanager;

public class UNIXShellServerInstanceFactory implements ServerInstanceFactory
{
	public ServerInstance createServerInstance()
	{
		return new UNIXShellServerInstance();
	}

	public ServerInstance createServerInstance(ServerConfiguration serverConfiguration)
	{
		return new UNIXShellServerInstance(serverConfiguration);
	}

}
