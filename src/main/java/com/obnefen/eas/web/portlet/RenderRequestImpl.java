/*
 * Render-phase request that adds to the shared portlet request only direct access to the
 * underlying servlet request.
 */
package com.obnefen.eas.web.portlet;

import com.obnefen.eas.web.metamodel.impl.ContainerPortletComponent;

import javax.portlet.PortalContext;
import javax.portlet.PortletContext;
import javax.portlet.PortletMode;
import javax.portlet.PortletPreferences;
import javax.portlet.RenderRequest;
import javax.servlet.ServletRequest;
import javax.servlet.http.HttpServletRequest;

public class RenderRequestImpl
	extends PortletRequestImpl
	implements RenderRequest
{
	public RenderRequestImpl(ContainerPortletComponent component, HttpServletRequest req, PortalContext portalContext, PortletContext portletContext, PortletMode portletMode, PortletPreferences preferences, String windowId)
	{
		super(component, req, portalContext, portletContext, portletMode, preferences, windowId);
	}

	public String getETag() {
		return null;
	}

	/**
	 * The request dispatcher uses this to hand the raw servlet request to a servlet include.
	 */
	public ServletRequest getHttpRequest() {
		return httpReq;
	}
}
