/*
 * Marks an agent as a wizard page; WizardAgent shows its title when the page becomes current.
 */
package com.obnefen.eas.domainmanager.createtool;

import dk.allavan.pac.Agent;

public interface WizardChildAgent extends Agent {

	public String getTitle();
	
}
