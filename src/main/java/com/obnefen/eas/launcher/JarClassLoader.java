package com.obnefen.eas.launcher;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URLClassLoader;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

/**
 * A class loader over jars and directories given as class path strings.
 */
public class JarClassLoader extends URLClassLoader
{
	private final List files = new ArrayList();

	public JarClassLoader(ClassLoader parent)
	{
		super(new URL[0], parent);
	}

	/**
	 * Adds each entry of a class path (separated by File.pathSeparator) not added before.
	 */
	public void addClassPath(String classPath)
	{
		StringTokenizer st = new StringTokenizer(classPath, File.pathSeparator);
		while (st.hasMoreTokens())
		{
			File file = new File(st.nextToken());
			if (!files.contains(file))
			{
				try
				{
					addURL(file.toURI().toURL());
					files.add(file);
				}
				catch (MalformedURLException e)
				{
					// A file name always makes a valid URL.
				}
			}
		}
	}

	public File[] getFiles()
	{
		return (File[]) files.toArray(new File[files.size()]);
	}
}
