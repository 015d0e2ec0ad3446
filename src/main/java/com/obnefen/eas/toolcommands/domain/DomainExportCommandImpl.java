/*
 * Writes the stored preference subtree of one domain to a file or to standard output, reading the
 * file-system preference store without a management call. execute first points the store's system
 * root at "systemPrefs" under the preferences directory. It then looks up the domain under
 * "com.obnefen.eas/domains" and exports it only if that node exists.
 */
package com.obnefen.eas.toolcommands.domain;

import com.obnefen.eas.api.tools.DomainExportCommand;
import com.obnefen.eas.toolcommands.AbstractManagementCommand;
import com.obnefen.eas.util.Util;
import com.obnefen.eas.util.prefs.FileSystemBasedObnefenPreferences;
import com.obnefen.eas.util.prefs.ObnefenPreferences;
import com.obnefen.eas.util.prefs.ObnefenPreferencesManager;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

public class DomainExportCommandImpl extends AbstractManagementCommand implements DomainExportCommand
{
	protected String domain;
	protected String file;

    @Override
    public void execute() throws Exception
    {
		// The domain field is copied into the inherited domain name as well.
		setDomainName( domain );
		// The root directory must be set before systemRoot is asked for the root node below.
		FileSystemBasedObnefenPreferences.setSystemRootDir(new File(Util.getPreferencesDir(), "systemPrefs"));

		OutputStream outputStream = System.out;

		// A null or empty file name leaves the output on System.out.
		if(getFile() != null && getFile().length() > 0)
		{
			outputStream = new BufferedOutputStream(new FileOutputStream(getFile()));
		}

		try
		{
			ObnefenPreferences systemRootNode = ObnefenPreferencesManager.systemRoot();
			ObnefenPreferences domainsNode = systemRootNode.node("com.obnefen.eas/domains");

			if (domainsNode.nodeExists(getDomain()))
			{
				ObnefenPreferences exportDomainNode = domainsNode.node(getDomain());

				exportDomainNode.exportSubtree(outputStream);
				// The flush is needed because a file target is buffered and System.out is never
				// closed here.
				outputStream.flush();
			}
			else
			{
				commandLog.error("No configuration for domain="+getDomain());
			}
		}
		finally
		{
			// System.out is left open so later console output still works. A file stream is
			// closed, and any error while closing is dropped.
			if(outputStream != null && outputStream != System.out)
			{
				try { outputStream.close(); } catch(Exception e) { }
			}
		}
    }

	public boolean validate()
	{
		if(getDomain() == null || getDomain().length() == 0)
		{
			commandLog.error("Domain name not specified");
			return false;
		}
		return true;
	}

    @Override
    public boolean requiresManagementEJB()
    {
        return false;
    }

	public String getDomain()
	{
		return domain;
	}

	public String getFile()
	{
		return file;
	}

	public void setDomain(String domain)
	{
		this.domain = domain;
	}

	public void setFile(String file)
	{
		this.file = file;
	}


}
