package com.obnefen.eas.portlet.api;

import java.io.IOException;

import javax.portlet.PortalContext;
import javax.portlet.PortletException;
import javax.portlet.PortletMode;
import javax.portlet.PortletURL;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * The portlets of one web application as a portal calls them. A portal gets it by casting
 * ServletContext.getContext(contextRoot) of the portlet application.
 */
public interface PortletContainer
{
	/**
	 * Runs processAction of the named portlet in the given window; returns the render URL that
	 * carries the render parameters the action set.
	 */
	PortletURL doInteraction(PortalContext portalContext, HttpServletRequest req, HttpServletResponse res,
							 String portletName, String windowId, PortletMode mode)
		throws PortletException, IOException;

	/**
	 * Runs render of the named portlet in the given window; the markup goes to the response.
	 */
	void getMarkup(PortalContext portalContext, HttpServletRequest req, HttpServletResponse res,
				   String portletName, String windowId, PortletMode mode)
		throws PortletException, IOException;
}
