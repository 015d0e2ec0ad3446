/*
 * Maps naming buckets onto directories below a root directory and caches each bucket in a map
 * keyed by its directory path. Creating a child makes a new subdirectory on disk. Looking up an
 * uncached path rebuilds its bucket by walking up parent directories until a cached one is found,
 * normally the root.
 */
package com.obnefen.eas.naming;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;

import javax.naming.NameAlreadyBoundException;
import javax.naming.NamingException;

public class FileBasedNamingBucketFactory implements NamingBucketFactory {

    File root;
    FileBasedNamingBucket rootBucket;
    HashMap bucketMap;

    FileBasedNamingBucketFactory(File root) throws NamingException {
	if (!root.isDirectory()) {
	    throw new NamingException("File " + root + " is not a directory");
	}
	this.root = root;
	bucketMap = new HashMap();

	rootBucket = new FileBasedNamingBucket(this, null, root);
	bucketMap.put(rootBucket.getID(), rootBucket);
    }

    /**
     * A null parent returns the single root bucket instead of making a directory. The name must
     * resolve strictly inside the parent and not yet exist: "../x" or "." is refused, and an
     * existing entry raises NameAlreadyBoundException.
     */
    public NamingBucket createNamingBucket(NamingBucket parent, String name) throws NamingException {
	if (parent == null) {
	    return this.rootBucket;
	}

	if (!(parent instanceof FileBasedNamingBucket)) {
	    throw new NamingException("parent is not a file-based jndi context");
	}

	FileBasedNamingBucket parentBucket = (FileBasedNamingBucket) parent;
	File parentDir = parentBucket.getFile();
	File newDir = new File(parentDir, name);
	try {
	    if (!isWithin(parentDir, newDir)) {
		throw new NamingException("cannot create directory");
	    }
	} catch (IOException e) {
	    throw new NamingException("cannot create directory");
	}
	if (newDir.exists()) {
	    throw new NameAlreadyBoundException(name);
	}

	boolean success = newDir.mkdir();
	if (!success) {
	    throw new NamingException("cannot create directory");
	}

	FileBasedNamingBucket result = new FileBasedNamingBucket(this, parent, newDir);
	result.setName(name);
	bucketMap.put(result.getID(), result);
	return result;
    }

    /**
     * Recursion on the parent path stops at a cached ancestor. Reaching a filesystem root with
     * none cached throws, so only directories under the factory root resolve. A rebuilt bucket
     * keeps its directory name as its name.
     */
    public NamingBucket lookupNamingBucket(String nbID) throws NamingException {
	FileBasedNamingBucket result = (FileBasedNamingBucket) bucketMap.get(nbID);
	if (result != null) {
	    return result;
	}
	File dir = new File(nbID);
	if (!dir.isDirectory()) {
	    throw new NamingException(nbID + " is not a directory");
	}
	if (dir.getParent() == null) {
	    throw new NamingException(nbID + " is not a jndi directory");
	}
	FileBasedNamingBucket parent = (FileBasedNamingBucket) lookupNamingBucket(dir.getParent());
	if (parent == null) {
	    throw new NamingException(nbID + " is not a jndi directory");
	}
	result = new FileBasedNamingBucket(this, parent, dir);
	bucketMap.put(result.getID(), result);
	return result;
    }

    /**
     * Drops only the cache entry; the directory stays on disk, and a later lookup rebuilds the
     * bucket.
     */
    public void remove(String nbID) {
	bucketMap.remove(nbID);
    }

    /**
     * Unlike the bucket's check, the base itself does not count as within, so "." cannot create a
     * bucket on the parent's own directory.
     */
    private static boolean isWithin(File base, File target) throws IOException {
	String basePath = base.getCanonicalPath();
	String targetPath = target.getCanonicalPath();
	String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
	return targetPath.startsWith(prefix);
    }
}
