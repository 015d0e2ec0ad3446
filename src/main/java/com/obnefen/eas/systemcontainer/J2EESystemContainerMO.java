/*
 * Management object that exposes one DefaultSystemContainer to a JMX MBeanServer. The server and
 * object name are handed to the superclass constructor. Every operation and attribute forwards
 * straight to the wrapped container; the state is first converted from kernlet numbering to
 * StateManageable numbering, and the naming host and port come from Util. removeAllContent
 * unregisters the MBeans that belong to this container on this server.
 */
package com.obnefen.eas.systemcontainer;

import com.obnefen.eas.api.management.servermodel.J2EESystemContainerImpl;
import com.obnefen.eas.util.Util;

import java.rmi.RemoteException;
import java.util.Map;

import javax.management.InstanceAlreadyExistsException;
import javax.management.JMException;
import javax.management.MBeanRegistrationException;
import javax.management.MBeanServer;
import javax.management.NotCompliantMBeanException;
import javax.management.ObjectName;

public class J2EESystemContainerMO
	extends J2EESystemContainerImpl
	implements J2EESystemContainerMOMBean
{
	/**
	 * The container all calls forward to. It is set once in the constructor and never checked for
	 * null.
	 */
	protected DefaultSystemContainer systemContainer;
	
	protected J2EESystemContainerMO
	( DefaultSystemContainer systemContainer, MBeanServer mbeanServer, ObjectName objectName )
		throws NotCompliantMBeanException, InstanceAlreadyExistsException, MBeanRegistrationException, RemoteException
	{
		super( mbeanServer, objectName );
		// Assigned only after super returns, so anything the superclass constructor calls back on
		// this object still sees systemContainer as null.
		this.systemContainer = systemContainer;
	}

	/**
	 * Builds the pattern "J2EESystemContainer=<name>,J2EEServer=<server>,*" and passes it to
	 * unregister. For the name "sc1" on server "srv" this gives
	 * "J2EESystemContainer=sc1,J2EEServer=srv,*". The trailing ",*" makes it a JMX property-list
	 * pattern, matching names that have these two keys plus any others.
	 */
	protected void removeAllContent()
		throws RemoteException, JMException
	{
		String serverName = com.obnefen.eas.util.Util.getServerName();
		unregister
		(
			new StringBuffer( "J2EESystemContainer=" )
			.append( objectName.getKeyProperty("name") )
			.append( ",J2EEServer=" )
			.append( serverName )
			.append( ",*" )
			.toString()
		);
	}

	/**
	 * The container's kernlet state is mapped to a StateManageable state by the servermodel Util
	 * before it is returned.
	 */
	public int getState()
		throws RemoteException
	{
		return com.obnefen.eas.api.management.servermodel.Util.convertKernletStateToStateManageable
		(
			systemContainer.getState()
		);
	}

	public long getStartTime()
		throws RemoteException
	{
		return systemContainer.getStartTime();
	}

	public void start()
		throws RemoteException, Exception
	{
		systemContainer.start();
	}

	/**
	 * Does not recurse separately: it makes the same single start call as start().
	 */
	public void startRecursive()
		throws RemoteException, Exception
	{
		// Same as start()
		systemContainer.start();
	}

	public void stop()
		throws RemoteException, Exception
	{
		systemContainer.stop();
	}

	public void restart()
		throws RemoteException, Exception
	{
		systemContainer.restart();
	}

	/**
	 * Delegates to the container's own remove(), not to
	 * DefaultSystemManager.removeSystemContainer.
	 */
	public void remove()
		throws RemoteException, Exception
	{
		systemContainer.remove();
	}

	public Map getEnvEntries()
	{
		return systemContainer.getEnvEntries();
	}

	public void addLibraryToClassPath(String fileName, boolean shared) throws Exception
	{
		systemContainer.addLibraryToClassPath(fileName, shared);
	}	

	public void setDescription(String description) 
	{
		systemContainer.setDescription(description);
	}
	
	public String getDescription() 
	{
		return systemContainer.getDescription();
	}

	public String getNamingHostAndPort()
	{
		return Util.getLocalHost() + ":" + Util.getServerPort();
	}

	public void setSecurityRealm(String securityRealm)
	{
		systemContainer.setSecurityRealm( securityRealm );
	}
	
	public void setVolumeInflateStrategy(String volumeInflateStrategy)
	{
		systemContainer.setVolumeInflateStrategy( volumeInflateStrategy);
	}


	public String getSecurityRealm()
	{
		return systemContainer.getSecurityRealm();
	}
	
	public String getVolumeInflateStrategy()
	{
		return systemContainer.getVolumeInflateStrategy();
	}

	public void setFileMonitoringEnabled(boolean fileMonitoringEnabled)
	{
		systemContainer.setFileMonitoringEnabled(fileMonitoringEnabled);
	}
	
	public boolean isFileMonitoringEnabled() 
	{
		return systemContainer.isFileMonitoringEnabled();
	}

	public void setFileMonitoringInterval(int fileMonitoringInterval)
	{
		systemContainer.setFileMonitoringInterval(fileMonitoringInterval);
	}
	
	public int getFileMonitoringInterval() 
	{
		return systemContainer.getFileMonitoringInterval();
	}

	public void setContainerRunLevel(int runLevel)
	{
		systemContainer.setContainerRunLevel(runLevel);
	}
	
	public int getContainerRunLevel() 
	{
		return systemContainer.getContainerRunLevel();
	}

	public void setKernelContainer(boolean kernelContainer)
	{
		systemContainer.setKernelContainer(kernelContainer);
	}
	
	public boolean isKernelContainer() 
	{
		return systemContainer.isKernelContainer();
	}

	/**
	 * The int is passed through without checking it against the four defined levels.
	 */
	public void setClassLoaderIsolationLevel(int classLoaderIsolationLevel)
	{
		systemContainer.setClassLoaderIsolationLevel(classLoaderIsolationLevel);
	}
	
	public int getClassLoaderIsolationLevel() 
	{
		return systemContainer.getClassLoaderIsolationLevel();
	}

}
