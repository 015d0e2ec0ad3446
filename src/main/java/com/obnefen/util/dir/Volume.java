package com.obnefen.util.dir;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;
import java.net.URL;
import java.util.Properties;
import java.util.zip.ZipException;

/**
 * The constants are keys for the Properties passed to the factory methods.
 */
public abstract class Volume {

    public static final String VOLUME_READONLY 
        = "volume.readonly";
    public static final String VOLUME_INFLATE_NAMING
        = "volume.jar.inflate.naming";
    public static final String VOLUME_INFLATE_DEFLATE_ON_CLOSE 
        = "volume.jar.inflate.deflateOnClose";
    public static final String VOLUME_INFLATE_DELETE_ON_CLOSE
        = "volume.jar.inflate.deleteOnClose";
    public static final String VOLUME_INFLATE_STRATEGY
        = "volume.jar.inflate.strategy";
    public static final String VOLUME_TEMP_DIR
        = "volume.temp.dir";
    public static final String VOLUME_MAPPED_NAME
        = "volume.mappedName";

    public abstract DirHandle getRootDir();
    public abstract String    getName();
    public abstract String    getPath();

    /**
     * Static method to open a volume from a file
     *
     */
    public static Volume openVolume(File rep, Properties properties) throws IOException {
    
        // If the specified "file" is a directory, then open it as
        // volume of the type Directory.
       
        if (rep.isDirectory()) {

            // The kind is chosen in a fixed order: a directory, then a name ending in ".map", then
            // anything else as a jar.
            return(new DirectoryVolume(properties, rep, null, null));
        }

        // Else, check if the file's name ends with .map. If this is
        // the case, then open it as a volume of type StaticPackageFile MAP

        String repName = rep.getName();

        // Paths in the map are resolved against a DirectoryVolume on the directory that holds the
        // map file; the reader is closed even if mounting fails.
        if (repName.endsWith(".map")) {

            Reader reader = null;

            try {
                // Parse the static package map file
                reader = new BufferedReader(new FileReader(rep));

                // Mount the map into a package
                return VolumeMapper.mount(
                        repName, reader, (new DirectoryVolume(properties, rep.getAbsoluteFile().getParentFile(), null, null)).getRootDir());

            } finally {
                // Close the reader
                if (reader != null)
                    reader.close();
            }

        }

        // Else, try to open it as a JAR file. This will ensure that
        // any problems caused by trying to open the file as a JAR
        // poppup now.

        try {
            // Opening the jar here makes a bad archive fail now; its ZipException is reported as
            // FileNotFoundException with the absolute path.
            return(new JarVolume(properties, rep, null, null, false));
        } catch (ZipException e) {
            throw new FileNotFoundException("Could not open jar archive: " 
                                            + (rep == null ? "null" : rep.getAbsolutePath()));
        }
    }

    /**
     * Static method to create a volume from a file
     *
     */
    public static Volume createVolume(File rep, Properties properties) 
        throws IOException {
        // Always passes true, so a new jar volume is created rather than an existing one opened.
        return(new JarVolume(properties, rep, null, null, true));
    }

    /**
     * Static method to create a volume in a jar file in a volume
     * 
     */
    public static MappedVolume createVolume(
        Properties properties,
        AbstractVolume parent, 
        String jarName) 
        throws IOException {
        return(new MappedVolume(properties, parent, jarName));
    }

    public abstract void mount(Handle handle, String prefix);
    
    public abstract URL getURL() throws IOException;

    public abstract void flush() throws IOException;
    public abstract void close() throws IOException;
    public abstract void remove() throws IOException;

}
