/*
 * Builds a kernlet install command from the command line, and every parse step writes into that
 * one command, which getManagementCommand returns. parseOptions gathers each -property key=value
 * pair into a Properties object. parseArguments sets the name and class name, then the reinstall
 * flag through a hook that subclasses can override.
 */
package com.obnefen.eas.cmdlinedrivers.kernlet;

import com.obnefen.eas.api.tools.KernletInstallCommand;
import com.obnefen.eas.api.tools.ManagementCommand;
import com.obnefen.eas.api.tools.impl.DefaultToolCmdFactory;
import com.obnefen.eas.cmdlinedrivers.AbstractToolSubCommand;
import com.obnefen.eas.util.ToolArgument;
import com.obnefen.eas.util.ToolOption;
import com.obnefen.util.Getopt;

import java.util.Properties;

public class KernletInstallTool extends AbstractToolSubCommand {
	
	protected KernletInstallCommand kernletInstallCommand = (KernletInstallCommand) DefaultToolCmdFactory.getToolCommand("com.obnefen.eas.api.tools.KernletInstallCommand");
	
	@Override
	protected ManagementCommand getManagementCommand() {
		return kernletInstallCommand;
	}

	@Override
	protected void defineOptions() {
		addHostOption();
		addServerOption();
		addOption(new ToolOption("property", 1, 'o', "<key=value>", null) );
	}
	
	@Override
	protected void parseOptions(final String[] args) {
		String[] opts = getOptions(args);
		this.getopt = new Getopt("install", opts, getShortOptionString(), getOptions());
		
		int c = 0;
		c = getopt.getopt();
		// A new Properties is built on each call and passed on even when no -property is given, so
		// the command receives an empty set in that case.
		Properties kernletProperties = new Properties();
		while(c != -1) {
		
			switch(c) {
			
			// The inner breaks leave only the switch, so a bad value is skipped and the loop moves
			// on to the next option.
			case 'o':
				String prop = getopt.getOptarg();
				if(prop == null) {
					log.warn("Missing argument for option -property - ignoring option");
					break;
				} else {
					// split drops trailing empty strings, so "a=b" gives two parts and is stored.
					// "a=" gives one part and "a=b=c" gives three, and both are rejected. "=b"
					// passes with an empty key.
					String[] keyValue = prop.split("=");
					if(keyValue.length != 2) {
						log.warn("Unable to parse argument for option -property - ignoring option");
						break;
					} else {
						// A repeated key replaces the earlier value, so the last -property for
						// that key wins.
						kernletProperties.setProperty(keyValue[0], keyValue[1]);
					}
				}
				break;
			}
		c = getopt.getopt();
		}
		kernletInstallCommand.setKernletProperties(kernletProperties);
		
	}
	
	@Override
	protected void defineArguments() {
		addArgument(new ToolArgument("name"));
		addArgument(new ToolArgument("classname"));
		
	}
	
	@Override
	protected void parseArguments(final String[] args) {
		kernletInstallCommand.setKernletName(args[0]);
		kernletInstallCommand.setKernletClassName(args[1]);
		setReinstall();
	}
	
	/**
	 * Called last by parseArguments; here it sets false, and an overriding subclass can set
	 * another value.
	 */
	protected void setReinstall() {
		kernletInstallCommand.setReinstall(false);
	}

}
