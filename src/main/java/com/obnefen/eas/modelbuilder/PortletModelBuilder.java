package com.obnefen.eas.modelbuilder;

import com.obnefen.eas.api.metamodel.MetaModelFactory;
import com.obnefen.eas.api.metamodel.ModelElement;
import com.obnefen.eas.api.metamodel.NameTypePredicate;
import com.obnefen.eas.api.metamodel.Namespace;
import com.obnefen.eas.api.metamodel.WebApplication;
import com.obnefen.eas.modelbuilder.visitors.PortletVisitMethods;
import com.obnefen.util.dir.DirHandle;

import java.io.File;

import org.w3c.dom.Element;

/**
 * Adds the portlets of WEB-INF/portlet.xml to a web application.
 */
public class PortletModelBuilder extends ModelBuilder
{
	public static final String PORTLET_DESCRIPTOR_PATH = "WEB-INF" + File.separator + "portlet.xml";

	protected WebApplication webApp;
	protected PortletVisitMethods portletVisitMethods;

	public PortletModelBuilder(DirHandle topDir, WebApplication webApp, MetaModelFactory factory,
			boolean xmlValidating)
	{
		super(null, topDir, null, factory, xmlValidating, null);
		this.webApp = webApp;
		this.top = webApp;

		portletVisitMethods = new PortletVisitMethods(factory, this, webApp);
		addVisitMethodObject(portletVisitMethods);
	}

	/**
	 * A new PortletComponent goes on top for each portlet element, before its visit methods run.
	 */
	protected void visit(Element element)
	{
		if ("portlet".equals(element.getLocalName()) && !visitedElements.contains(element)) {
			setTop(factory.createPortletComponent());
		}
		super.visit(element);
	}

	/**
	 * Portlets and roles are looked up in the web application, whatever is on top.
	 */
	public ModelElement modelLookup(String name, Class type)
	{
		return modelLookup(new NameTypePredicate(name, type), webApp);
	}

	protected String getDescriptorPath()
	{
		return PORTLET_DESCRIPTOR_PATH;
	}

	public Namespace createRootElement()
	{
		return null;
	}
}
