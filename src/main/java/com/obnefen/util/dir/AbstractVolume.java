package com.obnefen.util.dir;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Properties;

import org.apache.log4j.Category;

/**
 * The base class of all volume representations.
 * <p>
 * A volume is a single level in the nesting of Volumes and is linked
 * to the volume it is openVolume'd from. Files are stored in Volumes
 * but not in Volumes that they are contained in.
 * <p>
 * The notion of a parent volume is abstracted in that AbstractVolume 
 * may be used only for a specific implementation to be used for
 * all volumes of a given nesting depth.
 * <p>
 * Note that is is not possible to know if an item named by a pathname
 * in a volume is a file or a directory. This sort-of-simple idea often
 * leads to a sort-of-tricky implementation. There are several 
 * considerations to be made.
 *
 */
public abstract class AbstractVolume extends Volume
{
	private static final Category log =
		Category.getInstance(JarVolume.class);

	Properties properties;
	AbstractVolume parent;
	String parentPath;

	/**
	 * Create an AbstractVolume, giving it its properties, its parent and 
	 * the path in the parent where it should be added.
	 */
	protected AbstractVolume(Properties properties,
		AbstractVolume parent, String parentPath)
	{
		// A null argument becomes an empty Properties, so this.properties is never null and child
		// volumes always inherit a non-null base.
		if (properties == null)
			this.properties = new Properties();
		else
			this.properties = properties;
		this.parent = parent;
		this.parentPath = parentPath;
	}

	/**
	 * Get the name of this volume, taken from its path in the parent.
	 */
	public String getName(){
		return getName(parentPath);
	}
	
	public String getPath()
	{
		return parentPath;
	}

	/**
	 * Get the name of a directory, given a path relative to 
	 * this Volume.
	 */
	protected String getName(String path)
	{
		// One trailing slash is ignored. For "a/b/", end is 3 and the previous slash is at 1, so
		// the name is "b". "b" gives "b" and "" gives "". A null path throws NullPointerException.
		int end;

		// remove trailing slash
		if (path.endsWith("/"))
			end = path.length() - 1;
		else
			end = path.length();

		int start = path.lastIndexOf('/', end - 1) + 1;

		return path.substring(start, end);
	}

	/**
	 * Get a DirHandle representing the parent directory of the directory
	 * described by a path within this Volume. The parent directory of this 
	 * volume is null.
	 * 
	 * @see Volume
	 * @param path path describing the directory, relative to this Volume.
	 * @return a DirHandle representing the parent directory,  null is returned
	 * if path describes this volume.
	 */
	protected DirHandle getParent(String path)
	{
		// The empty path is this volume's root, which has no parent inside the volume.
		if (path.length() == 0)
			return null;

		int idx = path.lastIndexOf("/");
		// A single-segment path such as "a" has the root as parent, and "a/b/c" gives a handle to
		// "a/b". No check is made that the parent exists.
		if (idx == -1)
		{
			return getRootDir();
		}

		return new DirHandle(this, path.substring(0, idx));
	}

	/**
	 * Gets a Handle that can be used to access files or directories.
	 * VolumeManager maintains a hierarchy of volumes (corresponding to
	 * mounted zips), where each volume is represented by a <tt>Volume</tt>
	 * object.
	 * <tt>open</tt> looks inside each volume in turn, trying to find the
	 * path given. If the path leads to a file, a FileHandle is returned,
	 * if it leads to a directory, a DirHandle is returned.
	 * <p>
	 * Note that even though the path may traverse the directory structure
	 * of several volumes, the path itself has no reference to the volumes
	 * traversed.
	 * This fact, and that some such paths used in the API are not supposed 
	 * to represent actual files in file-based volumes, does make implementation
	 * and maintenance more complex.
	 * 
	 * @see Volume
	 * @param path abstract filename described by the path.
	 * @return a Handle to a file or directory or null if no such can be found
	 */
	protected abstract Handle open(String path);

	/**
	 * Gets a Handle that can be used to access files.
	 * VolumeManager maintains a hierarchy of volumes (corresponding to
	 * mounted zips), where each volume is represented by a <tt>Volume</tt>
	 * object.
	 * <tt>open</tt> looks inside each volume in turn, trying to find the
	 * path given. If the path leads to a file, a FileHandle is returned,
	 * if it leads to a directory, null is returned.
	 * <p>
	 * Note that even though the path may traverse the directory structure
	 * of several volumes, the path itself has no reference to the volumes
	 * traversed.
	 * This fact, and that some such paths used in the API are not supposed 
	 * to represent actual files in file-based volumes, does make implementation
	 * and maintenance more complex.
	 * 
	 * @param path abstract filename described by the path.
	 * @return a FileHandle to a file or null if no such file can be found
	 */
	protected abstract FileHandle openFile(String path);

