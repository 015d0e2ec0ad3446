/*
 * Builds a subcommand that fills a WebservicesCreateServiceCommand fetched from
 * DefaultToolCmdFactory. Options set package-to-namespace pairs, an extra classpath, a target
 * namespace and the WSDL port, binding and service names. They also set servlet or EJB mode, an
 * implementation class name, a context root and a URL pattern. The two positional arguments give
 * the SEI class name and the output archive. Every parse step writes into the single object that
 * getManagementCommand returns.
 */
package com.obnefen.eas.cmdlinedrivers.webservices;

import com.obnefen.eas.api.tools.ManagementCommand;
import com.obnefen.eas.api.tools.WebservicesCreateServiceCommand;
import com.obnefen.eas.api.tools.impl.DefaultToolCmdFactory;
import com.obnefen.eas.cmdlinedrivers.AbstractToolSubCommand;
import com.obnefen.eas.util.ToolArgument;
import com.obnefen.eas.util.ToolOption;
import com.obnefen.util.Getopt;

import java.io.File;

public class WebservicesCreateServiceTool extends AbstractToolSubCommand
{
	
    /**
     * Shared command object that the parse hooks populate and getManagementCommand exposes.
     */
    protected WebservicesCreateServiceCommand wsCreateServiceCommand;

	public WebservicesCreateServiceTool()
	{				
		super();
		
		// Get the WebservicesCreateServiceCommand using the command factory 
		wsCreateServiceCommand = (WebservicesCreateServiceCommand) DefaultToolCmdFactory.getToolCommand("com.obnefen.eas.api.tools.WebservicesCreateServiceCommand");
	}	
	
	protected ManagementCommand getManagementCommand()
	{
		return wsCreateServiceCommand;
	}	
	
	
	protected void defineOptions()
	{	
		addOption(new ToolOption("pkg2ns",1, 'n', "<package=namespace>", "Multiple instances of this option is allowed."));
		// The classpath string is passed to setClasspath as given, without splitting or checking.
		addOption(new ToolOption("classpath",1, 'C', "<classpath>", "Additional classpath for sei class file."));
		addOption(new ToolOption("tns",1, 't', "<target namespace>", "Target namespace of the specified service."));
		addOption(new ToolOption("port",1, 'P', "<name>", "Name of the WSDL port and port type."));
		addOption(new ToolOption("binding",1, 'B', "<name>", "Name of the WSDL binding."));
		addOption(new ToolOption("service",1, 'S', "<name>", "Name of the WSDL Service."));
		// Servlet mode is the default described in the help text; parseOptions only ever sets the
		// EJB flag true or false.
		addOption(new ToolOption("type",1, 'T', "<servlet | ejb>", "Default is servlet."));
		addOption(new ToolOption("implclass",1, 'i', "<class name>", "Web service implementation class."));
		addOption(new ToolOption("contextroot",1, 'x', "<contextroot>", "Context root of the service."));
		addOption(new ToolOption("urlpattern",1, 'u', "<urlpattern>", "URLPattern of the service."));
	}
	
	protected void defineArguments()
	{
	    addArgument(new ToolArgument("sei-class-name"));
	    addArgument(new ToolArgument("output-archive"));
	}
	
	protected void parseOptions(String[] args)
	{
	    String opts[] = getOptions(args);
	    // The parser is labelled "wscreatewsdl" here too, the same program name the other web
	    // service tools use.
	    Getopt getopt = new Getopt("wscreatewsdl",opts,getShortOptionString(), getOptions());
	    
	    int c = 0;
	    c = getopt.getopt();

	    while (c!=-1)
	    {
	        switch (c)
	        {
		        case 'n':
	        		String pkg2NsString = getopt.getOptarg();	        		
	        		// The split follows the same rule as the sibling tools. "pkg.a=urn:a" splits
	        		// into two parts and adds a mapping; anything giving another part count, such
	        		// as "a=b=c", is dropped without a warning.
	        		String[] parts = pkg2NsString.split("=");
	        		if(parts.length == 2)
	        		{
	        			wsCreateServiceCommand.addPkg2NsMapping(parts[0], parts[1]);
	        		}
	        		break;
	        	case 'C':
	        		String classpath = getopt.getOptarg();
	        		wsCreateServiceCommand.setClasspath(classpath);
	        		break;
	        	case 't':
	        		String tns = getopt.getOptarg();
	        		wsCreateServiceCommand.setTargetNamespace(tns);
	        		break;
	        	case 'P':
	        		String portTypeName = getopt.getOptarg();
	        		wsCreateServiceCommand.setPortTypeName(portTypeName);
	        		break;
	        	case 'B':
	        		String bindingName = getopt.getOptarg();
	        		wsCreateServiceCommand.setBindingName(bindingName);
	        		break;	        	
	        	case 'S':
	        		String serviceName = getopt.getOptarg();
	        		wsCreateServiceCommand.setServiceName(serviceName);
	        		break;
	        	case 'T':
	        		String type = getopt.getOptarg();
	        		// The comparison ignores letter case, so "EJB" or "ejb" sets EJB mode on.
	        		// Every other value, including "servlet" or a misspelling such as "ebj", sets
	        		// it off.
	        		if(type.equalsIgnoreCase("ejb"))
	        		{
	        			wsCreateServiceCommand.setEJB(true);
	        			break;
	        		}
	        		wsCreateServiceCommand.setEJB(false);
	        		break;
	        	// The -i value sets the implementation class, while the SEI class name comes from
	        	// args[0] in parseArguments.
	        	case 'i':
	        		String implClassName = getopt.getOptarg();
	        		wsCreateServiceCommand.setImplClassName(implClassName);
	        		break;
	        	case 'u':
	        		String urlPattern = getopt.getOptarg();
	        		wsCreateServiceCommand.setUrlPattern(urlPattern);
	        		break;
	        	case 'x':
	        		String contextRoot = getopt.getOptarg();
	        		wsCreateServiceCommand.setContextRoot(contextRoot);
	        		break;
	        	default:
	        		break;
	        }
	        // Fetch the next option code; -1 ends the loop.
	        c = getopt.getopt();
	    }
	}

	protected void parseArguments(String[] args)
	{
		String inputClass = args[0];	    
	    // args[0] is the SEI class name and args[1] the output archive path, matching
	    // defineArguments. The archive is wrapped in a File without checks.
	    wsCreateServiceCommand.setInputSEIName(inputClass);
	    File outputArchive = new File(args[1]);
	    wsCreateServiceCommand.setOutputArchive(outputArchive);
	}	
	    
}
