package com.obnefen.eas.api.metamodel.impl;

import com.obnefen.eas.api.metamodel.MetaModelVisitor;
import com.obnefen.eas.api.metamodel.TagValidator;

import java.util.HashMap;
import java.util.Map;

/**
 * Default implementation of the <code>TagValidator</code> interface.
 * 
 * @see TagValidator
 */
public class DefaultTagValidator
		extends AbstractModelElement
		implements TagValidator
{
	/**
	 * The implementation class.
	 */
	protected Class validatorClass;
	
	/**
	 * The init parameters.
	 */
	protected Map initParams = new HashMap();
	
	/**
	 * Sets the implementation class.
	 */
	public void setValidatorClass(Class cls)
	{
		this.validatorClass = cls;
	}
	
	/**
	 * Returns the implementation class.
	 */
	public Class getValidatorClass()
	{
		return this.validatorClass;
	}

	/**
	 * Adds an init parameter to this <code>TagValidator</code>.
	 */
	public void addInitParam(String key, String value)
	{
		// A second value for the same key replaces the first.
		this.initParams.put(key, value);
	}
	
	/**
	 * Sets the specified init parameters for this <code>TagValidator</code>
	 */
	public void setInitParams(Map params) {
		// The map is stored, not copied. Later changes by the caller show through, and
		// addInitParam writes into the caller's map.
		this.initParams = params;
	}
	
	/**
	 * Returns the init parameters for this <code>TagValidator</code>
	 */
	public Map getInitParams() {
		// This returns the live map, so changes to it alter this validator.
		return this.initParams;
	}
	
	/**
	 * Only this validator is visited. visitChildren is not called.
	 */
	public void accept(MetaModelVisitor visitor) {
		visitor.visit(this);
	}
}
