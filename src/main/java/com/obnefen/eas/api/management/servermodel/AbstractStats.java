package com.obnefen.eas.api.management.servermodel;

import java.io.Serializable;

import javax.management.j2ee.statistics.Statistic;
import javax.management.j2ee.statistics.Stats;

/**
 * Base of the JSR-77 Stats objects. Subclasses fill the parallel arrays statisticNames and
 * statistics, entry i of one naming entry i of the other.
 */
public abstract class AbstractStats implements Stats, Serializable
{
	protected String[] statisticNames = new String[0];
	protected Statistic[] statistics = new Statistic[0];

	/**
	 * Returns null when there is no statistic of that name.
	 */
	public Statistic getStatistic(String statisticName) {
		for (int i = 0; i < statisticNames.length; i++) {
			if (statisticNames[i].equals(statisticName)) {
				return statistics[i];
			}
		}
		return null;
	}

	public String[] getStatisticNames() {
		return statisticNames;
	}

	public Statistic[] getStatistics() {
		return statistics;
	}
}
