/*
 * Builds a subcommand that configures a WebservicesCreateClientCommand obtained from
 * DefaultToolCmdFactory. Options supply package-to-namespace pairs, a target namespace and an
 * optional existing WSDL file. The single positional argument names the output archive. All parse
 * steps write into the same command object that getManagementCommand returns.
 */
package com.obnefen.eas.cmdlinedrivers.webservices;

import com.obnefen.eas.api.tools.ManagementCommand;
import com.obnefen.eas.api.tools.WebservicesCreateClientCommand;
import com.obnefen.eas.api.tools.impl.DefaultToolCmdFactory;
import com.obnefen.eas.cmdlinedrivers.AbstractToolSubCommand;
import com.obnefen.eas.util.ToolArgument;
import com.obnefen.eas.util.ToolOption;
import com.obnefen.util.Getopt;

import java.io.File;

public class WebservicesCreateClientTool extends AbstractToolSubCommand
{
	/**
	 * Command instance populated by parseOptions and parseArguments.
	 */
	protected WebservicesCreateClientCommand wsCreateClientCommand;
	
	public WebservicesCreateClientTool()
	{
		super();
		
		// Get the WebservicesCreateClientCommand using the command factory
		wsCreateClientCommand = (WebservicesCreateClientCommand) DefaultToolCmdFactory.getToolCommand("com.obnefen.eas.api.tools.WebservicesCreateClientCommand");
	}	
	
	protected ManagementCommand getManagementCommand()
	{
		return wsCreateClientCommand;
	}
	
	protected void defineOptions()
	{	
		addOption(new ToolOption("pkg2ns",1, 'n', "<package=namespace>", "Package to namespace. Multiple instances of this option is allowed."));
		addOption(new ToolOption("wsdlfile",1, 'w', "<existing wsdl file>", "Add generated wsdl to an existing wsdl file."));
		addOption(new ToolOption("tns",1, 't', "<target namespace>", "Target namespace of the specified service."));
	}
	
	protected void defineArguments()
	{	    
	    addArgument(new ToolArgument("output archive"));
	}
	
	protected void parseOptions(String[] args)
	{

	    String opts[] = getOptions(args);
	    // The program name given to the parser is "wscreatewsdl", the same string the WSDL and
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
	        		
	        		// Only a value that splits on '=' into exactly two parts is used. For example,
	        		// "pkg.a=urn:a" adds one mapping, while "a=b=c" is ignored silently.
	        		String[] parts = pkg2NsString.split("=");
	        		if(parts.length == 2)
	        		{
	        			wsCreateClientCommand.addPkg2NsMapping(parts[0], parts[1]);
	        		}
	        		break;
	        	case 't':
	        		String tns = getopt.getOptarg();
	        		wsCreateClientCommand.setTargetNamespace(tns);
	        		break;
	        	case 'w':
	        		// The WSDL file is recorded only if the path names an existing regular file. A
	        		// directory or a missing path is skipped without a warning, and nothing is
	        		// set.
	        		File wsdlFile = new File(getopt.getOptarg());
	        		if(wsdlFile.exists() && wsdlFile.isFile())
	        		{
	        			wsCreateClientCommand.setWSDLFile(wsdlFile);
	        		}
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
	    // args[0] is the output archive path, wrapped in a File with no existence check.
	    File outputArchive = new File(args[0]);
	    wsCreateClientCommand.setOutputArchive(outputArchive);
	}	
}
