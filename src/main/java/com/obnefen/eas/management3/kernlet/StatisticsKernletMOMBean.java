package com.obnefen.eas.management3.kernlet;

import java.util.List;

/**
 * Management interface of the statistics kernlet (j2eeType=Statistics): the samples it keeps,
 * newest first, and its sampling settings.
 */
public interface StatisticsKernletMOMBean
{
	public List getThreadpoolStatistics(String tpName);

	public List getJVMStatistics();

	public List getJDBCPoolStatistics(String jdbcPoolName);

	/**
	 * Samples every category every interval seconds, keeping history samples.
	 */
	public void enableAll(int interval, int history);

	public void enable(String[] category, int[] interval, int[] history);

	/**
	 * The settings of the enabled categories, as StatsConfigDescriptions.
	 */
	public List getConfigurations();
}
