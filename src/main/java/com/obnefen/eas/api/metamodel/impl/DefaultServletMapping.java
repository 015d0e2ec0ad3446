package com.obnefen.eas.api.metamodel.impl;

import com.obnefen.eas.api.metamodel.MetaModelVisitor;
import com.obnefen.eas.api.metamodel.ServletMapping;

/**
 * Default implementation of the <code>ServletMapping</code> interface.
 *
 * @see ServletMapping
 */
public class DefaultServletMapping
		extends AbstractModelElement
		implements ServletMapping
{
	/**
	 * The URL pattern which this is mapping.
	 */
	protected String urlPattern;
	
	/**
	 * Sets the URL pattern of this <code>ServletMapping</code>.
	 */
	public void setURLPattern(String pattern) {
		// Stored as given. The leading slash is added only when the pattern is passed to
		// DefaultServletMapper.addMapping.
		this.urlPattern = pattern;
	}
	
	/**
	 * Returns the URL pattern of this <code>ServletMapping</code>.
	 */
	public String getURLPattern() {
		return this.urlPattern;
	}

	/**
	 * visitChildren is not called, so only this element is visited.
	 */
	public void accept(MetaModelVisitor visitor) {
		visitor.visit(this);
	}	
}
