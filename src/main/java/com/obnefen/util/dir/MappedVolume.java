/*
 * Presents a virtual volume with no storage of its own, made up of mount points registered by
 * mount. Each mount binds a path here to a path inside another volume. Most path operations look
 * the path up in prefixMap, rewrite it with mapPath into the target volume's path, and delegate to
 * that volume. Returned handles are built on this volume with the caller's path, so later calls on
 * them come back through here. Paths above a mount point exist only implicitly and are found by
 * scanning the cached prefix list, which each mount call invalidates.
 */
package com.obnefen.util.dir;

import com.obnefen.util.URLPrefixMap;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Properties;
import java.util.Set;

import org.apache.log4j.Category;

class MappedVolume extends AbstractVolume {

    private static final Category log =
        Category.getInstance(AbstractVolume.class);
    
    /**
     * One mount. volume is the target volume, prefix is the path inside the target that the mount
     * refers to, and offset is the length of the mount path in this volume, which mapPath cuts
     * off.
     */
    static class MountPoint {
        
        AbstractVolume volume;
        int            offset;
        String         prefix;

        MountPoint(AbstractVolume volume, int offset, String prefix) {
            this.volume = volume;
            this.offset = offset;
            this.prefix = prefix;
        }
        
    }

    /**
     * Only read by toString, where it labels a volume that was mounted from a map file.
     */
    private String mapFileName;
    /**
     * Keys are mount paths with one trailing '/' or '\' removed; values are MountPoint objects.
     */
    URLPrefixMap prefixMap;
    /**
     * Filled on the first getPrefixes call; mount clears it, so the next call picks up prefixes
     * added afterwards.
     */
    String[] prefixList = null;
    
    public MappedVolume(Properties properties, AbstractVolume parent, String parentPath) {

        super(properties, parent, parentPath);

        // A new volume has no mounts, so open returns null and list returns an empty array until
        // mount is called.
        prefixMap = new URLPrefixMap();
        
    }

    public String toString() {
        // A nested volume is shown as parent!path, the same '!' form used by the URIs
        // VolumeManager handles. Otherwise the result is the map file name in brackets followed by
        // the path, or the bare path.
        if (parent != null) {
            return(parent.toString() + "!" + parentPath);
        } else if (mapFileName != null) {
            return("[" + mapFileName + "]" + parentPath);
        } else {
            return(parentPath);
        }
    }

    /**
     * Works on the string alone and consults no mount. For "a/b/c" the parent is "a/b"; a path
     * with no '/' has the root as parent, and the root itself has none.
     */
    protected DirHandle getParent(String path) {

        // If we are at the root of the package, there
        // is no parent

        if (path.length() == 0) {
            return(null);
        }
        
        // Find the last / in the path
        
        int idx = path.lastIndexOf("/");
        if (idx == -1) {
            return(getRootDir());
        }

        // The path of the parent directory is then the
        // the remaining part

        return(new DirHandle(this, path.substring(0, idx)));
    }

    protected Handle open(String path) {

        // Looks up the mount point for the path. If there is no mount, or the target volume has
        // nothing at the mapped path, the path can still exist as a directory above a deeper mount
        // point.
        MountPoint mp = (MountPoint) prefixMap.get(path);
        Handle handle = null;
        boolean pathExists = false;
        
        // First try to opon the path relative to the mount point

        if (mp != null) {
            handle = mp.volume.open(mapPath(path, mp.prefix, mp.offset));
        }

        // If that fails, check if any files are mounted at paths
        // below the given path

        if (handle == null) {
            // A path counts as an implicit directory when some mount path starts with it. The
            // empty root path matches every mount, so the root opens as a directory whenever any
            // mount exists.
            String[] prefixes = getPrefixes();
            for (int i = 0; i < prefixes.length; i++) {
                if (prefixes[i].startsWith(path)) {
                    pathExists = true;
                    break;
                }
            }
            if (!pathExists) {
                return(null);
            }
        }

        // Separator normalization happens after the lookups above, so only the returned handle's
        // path uses '/'.
        if (File.separatorChar != '/') {
            path = path.replace(File.separatorChar, '/');
        }

        // When handle is null here, pathExists must be true, so the null handle is never
        // dereferenced. Otherwise the target's handle decides between directory and file.
        if (pathExists || handle.isDirectory()) {
            return(new DirHandle(this, path));
        } else {
            return(new FileHandle(this, path));
        }
    }
            
