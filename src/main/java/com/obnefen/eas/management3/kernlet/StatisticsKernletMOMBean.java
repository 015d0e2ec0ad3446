package com.obnefen.eas.management3.kernlet;

import com.obnefen.eas.api.management.model.J2EEManagedObject;

import java.util.List;

/**
 * Management interface of the statistics kernlet (j2eeType=Statistics): the samples it keeps,
 * newest first, and its sampling settings.
 */
public interface StatisticsKernletMOMBean extends J2EEManagedObject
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
