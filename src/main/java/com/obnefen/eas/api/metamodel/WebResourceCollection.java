package com.obnefen.eas.api.metamodel;

/**
 * A web-resource-collection of a security constraint: its name is the web-resource-name.
 */
public interface WebResourceCollection extends ModelElement {
	void setUrlPatterns(String[] urlPatterns);
	String[] getUrlPatterns();
	void setHttpMethods(String[] httpMethods);
	String[] getHttpMethods();
}
