package com.obnefen.kernlet;

import com.obnefen.eas.util.prefs.ObnefenPreferences;

/**
 * A plain kernel root: it only holds its configuration node and the class loader that was the
 * thread's context loader when it was made.
 */
public class DefaultKernel extends AbstractKernlet implements Kernel
{
	protected ObnefenPreferences preferences;

	private ClassLoader moduleClassLoader = Thread.currentThread().getContextClassLoader();

	public DefaultKernel()
	{
		setName("DefaultKernel");
	}

	public ClassLoader getModuleClassLoader()
	{
		return moduleClassLoader;
	}

	public void configure(ObnefenPreferences prefs) throws KernletConfigurationException
	{
		preferences = prefs;
	}
}
