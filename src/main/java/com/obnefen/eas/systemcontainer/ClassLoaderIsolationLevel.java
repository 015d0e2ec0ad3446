package com.obnefen.eas.systemcontainer;

/** Defines the available "classloader isolation levels" that ensures
 * that two different versiones of the same library can live inside 
 * one JVM. */
public class ClassLoaderIsolationLevel 
{
	/**
	 * These strings are the stored form of a level. name() and valueOf() must map each one to the
	 * same constant, so renaming one stops previously stored values from being read.
	 */
	private static final String LIBRARY_NM = "LIBRARY";
	private static final String MODULE_NM = "MODULE";
	private static final String APPLICATION_NM = "APPLICATION";
	private static final String SYSTEMCONTAINER_NM = "SYSTEMCONTAINER";
	
	/** SystemContainer level classloader isolation. All libs in ONE classloader. */
	public static final int SYSTEMCONTAINER = 0;

	/** Application level classloader isolation. All modules for the same application shares classloader. */
	public static final int APPLICATION = 1;

	/** Module level classloader isolation. Different modules for the same application gets own classloader. */
	public static final int MODULE = 2;

	/** Library level classloader isolation. Different libraries gets own classloader. */
	public static final int LIBRARY = 3;

	/** Get the name for a classloader isolation level
	 * @param level One of the defined isolation levels
	 * @return The name of the isolation level
	 */
	public static String name(int level)
	{
		switch (level)
		{
			case SYSTEMCONTAINER:
				return SYSTEMCONTAINER_NM;
			case APPLICATION:
				return APPLICATION_NM;
			case MODULE:
				return MODULE_NM;
			case LIBRARY:
				return LIBRARY_NM;
			default:
				throw new IllegalArgumentException("Unknown classloader isolation level: " + level);
		}
	}

	/** The classloader constant for a given isolation level name.
	 * @return One of the defined isolation levels. */
	public static int valueOf(String levelnm)
	{
		// Matching is exact and case-sensitive. Null or any other string throws
		// IllegalArgumentException; there is no default level.
		if (SYSTEMCONTAINER_NM.equals(levelnm))
		{
			return SYSTEMCONTAINER;
		}
		else if (APPLICATION_NM.equals(levelnm))
		{
			return APPLICATION;
		}
		else if (MODULE_NM.equals(levelnm))
		{
			return MODULE;
		}
		else if (LIBRARY_NM.equals(levelnm))
		{
			return LIBRARY;
		}
		else
		{
			throw new IllegalArgumentException("Unknown classloader isolation level: " + levelnm);
		}
	}

	/** The classloader isolation names.
	 * @return An array with all classlodader isolation names. */
	public static String[] values()
	{
		// The order follows the constants 0 to 3, so values()[level] equals name(level) for every
		// defined level.
		return new String[] { SYSTEMCONTAINER_NM, APPLICATION_NM, MODULE_NM, LIBRARY_NM };
	}
}
