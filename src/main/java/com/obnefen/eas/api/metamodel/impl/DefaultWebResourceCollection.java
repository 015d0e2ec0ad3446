/*
 * Stores the URL patterns and HTTP methods of a web resource collection and passes itself to a
 * MetaModelVisitor in accept.
 */
package com.obnefen.eas.api.metamodel.impl;

import com.obnefen.eas.api.metamodel.MetaModelVisitor;
import com.obnefen.eas.api.metamodel.WebResourceCollection;

/**
 * Default WebResourceCollection.
 */
public class DefaultWebResourceCollection extends AbstractModelElement implements WebResourceCollection {
	protected String[] urlPatterns;
	protected String[] httpMethods;

	/**
	 * The array is kept by reference, not copied, so later changes the caller makes show through
	 * here and in the getter.
	 */
	public void setUrlPatterns(String[] urlPatterns) {
		this.urlPatterns = urlPatterns;
	}

	public String[] getUrlPatterns() {
		return urlPatterns;
	}

	public void setHttpMethods(String[] httpMethods) {
		this.httpMethods = httpMethods;
	}

	public String[] getHttpMethods() {
		return httpMethods;
	}

	public void accept(MetaModelVisitor visitor) {
		visitor.visit(this);
	}
}
