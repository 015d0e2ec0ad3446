/*
 * Stores the application-scope attributes of a portlet session in its own HashMap. Portlet-scope
 * calls throw UnsupportedOperationException, and so do the one-argument overloads, which default
 * to PORTLET_SCOPE. PortletRequestImpl's wrapper turns portlet-scope names into prefixed
 * application-scope names before calling in. One instance is kept per web application as an HTTP
 * session attribute, so all windows of that application share this map.
 */
package com.obnefen.eas.web.portlet;

import com.obnefen.eas.util.ejb.ArrayListEnumeration;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.portlet.PortletContext;
import javax.portlet.PortletSession;
import javax.servlet.http.HttpSession;

public class PortletSessionImpl
implements PortletSession
{
	protected HttpSession httpSession;
	protected PortletContext portletContext;

	/**
	 * Keys are attribute names, including those the wrapper prefixed with javax.portlet.p.; null
	 * values are never stored.
	 */
	protected HashMap attributeMap = new HashMap();

	PortletSessionImpl(PortletContext portletContext)
	{
		this.portletContext = portletContext;
	}

	public Object getAttribute(String name) {
		return getAttribute(name, PortletSession.PORTLET_SCOPE);
	}

	public Object getAttribute(String name, int scope)
	{
		if(scope == PortletSession.PORTLET_SCOPE)
		{
			throw new UnsupportedOperationException("PORTLET_SCOPE is supposed to be handled by wrapper!");
		}

		return attributeMap.get(name);
	}

	public Enumeration getAttributeNames()
	{
		throw new UnsupportedOperationException("PORTLET_SCOPE is supposed to be handled by wrapper!");
	}

	public Enumeration getAttributeNames(int scope)
	{
		if(scope == PortletSession.PORTLET_SCOPE)
		{
			throw new UnsupportedOperationException("PORTLET_SCOPE is supposed to be handled by wrapper!");
		}

		ArrayList result = new ArrayList();
		Iterator keys = attributeMap.keySet().iterator();
		while(keys.hasNext())
		{
			String key = (String)keys.next();
			// Prefixed names belong to some window's portlet scope, so they are left out of the
			// application-scope listing.
			if(!key.startsWith("javax.portlet.p."))
			{
				result.add(key);
			}
		}

		return new ArrayListEnumeration(result);
	}

	public long getCreationTime()
	{
		return httpSession.getCreationTime();
	}

	public String getId()
	{
		return httpSession.getId();
	}

	public long getLastAccessedTime()
	{
		return httpSession.getLastAccessedTime();
	}

	public int getMaxInactiveInterval()
	{
		return httpSession.getMaxInactiveInterval();
	}

	public PortletContext getPortletContext()
	{
		return portletContext;
	}

	public void invalidate()
	{
		httpSession.invalidate();
	}

	public boolean isNew()
	{
		return httpSession.isNew();
	}

	public void removeAttribute(String name) {
		removeAttribute(name, PortletSession.PORTLET_SCOPE);
	}

	public void removeAttribute(String name, int scope)
	{
		if(scope == PortletSession.PORTLET_SCOPE)
		{
			throw new UnsupportedOperationException("PORTLET_SCOPE is supposed to be handled by wrapper!");
		}
		attributeMap.remove(name);
	}

	public void setAttribute(String name, Object value) {
		setAttribute(name, value, PortletSession.PORTLET_SCOPE);
	}

	public void setAttribute(String name, Object value, int scope)
	{
		if(scope == PortletSession.PORTLET_SCOPE)
		{
			throw new UnsupportedOperationException("PORTLET_SCOPE is supposed to be handled by wrapper!");
		}
		// A null value removes the entry: setting x to null and then reading x returns null, as if
		// x had never been set.
		if (value == null)
		{
			attributeMap.remove(name);
			return;
		}
		attributeMap.put(name, value);
	}

	public void setMaxInactiveInterval(int interval)
	{
		httpSession.setMaxInactiveInterval(interval);
	}

	public Map getAttributeMap() {
		return null;
	}

	public Map getAttributeMap(int scope) {
		return null;
	}
}
