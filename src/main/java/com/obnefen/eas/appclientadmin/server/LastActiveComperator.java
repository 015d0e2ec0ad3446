/*
 * Orders client stats with the most recently active first and breaks ties by name, ignoring case.
 * For last-active times 200 and 100, compare returns -1, which puts the client with 200 ahead.
 */
package com.obnefen.eas.appclientadmin.server;

import com.obnefen.eas.api.clientcontainer.ApplicationClientStat;

import java.util.Comparator;

import org.apache.log4j.Category;

public class LastActiveComperator implements Comparator {
	static Category log = Category.getInstance(LastActiveComperator.class.getName());
	
	public int compare(Object obj1, Object obj2) {
		ApplicationClientStat stat1 = (ApplicationClientStat)obj1;
		ApplicationClientStat stat2 = (ApplicationClientStat)obj2;
		
		if (stat1.getLastActiveTimestamp() > stat2.getLastActiveTimestamp())
			return -1;
		else if (stat1.getLastActiveTimestamp() < stat2.getLastActiveTimestamp())
			return 1;
		else
			return stat1.getName().compareToIgnoreCase(stat2.getName());
	}
}
