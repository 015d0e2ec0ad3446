/*
 * Represents a verifier finding as a warning, passing constant, text and model element to
 * ModelError; an ignore flag, initially false, lets callers suppress it.
 */
package com.obnefen.eas.modelbuilder.newverifier;

import com.obnefen.eas.api.metamodel.ModelElement;

public class ModelWarning extends ModelError {
	private boolean ignore = false;


	public ModelWarning(ModelErrorConstant mec, String text, ModelElement me) {
		super(mec, text, me);

	}
	
	public int getWarningId(){
		return getErrorId();
	}
	
	public void setIgnore(boolean i){
		ignore = i;
	}
	
	public boolean isIgnored(){
		return this.ignore;
	}
	
}