    /**
     * Unlike open, this does no ancestor scan. It returns null for a path that has no mount, or
     * that only exists above deeper mounts, or that the target volume cannot open as a file. The
     * handle returned belongs to this volume, not to the target.
     */
    protected FileHandle openFile(String path) {

        MountPoint mp = (MountPoint) prefixMap.get(path);
        
        if (mp == null) {

            if (log.isDebugEnabled()) {
                log.debug("Nothing mounted on prefix \"" + path + "\"");
            }
            
            return(null);
        }
        
        FileHandle handle =
            mp.volume.openFile(mapPath(path, mp.prefix, mp.offset));

        if (handle == null) {
            return(null);
        }

        if (File.separatorChar != '/') {
            path = path.replace(File.separatorChar, '/');
        }

        return(new FileHandle(this, path));
    }

    protected DirHandle openDir(String path) {

        MountPoint mp = (MountPoint) prefixMap.get(path);

        DirHandle handle = null;
        
        // A target entry that exists but is not a directory makes the whole lookup fail. A missing
        // target, or no mount at all, falls back to the ancestor scan, as in open.
        if (mp != null) {
            Handle h = mp.volume.open(mapPath(path, mp.prefix, mp.offset));
            if (h != null && !h.isDirectory()) {
                return(null);
            }
            handle = (DirHandle) h;
        }

        if (handle == null) {
            String[] prefixes = getPrefixes();
            boolean pathExists = false;
            for (int i = 0; i < prefixes.length; i++) {
                if (prefixes[i].startsWith(path)) {
                    pathExists = true;
                    break;
                }
            }
            if (!pathExists) {
                return(null);
            }
        }

        if (File.separatorChar != '/') {
            path = path.replace(File.separatorChar, '/');
        }
        
        return(new DirHandle(this, path));
    }

    /**
     * If the specified path is mount to a volume, this method
     * returns the corresponding volume object.
     */
    protected Volume openVolume(String path, Properties properties) 
        throws IOException {
        
        // The empty path denotes this volume itself. Any other path must have a mount point and is
        // resolved by the target volume with the mapped path; without a mount, null is returned.
        if (path == null || path.length() == 0) {
            return(this);
        }

        MountPoint mp = (MountPoint) prefixMap.get(path);

        if (mp == null) {

            if (log.isDebugEnabled()) {
                log.debug("Nothing mounted on prefix \"" + path + "\"");
            }

            return(null);
        }

        return(mp.volume.openVolume(mapPath(path, mp.prefix, mp.offset), 
                                    properties));
    }

    public void mount(Handle handle, String path) {
        
        // One trailing separator is dropped, so "lib/" and "lib" register the same key. The offset
        // is then the stripped length, e.g. 3 for "lib".
        if (path.endsWith("/") || path.endsWith("\\")) {
            path = path.substring(0, path.length() - 1);
        }
        
        // Mounting twice on the same path is rejected; the earlier mount is not replaced.
        if (prefixMap.containsKey(path)) {
            throw new IllegalStateException("Duplicate prefix \"" + path + "\"");
        }

        // The handle's volume must be an AbstractVolume. The handle's path becomes the
        // MountPoint's prefix, the location inside that volume that the mount points at.
        prefixMap.put(path, new MountPoint((AbstractVolume) handle.getVolume(), 
                                           path.length(), 
                                           handle.getPath()));
        // Dropping the cached array makes the next getPrefixes call include this mount.
        prefixList = null;
    }

    protected FileHandle createFile(String path) throws IOException {
        
        // Creation requires a mount for the path and throws IOException without one, whereas
        // openFile returns null. A null from the target volume is passed on as null.
        MountPoint mp = (MountPoint) prefixMap.get(path);
        if (mp == null) {
            throw new IOException("Nothing mounted on prefix \"" + path + "\"");
        }

        FileHandle handle = 
            mp.volume.createFile(mapPath(path, mp.prefix, mp.offset));

        if (handle == null) {
            return(null);
        }

        if (File.separatorChar != '/') {
            path = path.replace(File.separatorChar, '/');
        }

        return(new FileHandle(this, path));
    }

    protected DirHandle createDir(String path) throws IOException {
        
        // Same rules as createFile, applied to creating a directory in the target volume.
        MountPoint mp = (MountPoint) prefixMap.get(path);
        if (mp == null) {
            throw new IOException("Nothing mounted on prefix \"" + path + "\"");
        }

        DirHandle handle = 
            mp.volume.createDir(mapPath(path, mp.prefix, mp.offset));

        if (handle == null) {
            return(null);
        }

        if (File.separatorChar != '/') {
            path = path.replace(File.separatorChar, '/');
        }

        return(new DirHandle(this, path));
    }
    
