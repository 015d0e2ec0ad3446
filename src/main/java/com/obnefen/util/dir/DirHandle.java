package com.obnefen.util.dir;

import com.obnefen.util.StreamUtil;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;

import org.apache.log4j.Category;

/**
 * This class represents a handle to a directory.
 * 
 * FileHandle gives access to data within a Volume. 
 * 
 */
public class DirHandle extends Handle
{
	private static final Category log =
		Category.getInstance(DirHandle.class.getName());
	

	DirHandle(AbstractVolume volume, String path)
	{
		super(volume, path);
	}
	
	/**
	 * @return true if this is a handle to a directory.
	 */
	public boolean isDirectory(){ return true; }
	

	///////////////
	//
	// open
	//
	
	
	/**
	 * Descend into or open a file in this directory.
	 * @return null if no file can be found at path.
	 */
	public Handle open(String path){
		// Paths given to every open and create method here are relative to this directory; see
		// getVolumePath.
		return volume.open(getVolumePath(path));
	}
	
	/**
	 * Descend into or open a file in this directory.
	 * @return null if volumes are crossed or no file can be found at path.
	 */
	public FileHandle openFile(String path){

		if(log.isDebugEnabled()) log.debug("DirHandle.openFile("+path+")");

		return volume.openFile(getVolumePath(path));
	}
	
	/**
	 * Descend into or open a directory in this directory.
	 * @return null if volumes are crossed or no directory can be found with the give name.
	 */
	public DirHandle openDir(String path){

		if(log.isDebugEnabled()) log.debug("DirHandle.openDir("+path+")");

		return volume.openDir(getVolumePath(path));
	}
	
	/**
	 * Open a volume.
	 * Use the properties in a given path.
	 * @return null if no file can be found at path.
	 */
	public Volume openVolume(String path, Properties properties)
		throws java.io.IOException
	{
		return volume.openVolume(getVolumePath(path), properties);
	}

	/**
	 * Open a volume.
	 * Use the properties in a give path.
	 * @return null if no file can be found at path.
	 */
	public Volume openVolume(String path)
		throws java.io.IOException
	{
		return volume.openVolume(getVolumePath(path), null);
	}
	

	///////////////
	//
	// Create
	//

	
	/**
	 * Create a file somewhere within this directory.
	 * (NOTE: Will be silently created if it is later possible!)
	 * No way of marking it as a volume or not.
	 *
	 * @param path a path relative to this directory.
	 * @return a FileHandle pointing to the specified path.
	 */
	public FileHandle createFile(String path) throws IOException {

		return volume.createFile(getVolumePath(path));
	}

	/**
	 * Create a directory within this directory.
	 *
	 * @param path a path relative to this directory.
	 * @return a DirHandle to the specified path.
	 */
	public DirHandle createDir(String path) throws IOException {

		return volume.createDir(getVolumePath(path));
	}

	/**
	 * Create a file somewhere within this directory.
	 *
	 * @param path a path relative to this directory.
	 * @return a Volume backed by the file provided.
	 */
	public Volume createVolume(String path, Properties properties)
		throws IOException
	{
		return volume.createVolume(getVolumePath(path), properties);
		
	}


	////////////////
	//
	// 
	// 

	/**
	 * Get a File that maps to this DirHandle.
	 * @return a File instance or null if it cannot be found.
	 * @throws may throw an exception if an IOException occurs.
	 */
	public File getFile() throws java.io.IOException
	{
		return volume.getDir(path);
	}

	/**
	 * Get the set of files, represented by File instances that might 
	 * correspond to a DirHandle. If a such a file exists the first 
	 * File in the list shall be that file.
	 */
	public File[] getCandidateFiles() throws java.io.IOException
	{
		return volume.getCandidateFiles(path);
	}
	
	public String[] list()
	{
		return volume.list(path);
	}

	
	public String[] rlist()
		throws java.io.IOException
	{
		return volume.rlist(path);
	}


	