	/**
	 * Gets a DirHandle to a directory.
	 * Gets a Handle that can be used to access directories.
	 * VolumeManager maintains a hierarchy of volumes (corresponding to
	 * mounted zips), where each volume is represented by a <tt>Volume</tt>
	 * object.
	 * <tt>open</tt> looks inside each volume in turn, trying to find the
	 * path given. If the path leads to a directory, a DirHandle is returned,
	 * if it leads to a file, null is returned.
	 * <p>
	 * Note that even though the path may traverse the directory structure
	 * of several volumes, the path itself has no reference to the volumes
	 * traversed.
	 * This fact, and that some such paths used in the API are not supposed 
	 * to represent actual files in file-based volumes, does make implementation
	 * and maintenance more complex.
	 * 
	 * @see Volume
	 * @param path abstract filename described by the path.
	 * @return a DirHandle to a directory or null if no such can be found
	 */
	protected abstract DirHandle openDir(String path);

	/**
	 * Open a volume on a path within this volume. A directory gives a
	 * DirectoryVolume, a file gives a JarVolume.
	 * 
	 * @param path the filename.
	 * @return the Volume to be used to access the file, or null if nothing
	 * is found at path.
	 */
	protected Volume openVolume(String path, Properties properties)
		throws java.io.IOException
	{
		// Whether the entry is a directory alone decides the volume type. The child records this
		// volume and the entry's path as its mount point.
		Handle rep = open(path);
		if (rep == null)
			return null;

		// volumes are "mounted" in the parent volume
		if (rep.isDirectory())
			return new DirectoryVolume(
				mergeProperties(this.properties, properties),
				rep.getFile(), this, rep.getPath());
		else
			return new JarVolume(
				mergeProperties(this.properties, properties),
				rep.getFile(), this,  rep.getPath(), false);
	}

	/**
	 * Mounting is not supported by this volume.
	 * 
	 * @throws UnsupportedOperationException always.
	 */
	public void mount(Handle handle, String path)
	{
		throw new UnsupportedOperationException("Not a mapped volume");
	}

	/**
	 * Create a FileHandle for a path within this Volume.
	 * If the returned FileHandle refers to a real file, that file must be created
	 * as an implementation side-effect.
	 * 
	 * @see FileHandle
	 * @param path path describing the directory, relative to this Volume.
	 * @return a FileHandle instance to a new file in this Volume.
	 */
	protected abstract FileHandle createFile(String path) throws IOException;

	protected abstract DirHandle createDir(String path) throws IOException;

	/**
	 * makes a new Volume to represent an internal file.
	 * The file is created at path and is accessed as a JAR-file.
	 * 
	 * @param path path of the file.
	 * @return the Volume to be used to access the file.
	 * @throws IOException on errors creating the Volume.
	 */
	protected Volume createVolume(String path, Properties properties)
		throws IOException
	{
		// The backing file is created before the JarVolume is built on it.
		Handle rep = createFile(path);
		return
			new JarVolume(mergeProperties(this.properties, properties), 
				rep.getFile(), this,  rep.getPath(), true);
	}

	/**
	 * merges prop2 ontop of prop1
	 */
	protected Properties mergeProperties(Properties prop1, Properties prop2)
	{
		// When either side is null, the other object itself is returned, not a copy. So a child
		// opened without properties shares this volume's Properties instance. Otherwise a new
		// object holds prop1, with prop2's keys overriding.
		if (prop1 == null)
			return prop2;
		if (prop2 == null)
			return prop1;
		Properties result = new Properties();
		result.putAll(prop1);
		result.putAll(prop2);
		return result;
	}

	protected abstract String[] list(String name);

	/**
	 * Generate a list of the contents of a volume.
	 * be very careful that this method gets very expensive when
	 * nested volumes are present.
	 * 
	 * @return a List of all the internal contents of this Volume.
	 */
	protected String[] rlist(String name) throws java.io.IOException
	{
		ArrayList result = new ArrayList();
		// The offset strips the starting directory and its slash from every result: for name
		// "lib", offset 4 turns "lib/a.jar" into "a.jar". The root needs no slash, so its offset
		// is 0.
		int offset = name.length() == 0 ? 0 : name.length() + 1;
		recList(name, offset, result);

		return (String[]) result.toArray(new String[0]);
	}

