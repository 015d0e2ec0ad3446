/*
 * Presents a directory tree as a read-only naming bucket: each subdirectory is a child bucket
 * fetched from the factory by its path, and each regular file holds one Java-serialized object
 * that get reads back. The bucket ID is the directory path, which the factory uses as its cache
 * key and to rebuild buckets on lookup. Binding, rebinding and removing all end in
 * OperationNotSupportedException, since bind delegates to rebind.
 */
package com.obnefen.eas.naming;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.security.AccessController;
import java.security.PrivilegedAction;

import javax.naming.NamingException;
import javax.naming.OperationNotSupportedException;

public class FileBasedNamingBucket implements NamingBucket {

    NamingBucketFactory factory;
    NamingBucket parent;
    File directory;
    String name;

    File getFile() {
	return directory;
    }

    /**
     * The name starts as the directory's own name; setName may replace it afterwards.
     */
    FileBasedNamingBucket(NamingBucketFactory factory, NamingBucket parent, File dir) {
	this.factory = factory;
	this.parent = parent;
	directory = dir;
	name = dir.getName();
    }

    public String getID() {
	return directory.getPath();
    }

    public void bind(String name, Object value) throws NamingException {
	rebind(name, value);

    }

    public void rebind(String name, Object value) throws NamingException {
	throw new OperationNotSupportedException();
    }

    /**
     * Names whose canonical path leaves this directory, such as "../secret", get the same "name
     * not found" error as an unreadable file, so the caller cannot tell the two cases apart.
     */
    public Object get(String name) throws NamingException {
	File target = new File(directory, name);
	try {
	    if (!isWithin(directory, target)) {
		throw new NamingException("name not found");
	    }
	} catch (IOException e) {
	    throw new NamingException("name not found");
	}
	// A directory resolves to the factory's bucket for that path; a missing entry, or one that is
	// neither a directory nor a regular file, yields null rather than an error.
	if (target.isDirectory()) {
	    return factory.lookupNamingBucket(target.getPath());
	} else if (!target.exists() || !target.isFile()) {
	    return null;
	}

	Object result = null;
	FileInputStream fis = null;
	try {
	    fis = new FileInputStream(target);
	    BufferedInputStream bis = new BufferedInputStream(fis);
	    // Only the first serialized object in the file is read and returned; any bytes after it
	    // are ignored.
	    ObjectInputStream ois = new ObjectInputStreamWithLoader(bis);
	    result = ois.readObject();
	    fis.close();
	} catch (ClassNotFoundException e) {
	    throw new NamingException("class not found " + e);
	} catch (IOException e) {
	    throw new NamingException("name not found");
	} finally {
	    if (fis != null) {
		try {
		    fis.close();
		} catch (IOException e) {
		}
	    }
	}

	return result;
    }

    /**
     * Canonical paths resolve ".." and symbolic links before comparing; the separator is appended
     * so that "/data/ab" is not taken as inside "/data/a". The base directory itself counts as
     * within.
     */
    private static boolean isWithin(File base, File target) throws IOException {
	String basePath = base.getCanonicalPath();
	String targetPath = target.getCanonicalPath();
	String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
	return targetPath.equals(basePath) || targetPath.startsWith(prefix);
    }

    /**
     * An ObjectInputStream that loads classes via the context class
     * loader inside a doPrivileged block.
     */
    static class ObjectInputStreamWithLoader extends ObjectInputStream {

        ObjectInputStreamWithLoader(InputStream in) throws IOException {
            super(in);
        }

        /**
         * Loads the class without initializing it. ClassNotFoundException is checked and cannot
         * leave PrivilegedAction.run, so it travels out in a WrappedClassNotFoundException and is
         * rethrown here in its original form.
         */
        protected Class resolveClass(final ObjectStreamClass desc) throws IOException, ClassNotFoundException {
            final String name = desc.getName();
            try {
                return (Class) AccessController.doPrivileged(new PrivilegedAction() {
                    public Object run() {
                        try {
                            return Class.forName(name, false, Thread.currentThread().getContextClassLoader());
                        } catch (ClassNotFoundException ex) {
                            throw new WrappedClassNotFoundException(ex);
                        }
                    }
                });
            } catch (WrappedClassNotFoundException ex) {
                throw ex.wrappedException;
            }
        }
    }

    /**
     * @see ObjectInputStreamWithLoader
     */
    static class WrappedClassNotFoundException extends RuntimeException {

	/**
	 * The original exception, which resolveClass rethrows so callers still see a
	 * ClassNotFoundException.
	 */
	ClassNotFoundException wrappedException;

	WrappedClassNotFoundException(ClassNotFoundException ex) {
	    super("wrapped ClassNotDoundException");
	    this.wrappedException = ex;
	}
    }

    public Object remove(String name) throws NamingException {
	throw new OperationNotSupportedException();
    }

    /**
     * Deletes children before their directory because File.delete removes only empty directories.
     * listFiles returns null for an unreadable directory, and then only dir.delete is tried;
     * delete results are not checked.
     */
    private void removeDirectoryRecursively(File dir) {
	File[] elements = dir.listFiles();
	if (elements != null) {
	    for (int i = 0; i < elements.length; i++) {
		File e = elements[i];
		if (e.isDirectory()) {
		    removeDirectoryRecursively(e);
		} else {
		    e.delete();
		}
	    }
	}
	dir.delete();
    }

    /**
     * Lists files and subdirectories alike, skipping names that start with a dot; returns null
     * when the directory cannot be listed, as File.list does.
     */
    public String[] getNames() {
	String[] result = directory.list(new FilenameFilter() {

	    public boolean accept(File file, String name) {
		if (name.startsWith(".")) {
		    return false;
		}
		return true;
	    }
	});
	return result;
    }

    /**
     * The bucket holds no open resources, so there is nothing to release.
     */
    public void free() {
    }

    public void setParent(NamingBucket nb) {
	parent = nb;
    }

    public NamingBucket getParent() {
	return parent;
    }

    public void setName(String name) {
	this.name = name;
    }

    public String getName() {
	return name;
    }
}
