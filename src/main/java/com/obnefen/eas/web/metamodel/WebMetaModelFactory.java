/*
 * Extends the default metamodel factory so that web applications, JSP components and portlet
 * components are created as the container's own types. All other creation methods are inherited.
 * getMetaModelFactory reports the factory passed to the constructor, not this one.
 */
package com.obnefen.eas.web.metamodel;

import com.obnefen.eas.api.metamodel.JSPComponent;
import com.obnefen.eas.api.metamodel.MetaModelFactory;
import com.obnefen.eas.api.metamodel.PortletComponent;
import com.obnefen.eas.api.metamodel.WebApplication;
import com.obnefen.eas.api.metamodel.impl.DefaultMetaModelFactory;
import com.obnefen.eas.web.container.EasWebApplication;
import com.obnefen.eas.web.metamodel.impl.ContainerJSPComponent;
import com.obnefen.eas.web.metamodel.impl.ContainerPortletComponent;

public class WebMetaModelFactory extends DefaultMetaModelFactory {

	/**
	 * The wrapped factory; getMetaModelFactory returns it, and each created web application is
	 * attached to it.
	 */
	MetaModelFactory factory;

	public WebMetaModelFactory(MetaModelFactory factory) {
		this.factory = factory;
	}

	@Override
	protected MetaModelFactory getMetaModelFactory() {
		return factory;
	}

	@Override
	public WebApplication createWebApplication() {
		// Only the web application is linked to a factory; the JSP and portlet components are
		// returned as they are built.
		WebApplication result = new EasWebApplication();
		result.setMetaModelFactory(factory);
		return result;
	}

	@Override
	public JSPComponent createJSPComponent() {
		return new ContainerJSPComponent();
	}

	@Override
	public PortletComponent createPortletComponent() {
		return new ContainerPortletComponent();
	}
}
