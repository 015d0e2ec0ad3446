/*
 * Produces WindowsServerInstance objects, passing any given configuration to the matching
 * constructor.
 */
package com.obnefen.eas.nodemanager;

public class WindowsServerInstanceFactory implements ServerInstanceFactory
{

	public ServerInstance createServerInstance()
	{
		return new WindowsServerInstance();
	}

	public ServerInstance createServerInstance(ServerConfiguration serverConfiguration)
	{
		return new WindowsServerInstance(serverConfiguration);
	}

}
