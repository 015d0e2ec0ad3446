package com.obnefen.eas.api.metamodel;

/**
 * What a ServletMapper found for a URL: the mapped value, the servlet path and path info the URL
 * splits into, the URL as given (localURI), its decoded path without the query, and the query.
 */
public class ServletMappingResult {
	protected Object value;
	protected String servletPath;
	protected String pathInfo;
	protected String localURI;
	protected String path;
	protected String queryString;

	public ServletMappingResult(Object value, String servletPath, String pathInfo, String localURI,
			String path, String queryString) {
		this.value = value;
		this.servletPath = servletPath;
		this.pathInfo = pathInfo;
		this.localURI = localURI;
		this.path = path;
		this.queryString = queryString;
	}

	public Object getValue() {
		return value;
	}

	public String getServletPath() {
		return servletPath;
	}

	public String getPathInfo() {
		return pathInfo;
	}

	public String getLocalURI() {
		return localURI;
	}

	public String getPath() {
		return path;
	}

	/** The query given, or else the part of the local URI after its '?' (null without one). */
	public String getQueryString() {
		if (queryString == null && localURI != null && localURI.indexOf('?') != -1) {
			return localURI.substring(localURI.indexOf('?') + 1);
		}
		return queryString;
	}
}
