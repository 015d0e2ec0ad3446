/*
 * A volume backed by a plain directory on the local file system. Every relative path is resolved
 * against rep, and handles always carry the path with '/' separators. The open methods check the
 * file system at call time and return null when nothing of the right kind exists. createFile and
 * createDir create missing parent directories first. getContainingFile walks up through parent
 * volumes to build an absolute file path.
 */
package com.obnefen.util.dir;

import com.obnefen.util.FileUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Properties;

import org.apache.log4j.Category;

/**
 * DirectoryVolume is a raw-Volume which resides in a normal 
 * directory outside a jar / ear / war / zip
 * 
 *  
 */
class DirectoryVolume extends AbstractVolume {
	private static final Category log =
		Category.getInstance(DirectoryVolume.class);

	/**
	 * Root directory of this volume. All relative paths resolve under it.
	 */
	File rep;

	DirectoryVolume(Properties properties, 
		File representation, AbstractVolume parent, String parentPath)
	{
		super(properties, parent, parentPath);
		rep = representation;
	}
	
	public DirHandle getRootDir(){
		return new DirHandle(this, "");
	}

	/**
	 * name of this volume.
	 */
	public String getName(){
		// Uses the directory's own name, not the last element of parentPath as the inherited
		// getName does.
		return rep.getName();
	}


	///////////////////////////////
	//
	// The "core" open/close methods
	//


	protected Handle open(String path)
	{
		// An empty path means the root, returned without touching the file system.
		if (path.length() == 0)
			return getRootDir();

		File file = new File(rep, path);
		if (!file.exists())
			return null;

		// Only the handle's path is rewritten. The File above was built from the path as given.
		if (File.separatorChar != '/')
			path = path.replace(File.separatorChar, '/');

		if (file.isDirectory())
			return new DirHandle(this, path);
		else
			return new FileHandle(this, path);
	}

	protected FileHandle openFile(String path)
	{
		File file = new File(rep, path);
		if (!file.isFile())
			return null;

		if (File.separatorChar != '/')
			path = path.replace(File.separatorChar, '/');

		return new FileHandle(this, path);
	}

	protected DirHandle openDir(String path)
	{
		// Built by concatenation, so an empty path gives rep plus a trailing separator, which File
		// normalizes back to rep. openDir("") therefore yields the same handle as the root.
		File file = new File(rep.getPath()+File.separator+path);
		if (!file.isDirectory()){
			// Missing and not-a-directory are told apart only in the log; both return null.
			if(! file.exists()){
				log.debug("\""+rep.getPath()+File.separator+path+"\" does not exist!");
				return null;
			}

			if(log.isDebugEnabled()) log.debug("Not a directory: "+rep.getPath()+File.separator+path);
			return null;
		}

		if (File.separatorChar != '/')
			path = path.replace(File.separatorChar, '/');

		return new DirHandle(this, path);
	}

	protected FileHandle createFile(String path) throws IOException {
		File file = new File(rep.getPath(), path);
		file.getParentFile().mkdirs();
		// createNewFile returns false and leaves an existing file untouched, so calling this on an
		// existing path does not truncate it.
		if(file.createNewFile()){
			if(log.isDebugEnabled()) log.debug("Created "+file);
		}
		else{
			if(log.isDebugEnabled()) log.debug("File already exists: "+file);
		}

		if (File.separatorChar != '/')
			path = path.replace(File.separatorChar, '/');

		return new FileHandle(this, path);
	}

	protected DirHandle createDir(String path) throws IOException {
		File dir = new File(rep.getPath(), path);
		// mkdirs also creates any missing ancestors.
		dir.mkdirs();

		if (File.separatorChar != '/')
			path = path.replace(File.separatorChar, '/');

		return new DirHandle(this, path);
	}

	///////////////////////////////////
	//
	// Misc Volume Methods
	//

	protected String[] list(String path){
		if(log.isDebugEnabled()) log.debug("list("+path+")");

		File file = getFile(path);

		String[] ret = file.list();

		// File.list returns null when the path is not a directory or cannot be read. The empty
		// array keeps callers such as recList from failing on it.
		if(ret == null) ret = new String[0];
		
		return ret;
	}

	////////////////////////////////
	//
	// Getting the underlying file
	//

	protected File getFile(String path)
	{
		return new File(rep, path); 
	}

	protected File getDir(String path)
	{
		return new File(rep, path);
	}

	////////////////////////////////
	//
	// Misc Misc Misc
	//

	protected InputStream getInputStream(String path) 
		throws FileNotFoundException
	{
		return new FileInputStream(getFile(path));
	}

	protected OutputStream getOutputStream(String path) 
		throws FileNotFoundException
	{
		return new FileOutputStream(getFile(path));
	}

	protected long getLastModified(String path)
	{
		return getFile(path).lastModified();
	}

	protected void setLastModified(String path, long lastModified) 
		throws IOException
	{
		getFile(path).setLastModified(lastModified);
	}

	protected long getSize(String path)
	{
		File f = getFile(path);
		// Directories report size 0 rather than File.length.
		if(f.isDirectory()) return 0;
		else return f.length();
	}

	public URL getURL()
	{
		try {
			return rep.toURL();
		} catch (MalformedURLException e) {
			// A malformed URL is reported as null, not as an exception.
			return null;
		}
	}

	protected URL getURL(String path)
	{
		try {
			File f = getFile(path);
			return f.toURL();
		} catch (MalformedURLException e) {
			return null;
		}
	}

	protected String getPath(String name)
	{
		return this.toString() + File.separator + name;
	}

	protected void removeFile(String path) throws IOException
	{
		// A failed delete becomes IOException. Parent directories left empty are not removed.
		if (!getFile(path).delete())
			throw new IOException("Could not delete " + path);
		// We do not bother to traverse empty dirs and delete them
	}

	protected void removeDir(String path) throws IOException
	{
		File dir = new File(rep, path);
		if (!FileUtil.deleteDir(dir))
			throw new IOException("Could not remove " + dir);
		// We do not bother to traverse empty dirs and delete them
	}

	/**
	 * Append the containing file of path to filePath, starting from the
	 * parent volume if there is one.
	 */
	protected boolean getContainingFile(String path, StringBuffer filePath)
		throws IOException 
	{
		boolean doContinue;
		// A nested volume first lets its parent append the path to this volume's own location. It
		// adds its separator and path only if the parent returned true.
		if (parent != null)
		{
			doContinue = parent.getContainingFile(parentPath, filePath);
		}
		else
		{
			// At the top of the chain the canonical root starts the path. With rep /data and path
			// "x/y", filePath becomes "/data/x/y".
			filePath.append(rep.getCanonicalPath());
			doContinue = true;
		}

		if (doContinue)
		{
			filePath.append(File.separatorChar);
			filePath.append(path);
		}
		return doContinue;
	}

	public void flush()
	{
		// nothing to do
	}

	public void close()
	{
		// nothing to do
	}

	public void remove() throws IOException
	{
		// Deletes the whole backing directory tree, not just its contents.
		if (!FileUtil.deleteDir(rep))
			throw new IOException("Could not remove " + rep);
	}


	public String toString()
	{
		return rep.getPath();
	}

	    /**
      * Get the string representation of a given path relative to this volume.
      */
     String toString(String suffix)
     {
         // An empty suffix gives the bare directory path with no trailing separator. With rep "/d"
         // and a '/' separator, "" gives "/d" and "a" gives "/d/a".
         if (suffix.length() == 0)
             return toString();
         else
             return toString() + File.separator + suffix;
     }

}
