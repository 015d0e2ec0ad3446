package com.obnefen.eas.portlet.url;

/**
 * A URL that makes the portal run the portlet's processAction.
 */
public class ActionURLImpl extends PortletURLImpl
{
	protected String getType()
	{
		return "action";
	}
}
