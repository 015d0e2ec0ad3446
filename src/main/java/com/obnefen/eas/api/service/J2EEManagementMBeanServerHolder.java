/*
 * Gives access to the MBeanServer used for J2EE management.
 */
package com.obnefen.eas.api.service;

import javax.management.MBeanServer;

public interface J2EEManagementMBeanServerHolder {
	public MBeanServer getMBeanServer();
}
