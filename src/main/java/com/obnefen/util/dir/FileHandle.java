/*
 * Represents a single file inside a volume. Each content and metadata operation passes the stored
 * path to the owning volume, which does the real work. copy takes an input stream from this handle
 * and an output stream from the destination, then streams the bytes across.
 */
package com.obnefen.util.dir;

import com.obnefen.util.StreamUtil;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

public class FileHandle extends Handle {

    /**
     * A value of 0 means unknown, so getSize then asks the volume; nothing here assigns it.
     */
    long size; // Use this to cache the file size if it is known

    FileHandle(AbstractVolume volume, String path) {
        super(volume, path);
    }

    public boolean isDirectory() {
        return false;
    }

    public File getFile() throws IOException {
        return volume.getFile(path);
    }

    public InputStream getInputStream() throws IOException {
        return volume.getInputStream(path);
    }

    public OutputStream getOutputStream() throws IOException {
        return volume.getOutputStream(path);
    }

    /**
     * The destination must be either a FileHandle or a DirHandle. A FileHandle's content is
     * overwritten; in a DirHandle, a new file with this handle's name is created. Any other Handle
     * type fails the cast.
     */
    public void copy(Handle destination) throws IOException {
        InputStream is = null;
        OutputStream os = null;

        try {
            is = getInputStream();

            if (destination instanceof FileHandle) {
                os = ((FileHandle) destination).getOutputStream();
            } else {
                os = ((DirHandle) destination).createFile(getName()).getOutputStream();
            }

            StreamUtil.copyStream(is, os);

        } finally {
            if (is != null) {
                is.close();
            }
            if (os != null) {
                os.close();
            }
        }
    }


    ////////////////////////////////////////////////////////////////////////
    //
    // Methods from java.io.File
	
    public long getLastModified() throws IOException {
        return volume.getLastModified(path);
    }

	public void setLastModified(long lastModified) 
        throws IOException { 
		volume.setLastModified(path, lastModified);	
	}

    public URL getURL() throws IOException {
        return volume.getURL(path);
    }
    
    public long getSize() throws IOException {
		 // Because 0 also marks an unknown size, an empty file is looked up on the volume on every
		 // call.
		 if (size!=0) {
			 return size;
		 } else {
			return volume.getSize(path);
		 }			
    }
    
    public void remove() throws IOException {
        volume.removeFile(path);
    }
    
    public String toString() {
        return path;
    }
    
}
