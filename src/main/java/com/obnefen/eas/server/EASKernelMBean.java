/*
 * Management view of the running kernel: start time, uptime and memory figures, version and system
 * properties, plus operations for garbage collection, shutdown and adding a library to the class
 * path.
 */
package com.obnefen.eas.server;

import java.util.Date;

/**
 * Management interface of the server kernel.
 */
public interface EASKernelMBean
{
	public Date getStartTime();

	public long getUpTime();

	public long getTotalMemory();

	public long getFreeMemory();

	public long getUsedMemory();

	public String getUsedMemoryString();

	public String getVersion();

	public String getSystemProperty(String key);

	public String getSystemDump(String systemName);

	public void gc();

	public void shutdown();

	public void addLibraryToClassPath(String fileName, boolean shared);
}
