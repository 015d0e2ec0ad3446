package com.obnefen.eas.web.management;

import javax.management.j2ee.statistics.Stats;

/**
 * Management interface of one servlet (j2eeType=Servlet).
 */
public interface ServletMOMBean
{
	/**
	 * A ServletStats with the ServiceTime of the servlet.
	 */
	public Stats getStats();
}
