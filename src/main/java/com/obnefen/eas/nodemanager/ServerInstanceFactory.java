/*
 * Creates ServerInstance objects, either without a configuration or bound to a given one.
 */
package com.obnefen.eas.nodemanager;

public interface ServerInstanceFactory 
{
	public ServerInstance createServerInstance();

	public ServerInstance createServerInstance(ServerConfiguration serverConfiguration);
	
}
