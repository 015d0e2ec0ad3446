/*
 * Links a Filter to a URL pattern, a servlet name and a set of dispatcher strings; dispatchers can
 * be added one at a time or set as a whole array.
 */
package com.obnefen.eas.api.metamodel;

/**
 * Model interface of DefaultFilterMapping.
 */
public interface FilterMapping extends ModelElement {
	void setFilter(Filter filter);
	Filter getFilter();
	void setUrlPattern(String urlPattern);
	String getUrlPattern();
	void setServletName(String servletName);
	String getServletName();
	void addDispatcher(String dispatcher);
	void setDispatchers(String[] dispatchers);
	String[] getDispatchers();
}
