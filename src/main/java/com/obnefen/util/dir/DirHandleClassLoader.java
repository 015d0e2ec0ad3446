package com.obnefen.util.dir;

import com.obnefen.util.FileMonitor;
import com.obnefen.util.StreamUtil;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.security.CodeSource;
import java.security.SecureClassLoader;
import java.security.cert.Certificate;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.StringTokenizer;
import java.util.Vector;

import org.apache.log4j.Category;

/**
 * A class loader over DirHandles: directories and the root dirs of jar volumes. The parent is
 * asked first; then the dirs are searched in the order they were added. With a FileMonitor the
 * file each class came from (its class file or its jar) is watched, so a changed class restarts
 * the container that owns the monitor. A child made under a DirHandleClassLoader shares its
 * parent's monitor. Once invalidated, the loader loads nothing more and closes the volumes it
 * opened itself for appendClasspath. A class given to addClass is answered under its name before
 * the parent is asked, so that code loading by name through this loader (the ORB classes) gets
 * the server's own copy.
 */
public class DirHandleClassLoader extends SecureClassLoader
{
    private static final Category log = Category.getInstance(DirHandleClassLoader.class.getName());

    private final ArrayList dirs = new ArrayList();
    private final ArrayList ownVolumes = new ArrayList();
    private final HashMap addedClasses = new HashMap();
    private FileMonitor fileMonitor;
    private Object owner;
    private boolean valid = true;

    public DirHandleClassLoader(ClassLoader parent)
    {
        super(parent);
        if (parent instanceof DirHandleClassLoader)
            fileMonitor = ((DirHandleClassLoader) parent).fileMonitor;
    }

    public DirHandleClassLoader(ClassLoader parent, DirHandle dir)
    {
        this(parent);
        addDir(dir);
    }

    /** Adds a dir after the others; a dir already present is not added again. */
    public synchronized void addDir(DirHandle dir)
    {
        if (!dirs.contains(dir))
            dirs.add(dir);
    }

    /**
     * Adds each entry of a class path (separated by File.pathSeparator): a directory, or a jar
     * or zip file. Entries that do not exist or cannot be opened are logged and skipped; a null
     * class path adds nothing.
     */
    public void appendClasspath(String classpath)
    {
        if (classpath == null)
            return;
        StringTokenizer st = new StringTokenizer(classpath, File.pathSeparator);
        while (st.hasMoreTokens())
        {
            File file = new File(st.nextToken());
            if (!file.exists())
            {
                log.debug("Class path entry not found: " + file);
                continue;
            }
            try
            {
                Volume volume = Volume.openVolume(file, null);
                synchronized (this)
                {
                    ownVolumes.add(volume);
                }
                addDir(volume.getRootDir());
            }
            catch (IOException ex)
            {
                log.warn("Unable to add " + file + " to class path: " + ex.getMessage());
            }
        }
    }

    public synchronized DirHandle[] getDirs()
    {
        return (DirHandle[]) dirs.toArray(new DirHandle[dirs.size()]);
    }

    /** Names what this loader loads for (a container, a module, an archive); shown by toString. */
    public void setFor(Object owner)
    {
        this.owner = owner;
    }

    public void setFileMonitor(FileMonitor fileMonitor)
    {
        this.fileMonitor = fileMonitor;
    }

    public boolean isValid()
    {
        return valid;
    }

    public void invalidate()
    {
        ArrayList volumes;
        synchronized (this)
        {
            valid = false;
            dirs.clear();
            volumes = new ArrayList(ownVolumes);
            ownVolumes.clear();
        }
        for (int i = 0; i < volumes.size(); i++)
        {
            try
            {
                ((Volume) volumes.get(i)).close();
            }
            catch (IOException ex)
            {
                log.debug("Closing " + volumes.get(i) + " failed", ex);
            }
        }
    }

    /** Makes loadClass(name) return clazz, for this loader and the loaders below it. */
    public synchronized void addClass(String name, Class clazz)
    {
        addedClasses.put(name, clazz);
    }

    protected Class loadClass(String name, boolean resolve)
        throws ClassNotFoundException
    {
        Class added;
        synchronized (this)
        {
            added = (Class) addedClasses.get(name);
        }
        if (added != null)
            return added;
        return super.loadClass(name, resolve);
    }

    protected Class findClass(String name)
        throws ClassNotFoundException
    {
        if (!valid)
            throw new ClassNotFoundException(name + " (class loader " + this + " is invalidated)");

        String path = name.replace('.', '/') + ".class";
        DirHandle[] dirs = getDirs();
        for (int i = 0; i < dirs.length; i++)
        {
            FileHandle file = dirs[i].openFile(path);
            if (file == null)
                continue;
            try
            {
                byte[] bytes = readAll(file);
                if (fileMonitor != null)
                    fileMonitor.watch(file.getContainingFile());
                return defineClass(name, bytes, 0, bytes.length, codeSource(dirs[i]));
            }
            catch (IOException ex)
            {
                throw new ClassNotFoundException(name, ex);
            }
        }
        throw new ClassNotFoundException(name);
    }

    protected URL findResource(String name)
    {
        DirHandle[] dirs = getDirs();
        for (int i = 0; i < dirs.length; i++)
        {
            URL url = resourceURL(dirs[i], name);
            if (url != null)
                return url;
        }
        return null;
    }

    protected Enumeration findResources(String name)
    {
        Vector urls = new Vector();
        DirHandle[] dirs = getDirs();
        for (int i = 0; i < dirs.length; i++)
        {
            URL url = resourceURL(dirs[i], name);
            if (url != null)
                urls.add(url);
        }
        return urls.elements();
    }

    private URL resourceURL(DirHandle dir, String name)
    {
        Handle handle = dir.open(name);
        if (handle == null)
            return null;
        try
        {
            return handle.getURL();
        }
        catch (IOException ex)
        {
            log.debug("No URL for " + handle, ex);
            return null;
        }
    }

    private static byte[] readAll(FileHandle file)
        throws IOException
    {
        InputStream in = file.getInputStream();
        try
        {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            StreamUtil.copyStream(in, out);
            return out.toByteArray();
        }
        finally
        {
            in.close();
        }
    }

    private static CodeSource codeSource(DirHandle dir)
    {
        try
        {
            return new CodeSource(dir.getURL(), (Certificate[]) null);
        }
        catch (IOException ex)
        {
            return null;
        }
    }

    public String toString()
    {
        return "DirHandleClassLoader[" + (owner == null ? "" : owner + ": ") + dirs + "]";
    }
}
