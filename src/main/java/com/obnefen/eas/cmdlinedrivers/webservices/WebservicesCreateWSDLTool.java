/*
 * Builds a subcommand that configures a WebservicesCreateWSDLCommand fetched from
 * DefaultToolCmdFactory. Options provide package-to-namespace pairs, an extra classpath, a target
 * namespace, a service location URL and the port type, binding and service names. The two
 * positional arguments give the SEI class name and the output WSDL file. All values land in the
 * one object that getManagementCommand returns.
 */
package com.obnefen.eas.cmdlinedrivers.webservices;

import com.obnefen.eas.api.tools.ManagementCommand;
import com.obnefen.eas.api.tools.WebservicesCreateWSDLCommand;
import com.obnefen.eas.api.tools.impl.DefaultToolCmdFactory;
import com.obnefen.eas.cmdlinedrivers.AbstractToolSubCommand;
import com.obnefen.eas.util.ToolArgument;
import com.obnefen.eas.util.ToolOption;
import com.obnefen.util.Getopt;

import java.io.File;

public class WebservicesCreateWSDLTool extends AbstractToolSubCommand
{
	
    /**
     * Command instance written by both parse hooks.
     */
    protected WebservicesCreateWSDLCommand wsCreateWSDLCommand;

	public WebservicesCreateWSDLTool()
	{				
		super();
		
		// Get the WebservicesCreateWSDLCommand using the command factory
		wsCreateWSDLCommand = (WebservicesCreateWSDLCommand) DefaultToolCmdFactory.getToolCommand("com.obnefen.eas.api.tools.WebservicesCreateWSDLCommand");
	}	
	
	protected ManagementCommand getManagementCommand()
	{
		return wsCreateWSDLCommand;
	}	
	
	
	protected void defineOptions()
	{	
		addOption(new ToolOption("pkg2ns",1, 'n', "<package=namespace>", "Multiple instances of this option is allowed."));
		addOption(new ToolOption("classpath",1, 'C', "<classpath>", "Additional classpath for sei class file."));
		addOption(new ToolOption("tns",1, 't', "<target namespace>", "Target namespace of the specified service."));
		// The location value is passed to setLocation as given; nothing here checks that it is an
		// HTTP URL.
		addOption(new ToolOption("location",1, 'l', "<HTTP URL>", "The location of the web service."));
		// The long name is porttype here, while the service tools register port for the same -P
		// letter.
		addOption(new ToolOption("porttype",1, 'P', "<Name>", "Name of the WSDL port type."));
		addOption(new ToolOption("binding",1, 'B', "<Name>", "Name of the WSDL binding."));
		addOption(new ToolOption("service",1, 'S', "<Name>", "Name of the WSDL Service."));
	}
	
	protected void defineArguments()
	{
	    addArgument(new ToolArgument("sei-class-name"));
	    addArgument(new ToolArgument("output-wsdl-file"));
	}
	
	protected void parseOptions(String[] args)
	{

	    String opts[] = getOptions(args);
	    Getopt getopt = new Getopt("wscreatewsdl",opts,getShortOptionString(), getOptions());
	    
	    int c = 0;
	    c = getopt.getopt();

	    while (c!=-1)
	    {
	        switch (c)
	        {
		        case 'n':
	        		String pkg2NsString = getopt.getOptarg();	        		
	        		// Only values that split on '=' into exactly two parts add a mapping. For
	        		// example, "pkg.a=urn:a" is used, while "a=b=c" is ignored silently.
	        		String[] parts = pkg2NsString.split("=");
	        		if(parts.length == 2)
	        		{
	        			wsCreateWSDLCommand.addPkg2NsMapping(parts[0], parts[1]);
	        		}
	        		break;
	        	case 'C':
	        		String classpath = getopt.getOptarg();
	        		wsCreateWSDLCommand.setClasspath(classpath);
	        		break;
	        	case 't':
	        		String tns = getopt.getOptarg();
	        		wsCreateWSDLCommand.setTargetNamespace(tns);
	        		break;
	        	case 'P':
	        		String portTypeName = getopt.getOptarg();
	        		wsCreateWSDLCommand.setPortTypeName(portTypeName);
	        		break;
	        	case 'B':
	        		String bindingName = getopt.getOptarg();
	        		wsCreateWSDLCommand.setBindingName(bindingName);
	        		break;	        	
	        	case 'S':
	        		String serviceName = getopt.getOptarg();
	        		wsCreateWSDLCommand.setServiceName(serviceName);
	        		break;
	    		case 'l':
	    			String location = getopt.getOptarg();	        		
	    			wsCreateWSDLCommand.setLocation(location);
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
		// args[0] is the SEI class name and args[1] the path of the WSDL file to write, in the
		// order declared in defineArguments. The path is wrapped in a File without checks.
		String inputClass = args[0];	    
	    wsCreateWSDLCommand.setInputSEIName(inputClass);
	    File outputWSDLFile = new File(args[1]);
	    wsCreateWSDLCommand.setOutputWSDLFile(outputWSDLFile);
	}	
	    
}
