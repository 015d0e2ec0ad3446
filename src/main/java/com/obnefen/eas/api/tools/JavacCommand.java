/*
 * Carries javac-style compile options and the list of source files as command properties, next to
 * the connection settings inherited from ManagementCommand; paths, encoding and options are
 * strings, and the files are an array.
 */
package com.obnefen.eas.api.tools;

public interface JavacCommand extends ManagementCommand
{
	public String getClassPath();
	public String getDestDir();
	public String getEncoding();
	public String getExtDir();
	public boolean isNoWarn();
	public String getSourcePath();
	public void setClassPath(String newclasspath);
	public void setDestDir(String newdestdir);
	public void setEncoding(String newencoding);
	/**
	 * The source version can be set, but this interface has no getter to read it back.
	 */
	public void setSourceVersion(String newsourceversion);
	public void setExtDir(String newextdir);
	public void setNoWarn(boolean newnowarn);
	public void setSourcePath(String newsourcepath);

	public String[] getSourceFiles();
	public void setSourceFiles(String[] newsourcefiles);
}
