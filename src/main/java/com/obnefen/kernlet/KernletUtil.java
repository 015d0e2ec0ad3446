/*
 * Gives log messages a readable kernlet state: the state value indexes STATE_NAMES, so a state of
 * 4 gives STATE_STARTED.
 */
package com.obnefen.kernlet;

public class KernletUtil
{
	private static final String[] STATE_NAMES =
	{
		"STATE_UNKNOWN", "STATE_INITIALIZING", "STATE_INITIALIZED", "STATE_STARTING",
		"STATE_STARTED", "STATE_STOPPING", "STATE_STOPPED", "STATE_DESTROYING", "STATE_DESTROYED"
	};

	/**
	 * The name of the kernlet's state constant, for log messages.
	 */
	public static String state(Kernlet kernlet)
	{
		int state = kernlet.getState();
		if (state >= 0 && state < STATE_NAMES.length)
		{
			return STATE_NAMES[state];
		}
		// Values outside 0..8, such as -1, come back as the number itself.
		return String.valueOf(state);
	}
}
