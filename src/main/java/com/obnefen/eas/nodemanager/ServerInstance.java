/*
 * Contract for launching a server process from a ServerConfiguration, and for stopping or killing
 * it by the pid that start returned.
 */
package com.obnefen.eas.nodemanager;

public interface ServerInstance 
{
	/**
	 * 
	 * @return	pid of spawned process
	 */
	public int start();
	
	public boolean stop(int pid);

	public boolean kill(int pid);

	public ServerConfiguration getServerConfiguration();

	public void setServerConfiguration(ServerConfiguration serverConfiguration);

}
