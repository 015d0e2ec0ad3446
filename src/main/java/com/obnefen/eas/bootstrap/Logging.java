/*
 * Holds a fixed debug flag and asks a log4j category whether debug is on.
 */
package com.obnefen.eas.bootstrap;

import org.apache.log4j.Category;

public final class Logging
{
	public static final boolean debugEnabled = true;

	public static final boolean isDebugEnabled (Category log) {
		return log.isDebugEnabled();
	}
}
