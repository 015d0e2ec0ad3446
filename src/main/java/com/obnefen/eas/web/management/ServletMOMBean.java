package com.obnefen.eas.web.management;

import com.obnefen.eas.api.management.model.J2EEManagedObject;

import javax.management.j2ee.statistics.Stats;

/**
 * Management interface of one servlet (j2eeType=Servlet).
 */
public interface ServletMOMBean extends J2EEManagedObject
{
	/**
	 * A ServletStats with the ServiceTime of the servlet.
	 */
	public Stats getStats();
}