    protected String[] getPrefixes() {
        // Built once from the map's keys and reused until mount resets it. Every caller gets the
        // same array, so it must not be modified.
        if (prefixList == null) {
            Set keySet = prefixMap.keySet();
            prefixList = new String[keySet.size()];
            keySet.toArray(prefixList);
        }
        return prefixList;
    }
    
    protected String[] list(String path) {
        
        // A trailing '/' is added to any non-root path. For "a", mounts under "a/" are then
        // matched, but a mount named "ab" is not.
        if (path.length() > 0 && !path.endsWith("/")) {
            path = path + "/";
        }

        String[] prefixes = getPrefixes();

        // The set merges names that several mounts contribute to the same directory; the order of
        // the result is not defined.
        HashSet resultSet = new HashSet();

        for (int i = 0; i < prefixes.length; i++) {

            // For a mount exactly at the listed path, the target is listed only if it is a
            // directory.
            if (prefixes[i].equals(path)) {
                MountPoint mp = (MountPoint) prefixMap.get(prefixes[i]);
                Handle handle = mp.volume.open(mp.prefix);
                if (handle != null && handle.isDirectory()) {
                    String[] list = mp.volume.list(mp.prefix);
                    for (int l = 0; l < list.length; l++) {
                        resultSet.add(list[l]);
                    }
                }
            } else if (prefixes[i].startsWith(path)) {
                // The mount lies below the path, so only the next path segment is listed. For path
                // "a/" and mount "a/b/c", '/' is found at index 3 and "b" is added.
                int end = prefixes[i].indexOf('/', path.length());
                resultSet.add(prefixes[i].substring(path.length(), end));
            } else if (path.startsWith(prefixes[i])) {
                // The path lies inside this mount. The part after the mount path is appended to
                // the target's prefix, and that location in the target volume is listed.
                MountPoint mp = (MountPoint) prefixMap.get(prefixes[i]);
                String listArg; 
                String volumePath = path.substring(prefixes[i].length());
                if (mp.prefix.length() > 0 && volumePath.length() > 0) {
                    listArg = mp.prefix + "/" + volumePath;
                } else {
                    listArg = mp.prefix + volumePath;
                }
                String[] list = mp.volume.list(listArg);
                for (int l = 0; l < list.length; l++) {
                    resultSet.add(list[l]);
                }
            }
        }

        String[] result = new String[resultSet.size()];
        resultSet.toArray(result);
        
        return(result);
    }

    protected String[] rlist(String path) throws IOException {

        // Paths are normalized as in list, but this method reads the map's keys directly instead
        // of the cached prefix list.
        if (path.length() > 0 && !path.endsWith("/")) {
            path = path + "/";
        }
        
        Set keySet = prefixMap.keySet();
        String[] prefixes = new String[keySet.size()];
        keySet.toArray(prefixes);

        // Results are gathered per mount in partResults and counted in resultSize, then copied
        // into one array of exactly that size. Nothing is de-duplicated.
        String[][] partResults = new String[prefixes.length][];
        int resultSize = 0;
        
        for (int i = 0; i < prefixes.length; i++) {

            // A mount at or below the path contributes its own relative entry first. It then adds
            // the target's recursive listing, with each name prefixed by the mount path relative
            // to the listed path.
            if (prefixes[i].startsWith(path)) {
                
                MountPoint mp = (MountPoint) prefixMap.get(prefixes[i]);

                String mpPath = "";
                if (prefixes[i].length() > path.length()) {
                    mpPath = prefixes[i].substring(path.length(), prefixes[i].length() - 1);
                }
                
                Handle handle = mp.volume.open(mp.prefix);

                // A missing target contributes nothing; a target that is a file contributes only
                // the mount's own entry.
                if (handle == null) {
                    partResults[i] = new String[0];
                } else if (handle.isDirectory()) {
                    
                    String[] rlist = mp.volume.rlist(mp.prefix);
                
                    String resultPrefix = prefixes[i].substring(path.length());
                
                    partResults[i] = new String[rlist.length+1];
                    partResults[i][0] = mpPath;
                    for(int j = 0;j < rlist.length;j++) {
                        partResults[i][j+1] = resultPrefix + rlist[j];
                    }
                
                } else {
                    partResults[i] = new String[] {mpPath};
                }

            } else if(path.startsWith(prefixes[i])) {
                
                // The path lies inside this mount. The whole target is listed recursively from its
                // prefix, and only names starting with the rest of the path are kept, with that
                // part cut off.
                MountPoint mp = (MountPoint) prefixMap.get(prefixes[i]);
                
                String[] rlist = mp.volume.rlist(mp.prefix);
                
                ArrayList filtered = new ArrayList();
                String volumePrefix = path.substring(prefixes[i].length());
                
                for(int j = 0;j < rlist.length;j++) {
                    if (rlist[j].startsWith(volumePrefix)) {
                        filtered.add(rlist[j].substring(volumePrefix.length()));
                    }
                }          
                
                partResults[i] = new String[filtered.size()];
                filtered.toArray(partResults[i]);
                
            } else {
                // Unrelated mounts still get an empty part, so that no slot is null when the copy
                // loop reads its length.
                partResults[i] = new String[0];
            }
            resultSize = resultSize + partResults[i].length;
        }

        String[] result = new String[resultSize];

        int cnt = 0;
        for (int i = 0; i < partResults.length; i++) {
            for (int j = 0; j < partResults[i].length; j++) {
                result[cnt++] = partResults[i][j];
            }
        }
        
        return(result);
    }

