/*
 * Starts the graphical management client. It shows a splash image, sets a kernel-mode system
 * property, and then hands the run to a `ClientRunCommandImpl`. That delegate gets the client
 * bundle from the install directory and the update interval as its only argument.
 * `requiresManagementEJB` returns false, since the command only launches the client.
 */
package com.obnefen.eas.toolcommands.management;

import com.obnefen.eas.api.tools.ManagementClientCommand;
import com.obnefen.eas.toolcommands.AbstractManagementCommand;
import com.obnefen.eas.toolcommands.client.ClientRunCommandImpl;
import com.obnefen.eas.util.SplashScreen;

public class ManagementClientCommandImpl extends AbstractManagementCommand implements ManagementClientCommand
{
	protected String updateInterval;

	/**
	 * Interval passed to the client when none is configured; kept as a string because it becomes a
	 * command-line argument.
	 */
	public final static String DEFAULT_UPDATE_INTERVAL = "2";

	public void execute() throws Exception
	{
		// Show the splash screen

		SplashScreen.show("/images/splash_management_tool.jpg");

		// Configure system properties.

		System.setProperty("com.obnefen.client.kernelmode", "true");

		// Setup a RunClientCommand to do the actual run of the client

		ClientRunCommandImpl clientRunCommand = new ClientRunCommandImpl();

		// The delegate writes to the same management log as this command.
		clientRunCommand.setManagementCommandLog(getManagementCommandLog());
		// If obnefen.install.dir is unset, string concatenation yields a path starting with
		// "null/lib".
		clientRunCommand.setClientBundle(System.getProperty("obnefen.install.dir") + "/lib/jsr77client.tda");

		// A configured interval is passed unchanged; only `validate` checks that it parses as an
		// integer.
		if (getUpdateInterval() != null)
		{
			clientRunCommand.setClientArgs(new String[] {getUpdateInterval()});
		}
		else
		{
			clientRunCommand.setClientArgs(new String[] {DEFAULT_UPDATE_INTERVAL});
		}

		// If the delegate fails validation, the error is logged and `execute` returns normally
		// instead of throwing.
		if (clientRunCommand.validate())
		{
			clientRunCommand.execute();
		}
		else
		{
			commandLog.error("Unable to execute client");
		}
	}

	public boolean validate()
	{
		if (getUpdateInterval() != null)
		{
			try
			{
				// The parsed value is discarded; this only rejects non-integers such as "2s".
				// Negative values like "-1" pass.
				Integer.parseInt(getUpdateInterval());
			}
			catch (NumberFormatException nfe)
			{
				commandLog.error("Update interval must be a number");
				return false;
			}
		}

		return true;
	}

	public String getUpdateInterval()
	{
		return updateInterval;
	}

	public void setUpdateInterval(String updateInterval)
	{
		this.updateInterval = updateInterval;
	}

	public boolean requiresManagementEJB()
	{
		return false;
	}
}
