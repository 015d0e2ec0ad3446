/*
 * Takes the last path segment of the system id and looks for that file first in libDir/dtds, then
 * in libDir/schemas. The first existing file is opened and returned as the source. Otherwise the
 * lookup is handed to EASEntityResolver.
 */
package com.obnefen.eas.toolcommands.archive;

import com.obnefen.eas.util.EASEntityResolver;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

import org.xml.sax.InputSource;

/**
 * Resolves the DTDs and schemas of the reference implementation's runtime descriptors
 * (sun-*.xml) from its lib directory (lib/dtds, lib/schemas), the rest as EASEntityResolver
 * does.
 */
public class SunRIResolver extends EASEntityResolver
{
    protected File libDir;

    public SunRIResolver(String libDir)
    {
        this.libDir = new File(libDir);
    }

    public InputSource resolveEntity(String publicId, String systemId)
    {
        // For example, "a/b/sun-web-app.dtd" gives "sun-web-app.dtd"; an id with no slash gives
        // lastIndexOf -1, so the whole id is used.
        String filename = systemId.substring(systemId.lastIndexOf('/') + 1);
        String[] dirs = { "dtds", "schemas" };
        for (int i = 0; i < dirs.length; i++)
        {
            File file = new File(new File(libDir, dirs[i]), filename);
            if (file.exists())
            {
                // A file that exists but cannot be opened is passed over, and the search goes on
                // to the next directory and then to the superclass.
                try
                {
                    InputSource inputSource = new InputSource(new FileInputStream(file));
                    // The original ids are kept on the source so that relative references inside
                    // it resolve against the requested system id.
                    inputSource.setPublicId(publicId);
                    inputSource.setSystemId(systemId);
                    return inputSource;
                }
                catch (IOException e)
                {
                }
            }
        }
        return super.resolveEntity(publicId, systemId);
    }
}
