/*
 * Adds portlet mode and window state to the base URL. addURLParameters writes each as an
 * obnefen.portlet.* entry only when it has been set.
 */
package com.obnefen.eas.portlet.url;

import java.util.Map;

import javax.portlet.PortletMode;
import javax.portlet.PortletModeException;
import javax.portlet.PortletURL;
import javax.portlet.WindowState;
import javax.portlet.WindowStateException;

/**
 * An action or render URL: a base URL with portlet mode and window state.
 */
public abstract class PortletURLImpl extends BaseURLImpl implements PortletURL
{
	public static final String MODE = "obnefen.portlet.mode";
	public static final String WINDOW_STATE = "obnefen.portlet.state";

	protected PortletMode portletMode;
	protected WindowState windowState;

	/**
	 * The mode is stored as given, without checking it against any supported modes.
	 */
	public void setPortletMode(PortletMode portletMode) throws PortletModeException
	{
		this.portletMode = portletMode;
	}

	public PortletMode getPortletMode()
	{
		return portletMode;
	}

	public void setWindowState(WindowState windowState) throws WindowStateException
	{
		this.windowState = windowState;
	}

	public WindowState getWindowState()
	{
		return windowState;
	}

	/**
	 * Public render parameters share the map with the others, so this removes any parameter of
	 * that name.
	 */
	public void removePublicRenderParameter(String name)
	{
		parameters.remove(name);
	}

	protected void addURLParameters(Map result)
	{
		// The written value is the object's toString form.
		if (portletMode != null) {
			result.put(MODE, new String[] {portletMode.toString()});
		}
		if (windowState != null) {
			result.put(WINDOW_STATE, new String[] {windowState.toString()});
		}
	}
}