	/*
	 * implementation of volume methods.
	 */
	
	
	public void copy(Handle dest)
		throws IOException
	{
		if(! dest.isDirectory())
			throw new IOException("Cannot copy a directory onto a file ("+this+" -> "+dest+")");

		DirHandle destDir = (DirHandle)dest;
		
		String[] files = rlist();

		// rlist lists each directory before its contents, so createDir runs before any file inside
		// it is written.
		for(int i = 0; i < files.length; i++){
			if(log.isDebugEnabled()) log.debug("Copying "+files[i]);
			Handle src = open(files[i]);
			
			// An entry that can no longer be opened aborts the copy; entries already copied
			// remain.
			if(src == null){
				throw new IOException("Could not open \""+files[i]+"\"");
			}
			else if(src.isDirectory()){
				destDir.createDir(files[i]);
			}
			else{
				InputStream is = null;
				OutputStream os = null;
				
				FileHandle srcFile = (FileHandle)src;
				long lastModified = srcFile.getLastModified();
				FileHandle destFile = null;
				
				try{
					is = srcFile.getInputStream();
					
					// An existing destination file is reused and overwritten; only a missing one
					// is created.
					destFile = destDir.openFile(files[i]);
					if(destFile == null) destFile = destDir.createFile(files[i]);
					
					os = destFile.getOutputStream();
		
					StreamUtil.copyStream(is, os);
				}
				finally{
					if(is != null) is.close();
					if(os != null) os.close();
				}

				// The timestamp is set after both streams are closed, so the write itself does not
				// leave a newer time.
				if(destFile != null){
					destFile.setLastModified(lastModified);
				}
			}
		}
	}

	/**
	 * Copy a file onto a DirHandle.
	 * @param filename the filename to be copied (a file in this DirHandle)
	 * @param dest the DirHandle the file is copied to.
	 */
	public void copy(String filename, Handle dest)
		throws IOException
	{
		if(! dest.isDirectory())
			throw new IOException("Cannot copy a file onto a file ("+
				this+" -> "+dest+")");

		DirHandle destDir = (DirHandle)dest;
		
		if(log.isDebugEnabled()) log.debug("Copying "+filename);
		// filename must name an existing file. A missing entry or a directory fails with
		// NullPointerException or ClassCastException, not IOException. Unlike copy(Handle), the
		// last-modified time is not carried over.
		Handle src = open(filename);
			
		FileHandle destFile;
		InputStream is = null;
		OutputStream os = null;
				
		try{
			is = ((FileHandle)src).getInputStream();
		
			destFile = destDir.openFile(filename);
			if(destFile == null) destFile = destDir.createFile(filename);
				
			os = destFile.getOutputStream();
		
			StreamUtil.copyStream(is, os);
		}
		finally{
			if(is != null) is.close();
			if(os != null) os.close();
		}
	}


	/**
	 * remove this directory.
	 */
	public void remove() throws IOException{
		volume.removeDir(path);
	}


	public String toString(){
		return volume.toString(path);
	}

	/**
	 * Get the volume path of a path relative to this directory.
	 * A leading separator is dropped, so the path always descends
	 * from this directory.
	 */
	protected String getVolumePath(String path){

		// Platform separators become '/'. At the root, "b", "/b" and "//b" all give "b". In
		// directory "a", both "/b" and "//b" give "a/b" after the two slash checks.
		if(path != null) path = path.replace(File.separatorChar, '/'); // make sure it uses internally correct separators
	
		if(path != null && path.startsWith("/")) path = path.substring(1);
	
		// If at root, only return the path
		if(this.path.length() == 0){
			if(path != null && path.startsWith("/"))
				return path.substring(1);
			else
				return path;
		}

		// if absolute, still descend from here
		if(path != null && path.startsWith("/")) return this.path + path;
	
		return this.path + '/' + path;
	}
}
