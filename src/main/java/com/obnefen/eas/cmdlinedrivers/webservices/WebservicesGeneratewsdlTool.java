/*
 * Turns the WSDL-generation command line into settings on a WebservicesGeneratewsdlCommand taken
 * from the tool command factory. The output directory, host and port options are passed on as raw
 * strings. The archive argument is opened as a volume and classified by suffix as web, ejb or ear,
 * then parsed into a metamodel. buildMetaModel fills archiveDirHandle and archiveType as side
 * effects, and parseArguments hands them to the command afterwards. Failures are logged, and a
 * null model is passed on instead of an exception.
 */
package com.obnefen.eas.cmdlinedrivers.webservices;

import com.obnefen.eas.api.metamodel.Namespace;
import com.obnefen.eas.api.tools.ManagementCommand;
import com.obnefen.eas.api.tools.WebservicesGeneratewsdlCommand;
import com.obnefen.eas.api.tools.impl.DefaultToolCmdFactory;
import com.obnefen.eas.cmdlinedrivers.AbstractToolCommand;
import com.obnefen.eas.cmdlinedrivers.AbstractToolSubCommand;
import com.obnefen.eas.modelbuilder.DeploymentParser;
import com.obnefen.eas.util.ToolArgument;
import com.obnefen.eas.util.ToolOption;
import com.obnefen.util.Getopt;
import com.obnefen.util.dir.DirHandle;
import com.obnefen.util.dir.Volume;

import java.io.File;
import java.util.Properties;

public class WebservicesGeneratewsdlTool extends AbstractToolSubCommand {
	
	protected WebservicesGeneratewsdlCommand webservicesGeneratewsdlCommand;

	protected String archiveType;

	protected DirHandle archiveDirHandle;

	public WebservicesGeneratewsdlTool() {
		this.webservicesGeneratewsdlCommand = (WebservicesGeneratewsdlCommand) DefaultToolCmdFactory.getToolCommand(WebservicesGeneratewsdlCommand.class.getName());
	}

	@Override
	protected ManagementCommand getManagementCommand() {
		return this.webservicesGeneratewsdlCommand;
	}
	
	@Override
	protected void defineOptions() {
		// This option has no help text.
		addOption(new ToolOption("wsdloutputdir", 1, 'w', "<output-dir>", null));
		addOption(new ToolOption("host", 1, 'o', "<host>", "Default is localhost"));
		addOption(new ToolOption("port", 1, 'P', "<port>", "Default is 8080"));

	}

	@Override
	protected void defineArguments() {
		addArgument(new ToolArgument("archive"));
	}

	@Override
	protected void parseOptions(String[] args) {
		String[] opts = getOptions(args);
		Getopt getopt = new Getopt("webservicesgeneratewsdl", opts, getShortOptionString(), getOptions());
		int c = 0;
		c = getopt.getopt();
		while (c != -1) {
			switch (c) {
			case 'w':
				this.webservicesGeneratewsdlCommand.setWsdlOutputDir(getopt.getOptarg());
				break;
			case 'o':
				this.webservicesGeneratewsdlCommand.setHost(getopt.getOptarg());
				break;
			case 'P':
				// The port stays a string; nothing here checks that it is numeric, and the
				// defaults named in the help texts are not applied in this class.
				this.webservicesGeneratewsdlCommand.setPort(getopt.getOptarg());
				break;
			}
			c = getopt.getopt();
		}

	}

	@Override
	protected void parseArguments(String[] args) {
		String archiveName = args[0];
		// Unlike the stubs tool, the path is not made absolute; relative names resolve against the
		// working directory only when the file is used.
		File archiveFile = new File(archiveName);
		Namespace topMetaModelElement = buildMetaModel(archiveFile);
		this.webservicesGeneratewsdlCommand.setMetaModelTopNode(topMetaModelElement);
		this.webservicesGeneratewsdlCommand.setTopNodeType(this.archiveType);
		this.webservicesGeneratewsdlCommand.setArchive(this.archiveDirHandle);
	}

	protected Namespace buildMetaModel(File archiveFile) {
		DeploymentParser deploymentParser = new DeploymentParser();
		Properties p = new Properties();
		p.setProperty("volume.jar.inflate.strategy", "LAZY");
		p.setProperty("volume.jar.inflate.deflateOnClose", "true");
		// A missing file returns null before any volume is opened, leaving archiveDirHandle and
		// archiveType unset.
		if (!archiveFile.exists()) {
			AbstractToolCommand.log.error(new StringBuffer("Archive file does not exist: ").append(archiveFile.getAbsolutePath()).toString());
			return null;
		}
		try {
			// The archive exists (a missing one was rejected above), so it is opened, never created.
			Volume vol = Volume.openVolume(archiveFile, p);
			this.archiveDirHandle = vol.getRootDir();
		} catch (Exception e) {
			AbstractToolCommand.log.error(new StringBuffer("Exception while opening file: ").append(archiveFile.getAbsolutePath()).toString(), e);
			return null;
		}

		Namespace topMetaModelElement = null;

		if (archiveFile.getName().endsWith(".war")) {
			topMetaModelElement = deploymentParser.webJar2Model(this.archiveDirHandle, false, null);
			this.archiveType = "web";
		} else if (archiveFile.getName().endsWith(".jar")) {
			// Only an EJB descriptor makes a jar acceptable here; an application client jar is
			// logged as unsupported.
			if (this.archiveDirHandle.openFile(new StringBuffer("META-INF").append(File.separator).append("ejb-jar.xml").toString()) != null) {
				topMetaModelElement = deploymentParser.ejbJar2Model(this.archiveDirHandle, false, null);
				this.archiveType = "ejb";
			} else {
				AbstractToolCommand.log.error("Unsupported archive type: The archive is a jar file but is does not containe a ejb-jar.xml nor a application-client.xml file");
			}
		} else if (archiveFile.getName().endsWith(".ear")) {
			topMetaModelElement = deploymentParser.earJar2Model(this.archiveDirHandle, false, null);
			this.archiveType = "ear";
		} else {
			// Unknown suffixes, including upper-case ones such as ".EAR", get no model, and
			// archiveType is left unchanged.
			AbstractToolCommand.log.error("Unsupported archive type");
		}

		return topMetaModelElement;
	}

}