    ////////////////////////////////////////////////////////////////////////
    //
    // Methods from class java.io.File

    protected File getFile(String path) throws IOException {
        // Like the other single-path accessors below, this needs a mount point for the path and
        // throws IOException when there is none. The target volume answers for the mapped path.
        MountPoint mp = (MountPoint) prefixMap.get(path);

        if (mp == null) {
            throw new IOException("Nothing mounted on prefix \"" + path + "\"");
        }
        return mp.volume.getFile(mapPath(path, mp.prefix, mp.offset));
    }

    /**
     * Collects the existing files and directories in the target volumes that back the given path.
     * The HashSet removes duplicates when mounts resolve to the same File.
     */
    protected File[] getCandidateFiles(String path) throws IOException {

        if (path.length() > 0 && !path.endsWith("/")) {
            path = path + "/";
        }

        String[] prefixes = getPrefixes();
        HashSet files = new HashSet();
        
        for (int i = 0; i < prefixes.length; i++) {
			// The path is at or inside this mount, so its mapped location is added if it exists.
			if (path.startsWith(prefixes[i])) {
                MountPoint mp = (MountPoint) prefixMap.get(prefixes[i]);
                File file = mp.volume.getFile(mapPath(path, mp.prefix, mp.offset));
                if (file.exists()) {
                    files.add(file);
                }
			} else if (prefixes[i].startsWith(path)) {
                // The path is part of the prefix. Need to traverse
				// back to find the parent directory. Assuming that 
				// all prefixes uses unix file separator, and the prefix
				// are always in the form x/y/z/ or x/y/z

				MountPoint mp = (MountPoint) prefixMap.get(prefixes[i]);
                File file = mp.volume.getFile(mapPath(prefixes[i], mp.prefix, mp.offset));
                
                int idx = path.length();
                // Climbs one parent directory for each '/' found in the mount path after the
                // position given by the path's length.
                while((idx = prefixes[i].indexOf('/',idx+1)) != -1) {
                	// Parent directory
					file=file.getParentFile();
                }
                if (file.exists()) {
                    files.add(file);
                }
			}
        }

        File[] result = new File[files.size()];
        files.toArray(result);
        return(result);
    }

    protected File getDir(String path) throws IOException {

        MountPoint mp = (MountPoint) prefixMap.get(path);

        if (mp == null) {
            throw new IOException("Nothing mounted on prefix \"" + path + "\"");
        }

        // Resolves the directory through the target volume, with the same mount requirement as
        // getFile.
        return mp.volume.getDir(mapPath(path, mp.prefix, mp.offset));
    }

    protected InputStream getInputStream(String path) throws IOException {
        MountPoint mp = (MountPoint) prefixMap.get(path);
        if (mp == null) {
            throw new IOException("Nothing mounted on prefix \"" + path + "\"");
        }
        return mp.volume.getInputStream(mapPath(path, mp.prefix, mp.offset));
    }

    protected OutputStream getOutputStream(String path) throws IOException {
        MountPoint mp = (MountPoint) prefixMap.get(path);
        if (mp == null) {
            throw new IOException("Nothing mounted on prefix \"" + path + "\"");
        }
        return mp.volume.getOutputStream(mapPath(path, mp.prefix, mp.offset));
    }

