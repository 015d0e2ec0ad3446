/*
 * Turns a portlet window's target into a query-string URL. Setters fill the portal URL, the target
 * fields and the parameter map. toString merges the obnefen.portlet.* entries, the subclass's
 * extras from addURLParameters and the portlet's parameters into one sorted map and encodes it.
 * write emits that string, XML-escaped by default.
 */
package com.obnefen.eas.portlet.url;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

import javax.portlet.BaseURL;
import javax.portlet.PortletSecurityException;

/**
 * A URL back to the portal page that shows a portlet window. The portal reads which portlet the
 * URL is for from the obnefen.portlet.* request parameters; the portlet's own parameters are
 * plain request parameters.
 */
public abstract class BaseURLImpl implements BaseURL
{
	public static final String TYPE = "obnefen.portlet.type";
	public static final String CONTEXT_ROOT = "obnefen.portlet.context";
	public static final String NAME = "obnefen.portlet.name";
	public static final String WINDOW_ID = "obnefen.portlet.window";

	protected String portalURL;
	protected String portletContextRoot;
	protected String portletName;
	protected String windowId;
	protected boolean secure;
	/**
	 * Parameter name to String[].
	 */
	protected Map parameters = new HashMap();

	public void setPortalURL(String portalURL)
	{
		this.portalURL = portalURL;
	}

	public void setPortletContextRoot(String portletContextRoot)
	{
		this.portletContextRoot = portletContextRoot;
	}

	public void setPortletName(String portletName)
	{
		this.portletName = portletName;
	}

	public void setWindowId(String windowId)
	{
		this.windowId = windowId;
	}

	/**
	 * "action", "render" or "resource".
	 */
	protected abstract String getType();

	/**
	 * Adds the obnefen.portlet.* parameters that only this kind of URL has.
	 */
	protected void addURLParameters(Map result)
	{
	}

	public void setParameter(String name, String value)
	{
		setParameter(name, new String[] {value});
	}

	/**
	 * A null array removes the name. An array holding null is stored, and toString later skips its
	 * null entries.
	 */
	public void setParameter(String name, String[] values)
	{
		if (name == null) {
			throw new IllegalArgumentException("name cannot be null");
		}
		if (values == null) {
			parameters.remove(name);
		} else {
			parameters.put(name, values);
		}
	}

	/**
	 * Replaces all parameters. A value may be a String or a String[].
	 */
	public void setParameters(Map map)
	{
		if (map == null) {
			throw new IllegalArgumentException("parameters cannot be null");
		}
		// The old map is discarded first, so names missing from the argument are gone. A value
		// that is neither String nor String[] fails the cast with ClassCastException.
		parameters = new HashMap();
		for (Iterator i = map.entrySet().iterator(); i.hasNext();) {
			Map.Entry entry = (Map.Entry) i.next();
			Object value = entry.getValue();
			setParameter((String) entry.getKey(), value instanceof String ? new String[] {(String) value} : (String[]) value);
		}
	}

	public Map getParameterMap()
	{
		// Copies the map but not the arrays inside it.
		return new HashMap(parameters);
	}

	public void setSecure(boolean secure) throws PortletSecurityException
	{
		this.secure = secure;
	}

	public void addProperty(String key, String value)
	{
	}

	public void setProperty(String key, String value)
	{
	}

	public String toString()
	{
		// A TreeMap orders the entries by name. Putting the portlet's parameters in last lets one
		// with an obnefen.portlet.* name replace the built-in entry.
		Map all = new TreeMap();
		all.put(TYPE, new String[] {getType()});
		all.put(CONTEXT_ROOT, new String[] {portletContextRoot});
		all.put(NAME, new String[] {portletName});
		all.put(WINDOW_ID, new String[] {windowId});
		addURLParameters(all);
		all.putAll(parameters);

		// portalURL must be set, else the StringBuffer constructor throws; the separator starts as
		// '&' when it already has a query. Example: portal "/portal", context "/app", name "p",
		// window "w1", type render and q="a b" give
		// /portal?obnefen.portlet.context=%2Fapp&obnefen.portlet.name=p&obnefen.portlet.type=render&obnefen.portlet.window=w1&q=a+b.
		StringBuffer sb = new StringBuffer(portalURL);
		char sep = portalURL.indexOf('?') == -1 ? '?' : '&';
		for (Iterator i = all.entrySet().iterator(); i.hasNext();) {
			Map.Entry entry = (Map.Entry) i.next();
			String[] values = (String[]) entry.getValue();
			for (int j = 0; j < values.length; j++) {
				// Unset fields such as a null window id arrive as {null} and are left out of the
				// URL.
				if (values[j] == null) {
					continue;
				}
				sb.append(sep).append(encode((String) entry.getKey())).append('=').append(encode(values[j]));
				sep = '&';
			}
		}
		return sb.toString();
	}

	static String encode(String s)
	{
		try {
			// Every Java platform supports UTF-8, so the catch only turns the checked exception
			// into an unchecked one.
			return URLEncoder.encode(s, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e.getMessage());
		}
	}

	public void write(Writer out) throws IOException
	{
		write(out, true);
	}

	public void write(Writer out, boolean escapeXML) throws IOException
	{
		String url = toString();
		if (escapeXML) {
			// Only ampersands are escaped, so the URL can sit inside an XML or HTML attribute.
			url = url.replaceAll("&", "&amp;");
		}
		out.write(url);
	}
}
