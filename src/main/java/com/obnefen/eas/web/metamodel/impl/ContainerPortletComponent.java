package com.obnefen.eas.web.metamodel.impl;

import com.obnefen.eas.api.metamodel.impl.DefaultPortletComponent;

import javax.portlet.Portlet;
import javax.portlet.PortletConfig;
import javax.portlet.PortletException;

import org.apache.log4j.Category;

public class ContainerPortletComponent extends DefaultPortletComponent {
	private final static Category log = Category.getInstance(ContainerPortletComponent.class);

	protected Portlet portletInstance;

	protected PortletConfig config;
	
	/**
	 * Creates and initializes a new instance of the portlet class.
	 */
	public Portlet getInstance() throws PortletException {
		// Each call creates and initializes a fresh instance and keeps it. If creation or init
		// fails, the failure is logged and thrown as a PortletException. setConfig must come
		// first, or init gets null.
		Class cls = getPortletClass();
		try {
			portletInstance = (Portlet) cls.newInstance();
			portletInstance.init(config);
		} catch (InstantiationException e) {
			log.error("Could not instantiate portlet", e);
			throw new PortletException("Could not instantiate portlet", e);
		} catch (IllegalAccessException e) {
			log.error("Illegal Access instantiating portlet", e);
			throw new PortletException("Illegal Access instantiating portlet", e);
		} catch (PortletException e) {
			log.error("Exception caught while instantiating portlet", e);
			throw e;
		}
		return portletInstance;
	}
	public void setConfig(PortletConfig config) {
		this.config = config;
	}
	public PortletConfig getConfig() {
		return config;
	}
}
