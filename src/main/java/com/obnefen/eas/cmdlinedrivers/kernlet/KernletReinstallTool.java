package com.obnefen.eas.cmdlinedrivers.kernlet;

/**
 * Installs a kernlet again, replacing the one installed under the same name.
 */
public class KernletReinstallTool extends KernletInstallTool {

	protected void setReinstall() {
		kernletInstallCommand.setReinstall(true);
	}

}
