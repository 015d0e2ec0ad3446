/*
 * Creates a domain with DomainCreateTool, passing the base directory, domain name, server name,
 * the tool's form of the domain type, and a property set. The type defaults to "singleserver".
 * validate accepts only "singleserver", "multipleservers" and "cluster", and rejects a property
 * file that does not exist. execute loads that file over the system-property defaults, then
 * translates the type into the tool's constant before the call.
 */
package com.obnefen.eas.toolcommands.domain;

import com.obnefen.eas.api.tools.DomainCreateCommand;
import com.obnefen.eas.domainmanager.createtool.CreateDomainCommand;
import com.obnefen.eas.domainmanager.createtool.DomainCreateTool;
import com.obnefen.eas.toolcommands.AbstractManagementCommand;

import java.io.File;
import java.io.FileInputStream;
import java.util.Properties;

public class DomainCreateCommandImpl extends AbstractManagementCommand implements DomainCreateCommand
{
	protected String baseDir;
	protected String domain;
	protected String server;
	protected String type = "singleserver";
	protected File propertyFile;


    @Override
    public void execute() throws Exception
    {
		// Without a property file only the defaults apply: the system properties, among them the
		// install's config/default.properties.
		Properties props = new Properties(System.getProperties());
		
        // Entries loaded from the file take precedence over same-named system properties, because
        // the defaults are consulted only for keys the file lacks; System.getProperties itself is
        // not changed.
        if(getPropertyFile() != null )
        {
            FileInputStream in = new FileInputStream(getPropertyFile());
            try
            {
                props.load(in);
            }
            finally
            {
                // Closing in finally releases the file even when load throws on malformed content.
                in.close();
            }
        }
		
		DomainCreateTool.createDomainFromCmdLine( getBaseDir(), getDomain(), getServer(), getTypeForDomainCreateTool(), props );
    }

    @Override
    public boolean validate()
    {
		if(getBaseDir() == null || getBaseDir().length() == 0)
		{
			commandLog.error("Domain dir not specified");
			return false;
		}
		
		if(getDomain() == null || getDomain().length() == 0)
		{
			commandLog.error("Domain name not specified");
			return false;
		}
		
		if(getServer() == null || getServer().length() == 0)
		{
			commandLog.error("Server name not specified");
			return false;
		}
		
		// The comparisons are case-sensitive, and a null type fails all three checks, so
		// setType(null) is rejected here.
		if(!"cluster".equals(getType()) &&
		   !"singleserver".equals(getType()) &&
		   !"multipleservers".equals(getType()))
		{
			commandLog.error("Unknow domain type: " + getType() );
			return false;
		}

        // A missing property file is reported here rather than surfacing as an exception when
        // execute opens it.
        if(getPropertyFile() != null && getPropertyFile().exists() == false)
        {
            commandLog.error("The specified property file: " + getPropertyFile().getAbsolutePath() + " does not exist" );
			return false;
        }

		return true;
    }

    /**
     * Returns false because execute makes no management call; it only reads a local file and calls
     * DomainCreateTool.
     */
    @Override
    public boolean requiresManagementEJB()
    {
        return false;
    }

	public String getBaseDir()
	{
		return baseDir;
	}

	public String getDomain()
	{
		return domain;
	}

	public String getServer()
	{
		return server;
	}

	public String getType()
	{
		return type;
	}

	/**
	 * Maps "singleserver" to SINGLE_SERVER_DOMAIN, "multipleservers" to DOMAIN_WITH_SERVERS and
	 * "cluster" to DOMAIN_WITH_CLUSTERS. Any other value, including null, gives null, a case
	 * validate's type check rules out.
	 */
	public String getTypeForDomainCreateTool()
	{
		if("singleserver".equals(getType()))
		{
			return CreateDomainCommand.SINGLE_SERVER_DOMAIN;
		}
		if("multipleservers".equals(getType()))
		{
			return CreateDomainCommand.DOMAIN_WITH_SERVERS;
		}
		if("cluster".equals(getType()))
		{
			return CreateDomainCommand.DOMAIN_WITH_CLUSTERS;
		}

		return null;
	}

	public void setBaseDir(String baseDir)
	{
		this.baseDir = baseDir;
	}

	public void setDomain(String domain)
	{
		this.domain = domain;
	}

	public void setServer(String server)
	{
		this.server = server;
	}

	public void setType(String type)
	{
		this.type = type;
	}

	public File getPropertyFile()
	{
		return propertyFile;
	}

	public void setPropertyFile(File propertyFile)
	{
		this.propertyFile = propertyFile;
	}
}