    protected long getLastModified(String path) throws IOException {
        MountPoint mp = (MountPoint) prefixMap.get(path);
        if (mp == null) {
            throw new IOException("Nothing mounted on prefix \"" + path + "\"");
        }
        return mp.volume.getLastModified(mapPath(path, mp.prefix, mp.offset));
    }

    protected void setLastModified(String path, long lastModified) throws IOException {
        MountPoint mp = (MountPoint) prefixMap.get(path);
        if (mp == null) {
            throw new IOException("Nothing mounted on prefix \"" + path + "\"");
        }
        mp.volume.setLastModified(mapPath(path, mp.prefix, mp.offset), lastModified);
    }

    protected long getSize(String path) throws IOException {
        MountPoint mp = (MountPoint) prefixMap.get(path);
        if (mp == null) {
            throw new IOException("Nothing mounted on prefix \"" + path + "\"");
        }
        return(mp.volume.getSize(mapPath(path, mp.prefix, mp.offset)));
    }

    protected URL getURL(String path) throws IOException {
        MountPoint mp = (MountPoint) prefixMap.get(path);
        if (mp == null) {
            throw new IOException("Nothing mounted on prefix \"" + path + "\"");
        }
        return(mp.volume.getURL(mapPath(path, mp.prefix, mp.offset)));
    }

    
    public URL getURL() {
        // Per-path URLs are resolved through the mount points by getURL(String) instead.
        throw new UnsupportedOperationException("getURL not supported on MappedVolume");
    }
    
    
    ////////////////////////////////////////////////////////////////////////
    //
    // Methods from abstract class Volume

    public DirHandle getRootDir() {
        // Each call creates a new handle with the empty path. Handles compare equal by volume and
        // path, so all of these are equal to one another.
        return(new DirHandle(this, ""));
    }

    public void removeFile(String path) throws IOException {
        throw new UnsupportedOperationException("Not implemented yet");
    }
    
    public void removeDir(String path) throws IOException {
        throw new UnsupportedOperationException("Not implemented yet");
    }

    public void flush() throws IOException {
        // Flushes each mounted volume. A volume mounted on several paths is flushed once per
        // mount, and the first IOException stops the loop.
        Collection c = prefixMap.values();
        MountPoint[] mountPoints = new MountPoint[c.size()];
        c.toArray(mountPoints);
        for (int i = 0; i < mountPoints.length; i++) {
            mountPoints[i].volume.flush();
        }
    }

    public void close() throws IOException {
        // Closes each target volume in the same way; the mounts stay registered afterwards.
        Collection c = prefixMap.values();
        MountPoint[] mountPoints = new MountPoint[c.size()];
        c.toArray(mountPoints);
        for (int i = 0; i < mountPoints.length; i++) {
            mountPoints[i].volume.close();
        }
    }

    /**
     * Removing a mapped volume is not supported.
     */
    public void remove() {
        throw new UnsupportedOperationException("Not implemented");
    }
    
    protected boolean getContainingFile(String path, StringBuffer filePath) 
        throws IOException {
        
        MountPoint mp = (MountPoint) prefixMap.get(path);
        if (mp == null) {
            throw new IOException("Nothing mounted on prefix \"" + path + "\"");
        }
        
        // The filePath buffer is handed to the target volume along with the mapped path.
        return(mp.volume.getContainingFile(mapPath(path, mp.prefix, mp.offset), 
                                           filePath));
    }
    
    ////////////////////////////////////////////////////////////////////////
    //
    // Helper methods

    /**
     * Maps a path of this volume to the corresponding path in the
     * volume mounted at the given prefix.
     */
    protected String mapPath(String path, String prefix, int offset) {
        // Example with "lib" (offset 3) mounted onto target prefix "classes": "lib" maps to
        // "classes". "lib/a/b.txt" skips the '/' at index 3 and gives "classes" + File.separator +
        // "a/b.txt". An empty prefix returns only the remainder, and offset 0 (a mount at the
        // root) keeps the whole path.
        if (path.length() == offset) {
            return prefix;
        } else if (prefix.length() == 0) {
            return (offset == 0) ? path : path.substring(offset + 1);
        } else {
            return prefix + File.separator + ((offset == 0) ? path : path.substring(offset + 1));
        }
    }

    /**
     * Sets the name of the .map file this volume was mounted from.
     */
    void setMapFileName(String mapFileName) { this.mapFileName = mapFileName; }
    
}
