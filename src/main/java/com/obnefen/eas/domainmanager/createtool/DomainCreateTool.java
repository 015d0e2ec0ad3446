package com.obnefen.eas.domainmanager.createtool;

import java.io.File;
import java.util.Properties;

/**
 * The public interface to the create tool.
 */
public class DomainCreateTool {

	/**
	 * Each entry point builds a command, sets its install dir to installDir/domainShortName and
	 * executes it. For example, "/opt/eas" and "dev" give "/opt/eas/dev" on Unix.
	 */
	public static void removeServerFromDomainFromCmdLine(
					String installDir,
					String domainShortName,
					String serverShortName) {

		RemoveDomainCommand cmd = new RemoveDomainCommand();
		cmd.setCommandType(RemoveDomainCommand.REMOVE_SERVER_FROM_DOMAIN);

		// Set domain name
		cmd.setDomainName(domainShortName);

		// Add server def
		cmd.addServerDef(serverShortName, false);

		// Set install dir
		File domainDir = new File(new File(installDir), domainShortName);
		cmd.setInstallDir(domainDir.getPath());

		// Execute the command
		cmd.execute();
	}

	/**
	 * No server def is needed, because removing a domain deletes the whole domain directory.
	 */
	public static void removeDomainFromCmdLine(
					String installDir,
					String domainShortName) {

		RemoveDomainCommand cmd = new RemoveDomainCommand();
		cmd.setCommandType(RemoveDomainCommand.REMOVE_DOMAIN);

		// Set domain name
		cmd.setDomainName(domainShortName);

		// Set install dir
		File domainDir = new File(new File(installDir), domainShortName);
		cmd.setInstallDir(domainDir.getPath());

		// Execute the command
		cmd.execute();
	}

	/**
	 * The added server gets the flag false, while the first server of a new domain gets true.
	 */
	public static void addServerToDomainFromCmdLine(
					String installDir,
					String domainShortName,
					String newServerName,
					Properties configuration) {

		CreateDomainCommand cmd = new CreateDomainCommand(configuration);
		cmd.setCommandType(CreateDomainCommand.ADD_SERVER_TO_DOMAIN);

		// Set domain name
		cmd.setDomainName(domainShortName);

		// Add server def
		cmd.addServerDef(newServerName, false);

		// Set install dir
		File domainDir = new File(new File(installDir), domainShortName);
		cmd.setInstallDir(domainDir.getPath());

		// Execute the command
		cmd.execute();
	}

	/**
	 * domainType is used unchanged as the command type, so it must match a CreateDomainCommand
	 * type such as SINGLE_SERVER_DOMAIN.
	 */
	public static void createDomainFromCmdLine(
					String installDir,
					String domainShortName,
					String serverShortName,
					String domainType,
					Properties configuration) {

		CreateDomainCommand cmd = new CreateDomainCommand(configuration);

		// Set command type
		cmd.setCommandType(domainType);

		// Set domain name
		cmd.setDomainName(domainShortName);

		// Add the initial server
		cmd.addServerDef(serverShortName, true);

		// Set install dir
		File domainDir = new File(new File(installDir), domainShortName);
		cmd.setInstallDir(domainDir.getPath());

		// Execute the command
		cmd.execute();
	}

	public static void createDomainFromGUI() {
		new RootAgent().run();
	}
}
