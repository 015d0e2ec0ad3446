/*
 * A base URL of type "resource" that adds obnefen.portlet.resource once a resource ID is set, and
 * carries no mode or state.
 */
package com.obnefen.eas.portlet.url;

import java.util.Map;

import javax.portlet.ResourceURL;

/**
 * A URL that makes the portal ask the portlet for a resource.
 */
public class ResourceURLImpl extends BaseURLImpl implements ResourceURL
{
	public static final String RESOURCE_ID = "obnefen.portlet.resource";

	protected String resourceID;
	/**
	 * Starts at the ResourceURL interface's PAGE constant. It is only stored and returned, never
	 * written into the URL.
	 */
	protected String cacheability = PAGE;

	protected String getType()
	{
		return "resource";
	}

	public void setResourceID(String resourceID)
	{
		this.resourceID = resourceID;
	}

	public String getCacheability()
	{
		return cacheability;
	}

	public void setCacheability(String cacheability)
	{
		this.cacheability = cacheability;
	}

	protected void addURLParameters(Map result)
	{
		if (resourceID != null) {
			result.put(RESOURCE_ID, new String[] {resourceID});
		}
	}
}
