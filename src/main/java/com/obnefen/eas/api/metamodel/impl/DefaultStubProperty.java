package com.obnefen.eas.api.metamodel.impl;

import com.obnefen.eas.api.metamodel.MetaModelVisitor;
import com.obnefen.eas.api.metamodel.StubProperty;

/**
 * Default implementation of the <code>StubProperty</code> interface.
 *
 * @see StubProperty
 */
public class DefaultStubProperty
		extends AbstractXMLNamespaceAwareNamespace
		implements StubProperty
{
    /**
     * The value.
     */
    protected String value;
    
    /**
     * The visitor sees this property first, then its child elements.
     */
    public void accept(MetaModelVisitor visitor) {
		visitor.visit(this);
		
		visitChildren(visitor);
	}
	
	/**
	 * Sets the value.
	 */
	public void setValue(String value) {
		// Stored as a plain string, without any namespace handling.
		this.value = value;
	}

	/**
	 * Returns the value.
	 */
	public String getValue() {
		return this.value;
	}	
}