	/**
	 * Adds every entry below name, each just before its own descendants, so a directory always
	 * precedes its contents; DirHandle.copy relies on that order. Every entry is tried with
	 * openDir, so a file, or a path that is not an existing directory, adds nothing further.
	 */
	protected void recList(String name, int offset, ArrayList result)
	{
		String[] lst = null;

		if (log.isDebugEnabled())
			log.debug("recList(\"" + name + "\", " + offset + ")");

		// we're bootstrapping a bit by doing this as we really do
		// use list(""), which is never supposed to return null.
		if (name.length() == 0)
		{
			log.debug("calling list");
			lst = list("");
		}
		else
		{
			DirHandle dir = openDir(name);
			if (dir == null)
				return;

			lst = dir.list();

			// The slash is added only below the root, so root entries get no leading slash.
			name = name + '/';
		}

		for (int i = 0; i < lst.length; i++)
		{
			String subPath = name + lst[i];

			log.debug("recList " + subPath.length() + ":" + subPath);
			if (subPath.length() == 0)
				continue; // no sense adding ""
			result.add(subPath.substring(offset));
			recList(subPath, offset, result);
		}
	}

	/**
	 * Get the underlying file corresponding to a path within this volume.
	 * Failure to resolve path to a File is signaled via an exception.
	 * <p>
	 * If an implementation is file-based then here is a good place to
	 * parse suffixes and similar like that. e.g. skipping /bin/dir-name.jar 
	 * to get /bin/dir-name/
	 * 
	 * @param path the path of the file in this Volume.
	 * @return A File representation that represents <tt>path</tt> if such
	 * a File can be created and is accesible. (null otherwise)
	 * @throws IOException is throwns if the file does not exist
	 */
	protected abstract File getFile(String path) throws IOException;

	/**
	 * Get a list of files that in this Volume MIGHT be able to represent a 
	 * path describing a file in some Volume. The path is assumed to be a file.
	 * This is used when exporting a finished Volume to a File-based structure.
	 * Before searching recursively, Non-MappedVolume's should check if such 
	 * a file resides in the filesystem, and return it.
	 * 
	 * @param path the path of the file in this Volume.
	 * @return A non-zero length File[] that contains in order of 
	 * preferance files that might represent the path in another Volume.
	 * The last file should be the file that a JarVolume _would_ 
	 * have created.
	 * @throws IOException is throwns if the file does not exist
	 */
	protected File[] getCandidateFiles(String path) throws IOException
	{
		// The default offers only the directory mapping, a one-element array.
		return new File[] { getDir(path) };
	}

	/**
	 * Get the underlying directory corresponding to a path within this volume.
	 * null signals failure to resolve this path to a File.
	 * 
	 * @param path the path of the dir in this Volume.
	 * @return a File representation that represents <tt>path</tt> if such
	 * a File can be made and exists of null otherwise.
	 */
	protected abstract File getDir(String path) throws IOException;

	/**
	 * We don't have getReader as people may use getInputStream to read
	 * binary and encapsulated data. Bad program. No biscuit.
	 */
	protected abstract InputStream getInputStream(String path)
		throws IOException;

	protected abstract OutputStream getOutputStream(String path)
		throws IOException;

	protected abstract long getLastModified(String path) throws IOException;

	protected abstract void setLastModified(String path, long lastModified)
		throws IOException;

	/**
	 * Get the size of a path.
	 * @returns the size of a path. (File..length())
	 */
	protected abstract long getSize(String path) throws java.io.IOException;

	/**
	 * Get a URL to the contents of a path within this volume.
	 * 
	 * @return a URL to the contents of the path.
	 */
	protected abstract URL getURL(String name) throws IOException;

	protected abstract void removeFile(String path) throws IOException;

	protected abstract void removeDir(String path) throws IOException;

	/**
	 * Get a File object to a file that contains the contents of a path.
	 * This might be the file that this volume contains itself, or some file
	 * higher up.
	 */
	protected File getContainingFile(String path) throws IOException
	{
		// The boolean from the two-argument form is ignored; whatever path was built is returned.
		StringBuffer filePath = new StringBuffer();
		getContainingFile(path, filePath);
		return new File(filePath.toString());
	}

	/**
	 * Get the containing file for a given path.
	 * @return true if another file is present.
	 */
	protected abstract boolean getContainingFile(
		String path, StringBuffer filePath) throws IOException;

	/**
	 * Get the string representation of a given path relative to this volume.
	 */
	String toString(String suffix)
	{
		// Nested paths are shown as volume!/path, the notation used for entries inside jar URLs.
		return toString() + "!/" + suffix;
	}
}
