package com.obnefen.eas.api.metamodel.impl;

import com.obnefen.eas.api.metamodel.MetaModelVisitor;
import com.obnefen.eas.api.metamodel.ServletReference;

/**
 * Default implementation of the <code>ServletReference</code>
 * interface.
 *
 * @see ServletReference
 */
public class DefaultServletReference
		extends AbstractJ2EEComponentReference
		implements ServletReference
{
	/**
	 * The name of the referenced servlet.
	 */
	protected String servletName;
	
	/**
	 * Only this reference is visited. visitChildren is not called.
	 */
	public void accept(MetaModelVisitor visitor) {
		visitor.visit(this);
	}
	
	/**
	 * Sets the name of the referenced servlet
	 */
	public void setServletName(String name) {
		// The name is stored as given. Nothing here checks that such a servlet exists.
		this.servletName = name;
	}
	
	/**
	 * Returns the name of the referenced servlet
	 */
	public String getServletName() {
		return this.servletName; 
	}
}
