package com.obnefen.kernlet;

import com.obnefen.eas.util.prefs.ObnefenPreferences;
import com.obnefen.eas.util.prefs.ObnefenPreferencesManager;

/**
 * Builds a kernlet tree from a preferences node: the node's <code>kernlet.classname</code> is
 * instantiated and configured with the node, and every node under <code>kernlets/</code> becomes a
 * sub-kernlet the same way. All kernlets are added to their parents before anything is
 * initialized, so that services can be found through the bean contexts during init.
 */
public class PreferencesBasedKernelLoader
{
	public static final String CLASSNAME_KEY = "kernlet.classname";

	public static final String KERNLETS_NODE = "kernlets";

	/**
	 * Loads the kernel whose configuration is at the given path below the system root.
	 */
	public static Kernel load(String path) throws Exception
	{
		return (Kernel) load(ObnefenPreferencesManager.systemRoot().node(path));
	}

	/**
	 * Loads the kernlet configured at <code>node</code> with all its sub-kernlets.
	 */
	public static Kernlet load(ObnefenPreferences node) throws Exception
	{
		String classname = node.get(CLASSNAME_KEY, null);
		if (classname == null)
		{
			throw new ClassNotFoundException("No " + CLASSNAME_KEY + " in preferences node " + node.absolutePath());
		}

		Kernlet kernlet = (Kernlet) Class.forName(classname, true, Thread.currentThread().getContextClassLoader()).newInstance();
		kernlet.configure(node);
		loadChildren(kernlet, node);
		return kernlet;
	}

	/**
	 * Loads the kernlets under <code>node</code>'s kernlets/ node and adds them to <code>parent</code>.
	 */
	public static void loadChildren(Kernlet parent, ObnefenPreferences node) throws Exception
	{
		if (!node.nodeExists(KERNLETS_NODE))
		{
			return;
		}

		ObnefenPreferences kernlets = node.node(KERNLETS_NODE);
		String[] names = kernlets.childrenNames();
		for (int i = 0; i < names.length; i++)
		{
			parent.add(load(kernlets.node(names[i])));
		}
	}
}
