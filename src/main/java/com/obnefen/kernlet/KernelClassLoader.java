package com.obnefen.kernlet;

import java.net.URL;
import java.net.URLClassLoader;

/**
 * The server's top-level class loader. Jars can be added to it while the server runs.
 */
public class KernelClassLoader extends URLClassLoader
{
	public KernelClassLoader(URL[] urls, ClassLoader parent)
	{
		super(urls, parent);
	}

	public void addURL(URL url)
	{
		super.addURL(url);
	}
}
