/*
 * Opens the archive as a Volume and checks for an existing server descriptor. It then creates each
 * converter by class name and lets the first one whose detect accepts the root directory process
 * it. The volume is closed in a finally block on every path, including the early returns. The
 * caller sets the archive and the flags, and validate only checks that an archive was given.
 */
package com.obnefen.eas.toolcommands.archive;

import com.obnefen.eas.api.tools.ArchiveConvertCommand;
import com.obnefen.eas.toolcommands.AbstractManagementCommand;
import com.obnefen.util.dir.DirHandle;
import com.obnefen.util.dir.Volume;

import java.io.File;
import java.util.Properties;

/**
 * Writes META-INF/obnefen-app-conf.xml into an archive with the first converter that detects
 * foreign descriptors in it. An archive that already has one is left alone unless overwrite is
 * set.
 */
public class ArchiveConvertCommandImpl extends AbstractManagementCommand implements ArchiveConvertCommand
{
    /**
     * The converters, tried in this order.
     */
    protected static final String[] CONVERTERS = {
        "com.obnefen.eas.toolcommands.archive.SunRIConverter",
        "com.obnefen.eas.toolcommands.archive.Weblogic51ArchiveConverter" };

    /**
     * A relative path is resolved against the working directory through getAbsoluteFile.
     */
    protected File archive;
    protected boolean overwrite = false;
    protected boolean silent = false;

    public void execute() throws Exception
    {
        File file = archive.getAbsoluteFile();
        if (!file.exists())
        {
            // A missing archive is logged as an error, and execute returns normally without
            // throwing.
            commandLog.error("Archive \"" + file + "\" does not exist");
            return;
        }
        Properties props = new Properties();
        // The volume is opened with VOLUME_INFLATE_DEFLATE_ON_CLOSE set to "true"; close is called
        // in the finally block below.
        props.setProperty(Volume.VOLUME_INFLATE_DEFLATE_ON_CLOSE, "true");
        Volume volume = Volume.openVolume(file, props);
        try
        {
            DirHandle root = volume.getRootDir();
            // A non-null handle means the descriptor is present. With overwrite set, this check is
            // skipped and conversion goes ahead.
            if (!overwrite && root.openFile("META-INF/obnefen-app-conf.xml") != null)
            {
                if (!silent)
                {
                    commandLog.info("Archive \"" + file + "\" already has a META-INF/obnefen-app-conf.xml");
                }
                return;
            }
            // Converters are tried in array order, so an archive that both accept is converted
            // only by the Sun RI converter.
            for (int i = 0; i < CONVERTERS.length; i++)
            {
                ArchiveConverter converter = null;
                try
                {
                    // Loading by name means that a converter class which is missing or fails to
                    // instantiate is skipped, with a debug message, instead of failing the
                    // command.
                    converter = (ArchiveConverter) Class.forName(CONVERTERS[i]).newInstance();
                }
                catch (Throwable t)
                {
                    if (commandLog.isDebugEnabled()) commandLog.debug("Converter not available: " + CONVERTERS[i]);
                    continue;
                }
                if (converter.detect(root))
                {
                    if (!silent)
                    {
                        commandLog.info("Converting \"" + file + "\" with " + converter.getName());
                    }
                    // Only one converter runs. An exception from process propagates to the caller
                    // after the finally block has closed the volume.
                    converter.process(root);
                    return;
                }
            }
            // Reached only when no converter that loaded accepted the archive.
            if (!silent)
            {
                commandLog.info("No descriptors to convert in \"" + file + "\"");
            }
        }
        finally
        {
            volume.close();
        }
    }

    public boolean validate()
    {
        if (getArchive() == null)
        {
            commandLog.error("Archive not specified");
            return false;
        }
        return true;
    }

    public File getArchive()
    {
        return archive;
    }

    public void setArchive(File archive)
    {
        this.archive = archive;
    }

    public boolean isOverwrite()
    {
        return overwrite;
    }

    public void setOverwrite(boolean overwrite)
    {
        this.overwrite = overwrite;
    }

    /**
     * Silent conversion (as archive deploy runs it) logs only errors.
     */
    public void setSilent(boolean silent)
    {
        this.silent = silent;
    }

    /**
     * The command runs locally without the management EJB.
     */
    public boolean requiresManagementEJB()
    {
        return false;
    }
}
