package com.obnefen.eas.api.tools;

/**
 * The log a management command writes its messages to; the tool driving the command decides
 * where they end up (log4j, standard output, a string cache).
 */
public interface ManagementCommandLog
{
	public void info(Object msg);
	public void info(Object msg, Throwable exception);

	public void debug(Object msg);
	public void debug(Object msg, Throwable exception);

	public void warn(Object msg);
	public void warn(Object msg, Throwable exception);

	public void error(Object msg);
	public void error(Object msg, Throwable exception);

	public void fatal(Object msg);
	public void fatal(Object msg, Throwable exception);

	public boolean isDebugEnabled();
}
