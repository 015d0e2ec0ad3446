package com.obnefen.eas.api.metamodel.impl;

import com.obnefen.eas.api.metamodel.MetaModelVisitor;
import com.obnefen.eas.api.metamodel.TagAttribute;

/**
 * Default implementation of the <code>TagAttribute</code> interface.
 *
 * @see TagAttribute
 */
public class DefaultTagAttribute
		extends AbstractModelElement
		implements TagAttribute
{
	/**
	 * Whether this <code>TagAttribute</code> is required.
	 */
	protected boolean required;
	
	/**
	 * Whether this <code>TagAttribute</code> supports runtime expression
	 * values.
	 */
	protected boolean rtExprValue;
	
	/**
	 * The type of this <code>TagAttribute</code>.
	 */
	protected java.lang.Class type;
	
	/**
	 * Whether this attribute is used for conveying <code>JspFragment</code>s.
	 */
	protected boolean fragment;

	/**
	 * Sets whether this <code>TagAttribute</code> is required.
	 */
	public void setRequired(boolean required) {
		// Until they are set, required, rtExprValue and fragment are false and type is null, the
		// Java field defaults.
		this.required = required;
	}
	
	/**
	 * Returns whether this <code>TagAttribute</code> is required.
	 */
	public boolean getRequired() {
		return this.required;
	}

	/**
	 * Sets whether this <code>TagAttribute</code> supports 
	 * runtime expression values.
	 */
	public void setRTExprValue(boolean value) {
		this.rtExprValue = value;
	}

	/**
	 * Returns whether this <code>TagAttribute</code> supports 
	 * runtime expression values.
	 */
	public boolean getRTExprValue() {
		return this.rtExprValue;
	}

	/**
	 * Sets the type of this <code>TagAttribute</code>.
	 */
	public void setType(Class type) {
		this.type = type;
	}
	
	/**
	 * Returns the type of this <code>TagAttribute</code>.
	 */
	public Class getType() {
		return this.type;
	}
	
	/**
	 * Sets whether this attribute is used for conveying <code>JspFragment</code>s.
	 */
	public void setFragment(boolean fragment) {
		this.fragment = fragment;
	}
	
	/**
	 * Returns whether this attribute is used for conveying <code>JspFragment</code>s.
	 */
	public boolean isFragment() {
		return this.fragment;
	}
	
	/**
	 * Only this attribute is visited. visitChildren is not called.
	 */
	public void accept(MetaModelVisitor visitor) {
		visitor.visit(this);
	}	
}
