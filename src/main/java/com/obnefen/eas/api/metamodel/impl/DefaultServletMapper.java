package com.obnefen.eas.api.metamodel.impl;

import com.obnefen.eas.api.metamodel.ServletMapper;
import com.obnefen.eas.api.metamodel.ServletMappingResult;
import com.obnefen.util.URLPrefixMap;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

import org.apache.log4j.Category;

/**
 * Default implementation of the <code>ServletMapper</code>
 * interface.
 *
 * @see ServletMapper
 */
public class DefaultServletMapper
		implements ServletMapper
{
    static final Category log =
    	Category.getInstance(ServletMapper.class);

    /**
     * Prefix-mapping entry that keeps the servlet path beside the value, so lookups can split a
     * URL into servlet path and path info.
     */
    private static class PathAndValue
    {
    	String path;
    	Object value;
    	
    	PathAndValue(String path, Object value)
    	{
    		this.path = path;
    		this.value = value;
    	}
    	
    	public String toString()
    	{
    		return value.toString();
    	}
    }
    
    /**
     * Mappings from exact values.
     */
    Map exactMappings = new HashMap();
    
    /**
     * Mappings based on a path prefix.
     */ 
    URLPrefixMap pathMappings = new URLPrefixMap();
    
    /**
     * Extension mappings.
     */
    Map extensionMappings = new HashMap();

    /**
     * Value of the default mapping ("/").
     */
	Object defaultValue;

    
    public void addMapping(String mapping, Object value)
    {
    	if (log.isDebugEnabled())
    	{
    		log.debug("ServletMapper.addMapping(" + mapping + ", " + value + ")");
    	}

		if (!mapping.startsWith("/"))
    	{
    		mapping = "/" + mapping;
    	}
    	
    	if (value == null)
    	{
    		log.error("Null value for servlet-mapping: \"" + mapping + "\"");
    		
    		return;
    	}
    	
    	if (mapping.equals("/"))
    	{
			defaultValue = value;
    	}
    	else if (mapping.startsWith("/*."))
    	{
    		String extension = mapping.substring(mapping.lastIndexOf(".") + 1);
    		extensionMappings.put(extension, value);
    	}
    	else if ((mapping.startsWith("/")) && (mapping.endsWith("/*")))
        {
    		String key = mapping.substring(0, mapping.length() - 1);
    		String path = mapping.substring(0, mapping.length() - 2);

    		this.pathMappings.put(key, new PathAndValue(path, value));
        }
        else
        {
    		// Anything else is an exact path; adding the same exact path again replaces the
    		// earlier value.
    		exactMappings.put(mapping, value);
        }
    }

    public ServletMappingResult map( String url ) {
    	if (url == null)
    	{
    		throw new IllegalArgumentException("null url");
    	}
    		
    	if (log.isDebugEnabled())
		{
			log.debug("match(" + url + ")");
		}
		
		String path = null;
		String encoding;
		
		int idx = url.indexOf('?');
		
		// UTF-8 is hardcoded, no other decoding is allowed.
		try {
			encoding = "UTF-8";
			// The query is cut off, and "+" becomes "%2B" so URLDecoder keeps a literal plus
			// instead of a space.
			path = URLDecoder.decode((idx > -1 ? url.substring(0, idx) : url).replace("+", "%2B"),encoding);
		} catch (UnsupportedEncodingException e) {
			log.error("No UTF-8 support?", e);
		}
		
		Object  value = null;
		String servletPath = null;
		String pathInfo = null;
		
		value = exactMappings.get(path);
		if (value != null)
		{
			servletPath = path;
			pathInfo = null;
		} 
		else
		{
			PathAndValue pav = (PathAndValue) pathMappings.get(path);
			if (pav != null) 
			{
				value = pav.value;
				
				servletPath = pav.path;
				pathInfo = path.substring(servletPath.length());
			}
			else
			{
				// Reached only without an exact or prefix match; "/a/page.jsp" yields extension
				// "jsp".
				idx = path.lastIndexOf(".");
		
				if (idx != -1)
				{
					String extension = path.substring(idx + 1);
			
					if (log.isDebugEnabled())
					{
						log.debug("Matching extension \"" + extension + "\"");
					}
			
					value = extensionMappings.get(extension);
				}
			
				if (value != null)
				{
					servletPath = path;
					pathInfo = null;
				}
				else
				{
					if (this.defaultValue == null)
					{
						if (log.isDebugEnabled())
						{
							log.debug("No default mapping configured");
						}
						
						return null;
					}
					else
					if (log.isDebugEnabled())
					{
						log.debug("Using default value");
					}
		    
					// Only reached when a default exists; the whole path becomes path info with an
					// empty servlet path, e.g. "" and "/x/y".
					value = this.defaultValue;
		    
					servletPath = "";
					pathInfo = path;
				}
			}
		}
	
		if (log.isDebugEnabled())
		{
			log.debug("Mapping result, value: " + value + ", servletPath: \"" + servletPath + "\", pathInfo: \"" + pathInfo + "\"");
		}
				
		return new ServletMappingResult(value, servletPath, pathInfo, url, path, null);
    }

    
    public ServletMappingResult[] mapAll( String url ) {
    	if (url == null)
    	{
    		throw new IllegalArgumentException("null url");
    	}
    	
		if (log.isDebugEnabled())
		{
			log.debug("match(" + url + ")");
		}
		
		String path;
		
		// Unlike map, the query is stripped but the path is not URL-decoded, so patterns are
		// matched against the raw text.
		int idx = url.indexOf('?');
		if (idx > -1)
		{
			path = url.substring(0, idx);
		}
		else
		{
			path = url;
		}
		
		Object  value = null;

		HashSet result = new HashSet();
		
		value = exactMappings.get(path);
		if (value != null)
		{
			result.add(new ServletMappingResult(value, path, null, url, path, null));
		} 
		
		// Each prefix entry returned by getAll yields its own result, with path info computed as
		// in map.
		Object[] pathMappingResult = pathMappings.getAll(path);
		
		for (int i = 0; i < pathMappingResult.length; i++)
		{
			PathAndValue pav = (PathAndValue) pathMappingResult[i];
			
			result.add(new ServletMappingResult(pav.value, pav.path, path.substring(pav.path.length()), url, path, null));
		} 
		
		idx = path.lastIndexOf(".");
	
		if (idx != -1)
		{
			String extension = path.substring(idx + 1);
	
			if (log.isDebugEnabled())
			{
				log.debug("Matching extension \"" + extension + "\"");
			}
	
			value = extensionMappings.get(extension);
		}

		if (value != null)
		{
			result.add(new ServletMappingResult(value, path, null, url, path, null));
		}

		if (this.defaultValue != null)
		{
			if (log.isDebugEnabled())
			{
				log.debug("Using default value");
			}
    
			value = this.defaultValue;
    
			result.add(new ServletMappingResult(value, "", path, url, path, null));
		}
	
		// Array order follows HashSet iteration, not match priority; it is empty when nothing
		// matched and no default exists.
		ServletMappingResult[] retVal = new ServletMappingResult[result.size()];
		
		result.toArray(retVal);
		
		return retVal;
    }
}
