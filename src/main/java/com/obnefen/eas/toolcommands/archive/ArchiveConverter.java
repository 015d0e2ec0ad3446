package com.obnefen.eas.toolcommands.archive;

import com.obnefen.util.dir.DirHandle;

/**
 * Writes the server descriptor (META-INF/obnefen-app-conf.xml) of an archive from the descriptors
 * of another product.
 */
public interface ArchiveConverter
{
    public String getName();

    /**
     * True if the archive holds descriptors this converter reads.
     */
    public boolean detect(DirHandle archive);

    public void process(DirHandle archive);
}
