/*
 * Holds the settings for one server process: install and domain paths, debug and devel flags, a
 * naming port, lists of VM properties and defines, and domain, server and node names. Two getters
 * fill in defaults when a value is unset: the server name falls back to the instance name, and the
 * command is built from the domain dir. Both lists start empty. The set methods replace the list
 * object, and the add and clear methods act on whichever list is current, so setting a list to
 * null makes them throw NullPointerException.
 */
package com.obnefen.eas.nodemanager;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class ServerConfiguration
{
	private String instanceName;
	private String installDir;
	private String domainDir;
	private String easCommand;
	private boolean debug = false;
	private boolean devel = false;
	/**
	 * Starts at -1 until setNamingPort is called; -1 is not a valid port.
	 */
	private int namingPort = -1;
	private List vmprops;
	private List defines;
	private String domain;
	private String server;
	private String node;
	private int pid = -1;
	
	public ServerConfiguration()
	{
		vmprops = new ArrayList();
		defines = new ArrayList();
	}

    
	public String getInstanceName()
	{
		return instanceName;
	}

	public void setInstanceName(String instanceName)
	{
		this.instanceName = instanceName;	
	}
	
	public String getInstallDir()
	{
		return installDir;
	}

	public void setInstallDir(String installDir)
	{
		this.installDir = installDir;	
	}

	public String getDomainDir()
	{
		return domainDir;
	}

	public void setDomainDir(String serverDir)
	{
		this.domainDir = serverDir;	
	}

	public boolean getDebug()
	{
		return debug;
	}

	public void setDebug(boolean debug)
	{
		this.debug = debug;	
	}

	public boolean getDevel()
	{
		return devel;
	}

	public void setDevel(boolean devel)
	{
		this.devel = devel;	
	}

	public int getNamingPort()
	{
		return namingPort;
	}

	public void setNamingPort(int namingPort)
	{
		this.namingPort = namingPort;	
	}

	/**
	 * Returns the live list, not a copy, so changes a caller makes to it show up in getArgs of a
	 * server instance.
	 */
	public List getVmprops()
	{
		return vmprops;
	}

	public void setVmprops(List vmprops)
	{
		this.vmprops = vmprops;	
	}

	public void addVmprop(String vmprop)
	{
		vmprops.add(vmprop);	
	}

	public void clearVmprops()
	{
		vmprops.clear();	
	}

	public List getDefines()
	{
		return defines;
	}

	public void setDefines(List defines)
	{
		this.defines = defines;	
	}

	public void addDefine(String define)
	{
		defines.add(define);	
	}
	
    public void clearDefines()
    {
        defines.clear();    
    }

	public String getDomain()
	{
		return domain;
	}

	public void setDomain(String domain)
	{
		this.domain = domain;	
	}
	
	/**
	 * With server unset and instance name "i1", this returns "i1". An explicit server name always
	 * wins, even an empty one.
	 */
	public String getServer()
	{
		if(server != null)
		{
			return server;
		}
		
		return instanceName;
	}

	public void setServer(String server)
	{
		this.server= server;	
	}

	public String getNode()
	{
		return node;
	}

	public void setNode(String node)
	{
		this.node = node;	
	}

	/**
	 * Without an explicit command, one is built from the domain dir. For example, "/opt/d" gives
	 * "/opt/d/bin/obnefen" on UNIX, and an unset domain dir gives "null/bin/obnefen".
	 */
	public String getEasCommand()
	{
		if(easCommand != null)
		{
			return easCommand;
		}
		
		return getDomainDir()+File.separator+"bin"+File.separator+"obnefen";
	}

	public void setEasCommand(String easCommand)
	{
		this.easCommand = easCommand;	
	}
	
	/**
	 * Reads through the getters, so the server line and the EAS_COMMAND line show the fallback
	 * values. The flags, port and lists are not included.
	 */
	public String toString()
	{
		StringBuffer value = new StringBuffer();
		
		value.append("Instance name: ");
		value.append(getInstanceName());
		value.append("\nOBNEFEN_INSTALL_DIR: ");
		value.append(getInstallDir());
		value.append("\nOBNEFEN_DOMAIN_DIR: ");
		value.append(getDomainDir());
		value.append("\nEAS_COMMAND: ");
		value.append(getEasCommand());
		value.append("\nDomain name: ");
		value.append(getDomain());
		value.append("\nServer name: ");
		value.append(getServer());
		value.append("\nNode name: ");
		value.append(getNode());
		
		return value.toString();
	}
}
