/*
 * Turns the stub-generation command line into settings on a WebservicesGeneratestubsCommand taken
 * from the tool command factory. Options set the output jar directory and whether generated
 * classes are kept. The single archive argument is opened as a volume, classified by suffix and
 * descriptor as web, ejb, client or ear, and parsed into a metamodel. buildMetaModel stores
 * archiveDirHandle and archiveType as side effects, and parseArguments reads them only after that
 * call returns. A missing, unopenable or unsupported archive is logged, and the command receives
 * null instead of an exception.
 */
package com.obnefen.eas.cmdlinedrivers.webservices;

import com.obnefen.eas.api.metamodel.Namespace;
import com.obnefen.eas.api.tools.ManagementCommand;
import com.obnefen.eas.api.tools.WebservicesGeneratestubsCommand;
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

public class WebservicesGeneratestubsTool extends AbstractToolSubCommand {
	
	protected WebservicesGeneratestubsCommand webservicesGeneratestubsCommand;

	protected String archiveType;

	protected DirHandle archiveDirHandle;

	public WebservicesGeneratestubsTool() {
		// The factory result is cast, so a factory returning any other type fails here with a
		// ClassCastException when the tool is built.
		this.webservicesGeneratestubsCommand = (WebservicesGeneratestubsCommand) DefaultToolCmdFactory.getToolCommand(WebservicesGeneratestubsCommand.class.getName());
	}

	@Override
	protected ManagementCommand getManagementCommand() {
		return this.webservicesGeneratestubsCommand;
	}
	
	@Override
	protected void defineOptions() {
		addOption(new ToolOption("outputdir", 1, 'j', "<dir-name>", "Default is current working directory"));
		// The help text is built from java.io.tmpdir when the options are defined, e.g.
		// /tmp/wsdlstubs on a typical Unix JVM.
		addOption(new ToolOption("keepgeneratedclasses", 0, 'k', null, new StringBuffer("Stored in ").append(System.getProperty("java.io.tmpdir")).append(File.separator).append("wsdlstubs").toString()));
	}

	@Override
	protected void defineArguments() {
		addArgument(new ToolArgument("archive"));
	}

	@Override
	protected void parseOptions(String[] args) {
		String[] opts = getOptions(args);
		Getopt getopt = new Getopt("webservicesgeneratestubs", opts, getShortOptionString(), getOptions());
		int c = 0;
		c = getopt.getopt();
		// getopt returns -1 once the options are used up; option characters without a case here
		// are skipped silently.
		while (c != -1) {
			switch (c) {
			case 'j':
				// The directory is made absolute against the working directory at parse time, so
				// "out" given in /work becomes /work/out.
				this.webservicesGeneratestubsCommand.setOutputJarDir(new File(getopt.getOptarg()).getAbsoluteFile());
				break;
			case 'k':
				this.webservicesGeneratestubsCommand.setKeepGeneratedClasses(true);
				break;
			}
			c = getopt.getopt();
		}

	}

	@Override
	protected void parseArguments(String[] args) {
		String archiveName = args[0];
		File archiveFile = new File(archiveName).getAbsoluteFile();
		// The name comes from the archive's file name, so "app.war" gives "wsstubs_app.war.jar";
		// it is set even if the archive later fails to open.
		this.webservicesGeneratestubsCommand.setOutputJarName(new StringBuffer("wsstubs_").append(archiveFile.getName()).append(".jar").toString());
		// Besides returning the model, this call fills archiveDirHandle and archiveType, which the
		// two setters below depend on.
		Namespace topMetaModelElement = buildMetaModel(archiveFile);
		this.webservicesGeneratestubsCommand.setMetaModelTopNode(topMetaModelElement);
		this.webservicesGeneratestubsCommand.setTopNodeType(this.archiveType);
		this.webservicesGeneratestubsCommand.setArchive(this.archiveDirHandle);
	}

	protected Namespace buildMetaModel(File archiveFile) {
		DeploymentParser deploymentParser = new DeploymentParser();
		Properties p = new Properties();
		p.setProperty("volume.jar.inflate.strategy", "LAZY");
		p.setProperty("volume.jar.inflate.deflateOnClose", "true");
		// A missing file returns null before any volume is opened, so archiveDirHandle and
		// archiveType stay unset.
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

		// The suffix test is case-sensitive, so "APP.WAR" falls through to the unsupported branch.
		if (archiveFile.getName().endsWith(".war")) {
			topMetaModelElement = deploymentParser.webJar2Model(this.archiveDirHandle, false, null);
			this.archiveType = "web";
		} else if (archiveFile.getName().endsWith(".jar")) {
			// The EJB descriptor is checked before the client descriptor, so a jar holding both is
			// treated as "ejb"; the entry path is joined with File.separator.
			if (this.archiveDirHandle.openFile(new StringBuffer("META-INF").append(File.separator).append("ejb-jar.xml").toString()) != null) {
				topMetaModelElement = deploymentParser.ejbJar2Model(this.archiveDirHandle, false, null);
				this.archiveType = "ejb";
			} else if (this.archiveDirHandle.openFile(new StringBuffer("META-INF").append(File.separator).append("application-client.xml").toString()) != null) {
				topMetaModelElement = deploymentParser.clientJar2Model(this.archiveDirHandle, false);
				this.archiveType = "client";
			} else {
				// A plain jar gets no model, and archiveType keeps its earlier value, null on a
				// fresh tool.
				AbstractToolCommand.log.error("Unsupported archive type: The archive is a jar file but is does not containe a ejb-jar.xml nor a application-client.xml file");
			}
		} else if (archiveFile.getName().endsWith(".ear")) {
			topMetaModelElement = deploymentParser.earJar2Model(this.archiveDirHandle, false, null);
			this.archiveType = "ear";
		} else {
			AbstractToolCommand.log.error(new StringBuffer("Unsupported archive type: ").append(archiveFile.getName()).toString());
		}

		return topMetaModelElement;
	}

}
