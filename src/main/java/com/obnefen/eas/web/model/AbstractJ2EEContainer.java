/*
 * Abstract J2EE container base that adds a container name and a class loader field to the kernlet
 * base class.
 */
package com.obnefen.eas.web.model;

import com.obnefen.eas.api.container.J2EEContainer;
import com.obnefen.eas.util.AbstractEASKernlet;

public abstract class AbstractJ2EEContainer extends AbstractEASKernlet implements J2EEContainer {

	protected ClassLoader classLoader;
	protected String containerName;

	
	public void setContainerName(String name) {
		containerName = name;
	}
	
	public String getContainerName() {
		return containerName;
	}
	
}
