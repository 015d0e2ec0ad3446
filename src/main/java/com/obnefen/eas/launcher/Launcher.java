package com.obnefen.eas.launcher;

import com.obnefen.kernlet.KernelClassLoader;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Bootstrap class started by bin/eas, with the server's jars on the system class path. It makes a
 * KernelClassLoader over the jars in ${obnefen.install.dir}/lib and runs the command line driver
 * through it. It also runs the server's shutdown hooks in a fixed order.
 */
public class Launcher
{
	public static final String MAIN_CLASS = "com.obnefen.eas.cmdlinedrivers.Main";

	private static ClassLoader easClassLoader;

	/** Registered hooks, each as { Runnable, Integer order }. */
	private static final List orderedHooks = new ArrayList();

	private static Thread shutdownThread;

	public static void main(String[] args) throws Throwable
	{
		List urls = new ArrayList();
		String installDir = System.getProperty("obnefen.install.dir");
		if (installDir != null)
		{
			File[] jars = new File(installDir, "lib").listFiles();
			if (jars != null)
			{
				Arrays.sort(jars);
				for (int i = 0; i < jars.length; i++)
				{
					if (jars[i].getName().endsWith(".jar"))
					{
						urls.add(jars[i].toURI().toURL());
					}
				}
			}
		}

		KernelClassLoader loader = new KernelClassLoader((URL[]) urls.toArray(new URL[urls.size()]), Launcher.class.getClassLoader());
		Thread.currentThread().setContextClassLoader(loader);
		setEASClassLoader(loader);

		Class main = Class.forName(MAIN_CLASS, true, loader);
		try
		{
			main.getMethod("main", new Class[] { String[].class }).invoke(null, new Object[] { args });
		}
		catch (InvocationTargetException e)
		{
			throw e.getTargetException();
		}
	}

	public static void setEASClassLoader(ClassLoader loader)
	{
		easClassLoader = loader;
	}

	/**
	 * Makes an instance of a class of the server, loaded through the server's class loader.
	 */
	public static Object newEASClass(String classname) throws Exception
	{
		ClassLoader loader = easClassLoader;
		if (loader == null)
		{
			loader = Thread.currentThread().getContextClassLoader();
		}
		return Class.forName(classname, true, loader).newInstance();
	}

	/**
	 * Registers a hook that runs when the JVM shuts down; hooks run one after another, those with
	 * the lower order first.
	 */
	public static synchronized void addOrderedShutdownHook(Runnable hook, int order)
	{
		if (shutdownThread == null)
		{
			shutdownThread = new Thread("Ordered shutdown hooks")
			{
				public void run()
				{
					runOrderedShutdownHooks();
				}
			};
			Runtime.getRuntime().addShutdownHook(shutdownThread);
		}
		orderedHooks.add(new Object[] { hook, new Integer(order) });
	}

	public static synchronized void removeOrderedShutdownHook(Runnable hook)
	{
		for (int i = orderedHooks.size() - 1; i >= 0; i--)
		{
			if (((Object[]) orderedHooks.get(i))[0] == hook)
			{
				orderedHooks.remove(i);
			}
		}
	}

	static void runOrderedShutdownHooks()
	{
		List hooks;
		synchronized (Launcher.class)
		{
			hooks = new ArrayList(orderedHooks);
		}
		// The sort is stable, so hooks of equal order run in the order they were added.
		Collections.sort(hooks, new Comparator()
		{
			public int compare(Object a, Object b)
			{
				return ((Integer) ((Object[]) a)[1]).compareTo((Integer) ((Object[]) b)[1]);
			}
		});
		for (int i = 0; i < hooks.size(); i++)
		{
			try
			{
				((Runnable) ((Object[]) hooks.get(i))[0]).run();
			}
			catch (Throwable t)
			{
				System.err.println("Shutdown hook failed: " + t);
			}
		}
	}
}
