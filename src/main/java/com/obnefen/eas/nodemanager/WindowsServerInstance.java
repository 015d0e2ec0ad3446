/*
 * ServerInstance for Windows whose start returns -1 and whose stop and kill return false without
 * touching any process.
 */
package com.obnefen.eas.nodemanager;

public class WindowsServerInstance extends BaseServerInstance
{
	
	public WindowsServerInstance()
	{
	}
	
	public WindowsServerInstance(ServerConfiguration serverConfiguration)
	{

	}
	
	public int start()
	{
		return -1;
	}
	
	public boolean stop(int pid)
	{
		return false;
	}

	public boolean kill(int pid)
	{
		return false;	
	}
 
}
