/*
 * Base for file and directory handles. It pairs a volume with a path inside it and forwards
 * path-level queries, such as parent, containing file and URL, to that volume. Two handles are
 * equal when their volumes are equal and their paths match.
 */
package com.obnefen.util.dir;

import java.io.File;
import java.io.IOException;
import java.net.URL;

public abstract class Handle {

    protected AbstractVolume volume;
    protected String         name;
    protected String         path;
    
    Handle(AbstractVolume volume, String path) {
        this.volume = volume;
        this.path   = path;
    }

    public Volume getVolume() {
        return(volume);
    }

    public String getName() {
        // The volume derives the name from the path on first use, and this field caches it
        // afterwards.
        if (name == null) {
            name = volume.getName(path);
        }
        return(name);
    }

    public DirHandle getParent() {
        return(volume.getParent(path));
    }

    public String getPath() {
        return(path);
    }

    public abstract File getFile() throws IOException;

    public abstract boolean isDirectory();

    public abstract void copy(Handle destination) throws IOException;

    public abstract void remove() throws IOException;

    public boolean equals(Object other) {
        if (other instanceof Handle) {
            
            Handle o = (Handle) other;
        
            if (volume.equals(o.volume) && path.equals(o.path)) {
                return(true);
            }
        }

        return(false);
    }
    
    public File getContainingFile() throws IOException {
        return volume.getContainingFile(path);
    }
    
    public URL getURL() throws IOException {
        return volume.getURL(path);
    }
    
}
