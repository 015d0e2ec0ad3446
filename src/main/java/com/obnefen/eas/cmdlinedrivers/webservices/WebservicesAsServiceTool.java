/*
 * Builds the asservice subcommand around a WebservicesAsServiceCommand fetched from
 * DefaultToolCmdFactory. parseOptions maps each option letter to one setter: target namespace,
 * port type, binding, service, class name, context root and URL pattern. It also collects any
 * number of package-to-namespace pairs. parseArguments then sets the implementation class name and
 * wraps the archive path in a File. Every step writes into the one object that
 * getManagementCommand returns.
 */
package com.obnefen.eas.cmdlinedrivers.webservices;

import com.obnefen.eas.api.tools.ManagementCommand;
import com.obnefen.eas.api.tools.WebservicesAsServiceCommand;
import com.obnefen.eas.api.tools.impl.DefaultToolCmdFactory;
import com.obnefen.eas.cmdlinedrivers.AbstractToolSubCommand;
import com.obnefen.eas.util.ToolArgument;
import com.obnefen.eas.util.ToolOption;
import com.obnefen.util.Getopt;

import java.io.File;

public class WebservicesAsServiceTool extends AbstractToolSubCommand
{
	
    /**
     * Shared command object filled by both parse hooks and returned by getManagementCommand.
     */
    protected WebservicesAsServiceCommand wsAsServiceCommand;	

	public WebservicesAsServiceTool()
	{				
		super();
		
		// Get WebservicesAsServiceCommand using the factory
		wsAsServiceCommand = (WebservicesAsServiceCommand) DefaultToolCmdFactory.getToolCommand("com.obnefen.eas.api.tools.WebservicesAsServiceCommand");
	}	
	
	protected ManagementCommand getManagementCommand()
	{
		return wsAsServiceCommand;
	}
	
	protected void defineOptions()
	{	
		// pkg2ns is the only option that accumulates, with each occurrence adding a mapping. For
		// every other option, a repeat simply calls its setter again.
		addOption(new ToolOption("pkg2ns",1, 'n', "<package=namespace>", "Multiple instances of this option is allowed."));
		addOption(new ToolOption("tns",1, 't', "<target namespace>", "Target namespace of the specified service."));
		addOption(new ToolOption("port",1, 'P', "<name>", "Name of the WSDL port and port type."));
		addOption(new ToolOption("binding",1, 'B', "<name>", "Name of the WSDL binding."));
		addOption(new ToolOption("service",1, 'S', "<name>", "Name of the WSDL Service."));
		addOption(new ToolOption("seiname",1, 'i', "<class name>", "Web service implementation class."));
		addOption(new ToolOption("contextroot",1, 'x', "<contextroot>", "Context root of the service."));
		addOption(new ToolOption("urlpattern",1, 'u', "<urlpattern>", "URLPattern of the service."));
	}
	
	protected void defineArguments()
	{
	    addArgument(new ToolArgument("impl class name"));
	    addArgument(new ToolArgument("existing archive"));
	}
	
	protected void parseOptions(String[] args)
	{

	    String opts[] = getOptions(args);
	    Getopt getopt = new Getopt("asservice",opts,getShortOptionString(), getOptions());
	    
	    int c = 0;
	    c = getopt.getopt();

	    while (c!=-1)
	    {
	        switch (c)
	        {
	        	case 'n':
	        		String pkg2NsString = getopt.getOptarg();	        		
	        		// The value is split on every '='. "com.example.svc=urn:svc" gives two parts
	        		// and adds one mapping. "a=b=c" gives three parts and is dropped without a
	        		// warning.
	        		String[] parts = pkg2NsString.split("=");
	        		if(parts.length == 2)
	        		{
	        			wsAsServiceCommand.addPkg2NsMapping(parts[0], parts[1]);
	        		}
	        		break;
	        	// The remaining options pass their argument straight to the matching setter with
	        	// no validation.
	        	case 't':
	        		String tns = getopt.getOptarg();
	        		wsAsServiceCommand.setTargetNamespace(tns);
	        		break;
	        	case 'P':
	        		String portTypeName = getopt.getOptarg();
	        		wsAsServiceCommand.setPortTypeName(portTypeName);
	        		break;
	        	case 'B':
	        		String bindingName = getopt.getOptarg();
	        		wsAsServiceCommand.setBindingName(bindingName);
	        		break;	        	
	        	case 'S':
	        		String serviceName = getopt.getOptarg();
	        		wsAsServiceCommand.setServiceName(serviceName);
	        		break;
	        	// The -i value goes to setSEIClassName, which is separate from the implementation
	        	// class name taken from args[0].
	        	case 'i':
	        		String seiClassName = getopt.getOptarg();
	        		wsAsServiceCommand.setSEIClassName(seiClassName);
	        		break;
	        	case 'u':
	        		String urlPattern = getopt.getOptarg();
	        		wsAsServiceCommand.setUrlPattern(urlPattern);
	        		break;
	        	case 'x':
	        		String contextRoot = getopt.getOptarg();
	        		wsAsServiceCommand.setContextRoot(contextRoot);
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
		// args[0] is the implementation class name and args[1] the archive path, in the order
		// declared in defineArguments. The path is wrapped in a File, but whether it exists is not
		// checked here.
		String inputClass = args[0];	    
	    wsAsServiceCommand.setImplClassName(inputClass);
	    File outputArchive = new File(args[1]);
	    wsAsServiceCommand.setOutputArchive(outputArchive);
	}	
	    
}
