package com.obnefen.eas.cmdlinedrivers.webservices;

import com.obnefen.eas.api.tools.ManagementCommand;
import com.obnefen.eas.api.tools.WebservicesWSDL2JavaCommand;
import com.obnefen.eas.api.tools.impl.DefaultToolCmdFactory;
import com.obnefen.eas.cmdlinedrivers.AbstractToolCommand;
import com.obnefen.eas.cmdlinedrivers.AbstractToolSubCommand;
import com.obnefen.eas.util.ToolArgument;
import com.obnefen.eas.util.ToolOption;
import com.obnefen.util.Getopt;
import com.obnefen.util.dir.Volume;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.Properties;
import java.util.zip.ZipException;

public class WebservicesWSDL2JavaTool extends AbstractToolSubCommand {

	protected WebservicesWSDL2JavaCommand webservicesWSDL2JavaCommand;

	public WebservicesWSDL2JavaTool() {
		this.webservicesWSDL2JavaCommand = (WebservicesWSDL2JavaCommand) DefaultToolCmdFactory.getToolCommand(WebservicesWSDL2JavaCommand.class.getName());
	}

	@Override
	protected ManagementCommand getManagementCommand() {
		return this.webservicesWSDL2JavaCommand;
	}
	
	@Override
	protected void defineOptions() {
		addOption(new ToolOption("ns2pkg", 1, 'n', "namespace=package", "Namespace to package mapping. Multiple instances of this option is allowed."));
	}

	@Override
	protected void defineArguments() {
		addArgument(new ToolArgument("wsdl-file|wsdl-HTTP-URL|archive"));
		addArgument(new ToolArgument("outputdir"));
	}

	@Override
	protected void parseOptions(String[] args) {
		String[] opts = getOptions(args);
		Getopt getopt = new Getopt("webserviceswsdl2java", opts, getShortOptionString(), getOptions());
		int c = 0;
		c = getopt.getopt();
		while (c != -1) {
			switch (c) {
			case 'n':
				String ns2PkgString = getopt.getOptarg();
				// "urn:foo=com.foo" splits into two parts and is added. "a=b=c" gives three parts
				// and "a=" gives one, since split drops trailing empty strings, so both are
				// ignored silently.
				String[] parts = ns2PkgString.split("=");
				if (parts.length == 2) {
					this.webservicesWSDL2JavaCommand.addNs2PkgMapping(parts[0], parts[1]);
				}
				break;
			}
			c = getopt.getopt();
		}
	}

	@Override
	protected void parseArguments(String[] args) {
		String wsdlArg = args[0];

		// If HTTP-URL
		if (wsdlArg.startsWith("http://")) {
			this.webservicesWSDL2JavaCommand.setWSDLURL(wsdlArg);
		} else {
			File inputFile = new File(wsdlArg);

			Properties p = new Properties();
			p.setProperty("volume.jar.inflate.strategy", "LAZY");
			p.setProperty("volume.jar.inflate.deflateOnClose", "true");
			try {
				// Opening the volume tells an archive apart from a plain WSDL file
				if (inputFile.exists()) {
					// The volume is opened only as a probe and closed at once; a ZipException or
					// FileNotFoundException sends the input to the WSDL-file branch.
					Volume.openVolume(inputFile, p).close();
				}
				this.webservicesWSDL2JavaCommand.setArchive(inputFile);
			} catch (ZipException | FileNotFoundException e) {
				this.webservicesWSDL2JavaCommand.setWSDLFile(inputFile);
			} catch (Exception e) {
				e.printStackTrace();
				AbstractToolCommand.log.error(new StringBuffer("Exception while opening file: ").append(inputFile.getAbsolutePath()).toString(), e);
				throw new IllegalArgumentException(new StringBuffer("Exception while opening file: ").append(inputFile.getAbsolutePath()).toString(), e);
			}
		}

		// The output directory is kept as given, relative paths included.
		File outputdir = new File(args[1]);
		this.webservicesWSDL2JavaCommand.setOutputDir(outputdir);
	}

}
