/*
 * Replaces the stored preference subtree of one existing domain with the contents of a file,
 * working on the local file-system preference store. Both the domain and the file must be
 * non-empty. execute opens the file before any preference node is read or removed, so a missing
 * file fails without touching the stored domain.
 */
package com.obnefen.eas.toolcommands.domain;

import com.obnefen.eas.api.tools.DomainImportCommand;
import com.obnefen.eas.toolcommands.AbstractManagementCommand;
import com.obnefen.eas.util.Util;
import com.obnefen.eas.util.prefs.FileSystemBasedObnefenPreferences;
import com.obnefen.eas.util.prefs.ObnefenPreferences;
import com.obnefen.eas.util.prefs.ObnefenPreferencesManager;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;

public class DomainImportCommandImpl extends AbstractManagementCommand implements DomainImportCommand
{
	protected String domain;
	protected String file;

    @Override
    public void execute() throws Exception
    {
		FileSystemBasedObnefenPreferences.setSystemRootDir(new File(Util.getPreferencesDir(), "systemPrefs"));

		// The file is opened outside the try, so if opening throws there is nothing to close and
		// the finally is not reached.
		InputStream inputStream = new BufferedInputStream(new FileInputStream(getFile()));

		try
		{
			ObnefenPreferences systemRootNode = ObnefenPreferencesManager.systemRoot();
			ObnefenPreferences domainsNode = systemRootNode.node("com.obnefen.eas/domains");

			// A domain not yet in the store is not created from the file. Only an error is logged
			// and nothing is imported.
			if (domainsNode.nodeExists(getDomain()))
			{
				// The old subtree is removed first, so none of it is kept after the import. A file
				// that fails to import puts the old subtree back.
				ObnefenPreferences deleteDomainNode = domainsNode.node(getDomain());
				// The old subtree is held in memory as exported bytes, so the rollback needs no
				// temporary file.
				ByteArrayOutputStream oldDomain = new ByteArrayOutputStream();
				deleteDomainNode.exportSubtree(oldDomain);

				//Remove preexisting subtree
				deleteDomainNode.removeNode();

				//Import the new subtree
				try
				{
					ObnefenPreferencesManager.importPreferences(inputStream);
				}
				catch(Exception e)
				{
					// After the restore the original exception is rethrown, so the caller still
					// sees the failure. If the restore itself throws, its exception replaces the
					// original.
					ObnefenPreferencesManager.importPreferences(new ByteArrayInputStream(oldDomain.toByteArray()));
					throw e;
				}
			}
			else
			{
				commandLog.error("No configuration for domain="+getDomain());
			}
		}
		finally
		{
			// Errors on close are ignored so they cannot replace an exception thrown from the try.
			try
			{
				if(inputStream != null)
				{
					inputStream.close();
				}
			}
			catch(Exception e)
			{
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
		
		if(getFile() == null || getFile().length() == 0)
		{
			commandLog.error("Input file not specified");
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
