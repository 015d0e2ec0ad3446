/*
 * Builds the portlet response for one portlet window on top of an HTTP servlet request and
 * response. Its main job is making portlet URLs. Each URL starts from the current request URI, the
 * owning application's context root, the portlet name and the window id, and action and render
 * URLs also carry any mode or window state set on this response beforehand. Mode and state are
 * only remembered here, so they must be set before a URL is created to appear in it. URL encoding
 * is passed to the servlet response.
 */
package com.obnefen.eas.web.portlet;

import com.obnefen.eas.api.metamodel.PortletComponent;
import com.obnefen.eas.portlet.url.ActionURLImpl;
import com.obnefen.eas.portlet.url.RenderURLImpl;
import com.obnefen.eas.portlet.url.ResourceURLImpl;
import com.obnefen.eas.web.container.EasWebApplication;

import javax.portlet.PortalContext;
import javax.portlet.PortletMode;
import javax.portlet.PortletModeException;
import javax.portlet.PortletResponse;
import javax.portlet.PortletURL;
import javax.portlet.ResourceURL;
import javax.portlet.WindowState;
import javax.portlet.WindowStateException;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Category;
import org.w3c.dom.DOMException;
import org.w3c.dom.Element;

public class PortletResponseImpl
	implements PortletResponse
{
	static final Category log = Category.getInstance(PortletResponseImpl.class);

	/**
	* Injected dependencies.
	*/
	protected final PortletComponent component;
	protected final HttpServletRequest httpReq;
	protected final HttpServletResponse httpRes;
	protected final PortalContext portalContext;
	protected final String windowId;

	/**
	 * Null until setPortletMode is called; while null, the URL's own mode is left untouched.
	 */
	protected PortletMode portletMode;
	protected WindowState windowState;

	PortletResponseImpl(PortletComponent component, HttpServletRequest req, HttpServletResponse res, PortalContext portalContext, String windowId)
	{
		this.component = component;
		this.httpReq = req;
		this.httpRes = res;
		this.portalContext = portalContext;
		this.windowId = windowId;
	}

	public void addProperty(String key, String value)
	{
	}

	public void addProperty(String key, String value, int scope)
	{
	}

	public PortletURL createActionURL()
	{
		ActionURLImpl url = new ActionURLImpl();
		url.setPortalURL(httpReq.getRequestURI());
		// The owner must be an EasWebApplication, otherwise this cast throws ClassCastException.
		url.setPortletContextRoot(((EasWebApplication) component.getOwner()).getContextRoot());
		url.setPortletName(component.getName());
		url.setWindowId(windowId);

		if (portletMode != null) {
			try {
				url.setPortletMode(portletMode);
			} catch (PortletModeException e) {
				log.error("Unable to set portlet mode", e);
			}
		}

		if (windowState != null) {
			try {
				url.setWindowState(windowState);
			} catch (WindowStateException e) {
				log.error("Unable to set window state", e);
			}
		}

		return url;
	}

	public ResourceURL createResourceURL()
	{
		// Resource URLs carry only the target coordinates; the mode and window state set on this
		// response are not applied.
		ResourceURLImpl url = new ResourceURLImpl();
		url.setPortalURL(httpReq.getRequestURI());
		url.setPortletContextRoot(((EasWebApplication) component.getOwner()).getContextRoot());
		url.setPortletName(component.getName());
		url.setWindowId(windowId);
		return url;
	}

	public PortletURL createRenderURL()
	{
		RenderURLImpl url = new RenderURLImpl();
		url.setPortalURL(httpReq.getRequestURI());
		url.setPortletContextRoot(((EasWebApplication) component.getOwner()).getContextRoot());
		url.setPortletName(component.getName());
		url.setWindowId(windowId);

		if (portletMode != null) {
			try {
				url.setPortletMode(portletMode);
			} catch (PortletModeException e) {
				log.error("Unable to set portlet mode", e);
			}
		}

		if (windowState != null) {
			try {
				url.setWindowState(windowState);
			} catch (WindowStateException e) {
				log.error("Unable to set window state", e);
			}
		}

		return url;
	}

	public String encodeURL(String path) {
		return httpRes.encodeURL(path);
	}

	public String getNamespace() {

		// The namespace is "X_" followed by the window id, with characters not allowed in
		// identifiers replaced by '_'.
		return "X_" + String.valueOf(windowId).replaceAll("[^A-Za-z0-9_]", "_");
	}

	public void setProperty(String key, String value)
	{
	}

	public void setProperty(String key, String value, int scope)
	{
	}

	public void setPortletMode(PortletMode portletMode)
		throws PortletModeException
	{
		// Stored without checking whether the portal allows the mode; it only affects URLs created
		// afterwards.
		this.portletMode = portletMode;
	}

	public void setWindowState(WindowState windowState)
		throws WindowStateException
	{
		this.windowState = windowState;
	}

	public void addProperty(Cookie cookie) {
	}

	public Element createElement(String tagName) throws DOMException {
		return null;
	}

	public void addProperty(String key, Element value) {
	}
}
