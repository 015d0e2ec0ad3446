package com.obnefen.eas.portlet.url;

/**
 * A URL that makes the portal render the portlet with the URL's parameters.
 */
public class RenderURLImpl extends PortletURLImpl
{
	protected String getType()
	{
		return "render";
	}
}
