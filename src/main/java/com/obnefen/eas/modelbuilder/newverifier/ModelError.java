/*
 * Records one verifier finding: its constant, its message text and the model element it concerns.
 * Quick-fix queries are passed on to the constant.
 */
package com.obnefen.eas.modelbuilder.newverifier;

import com.obnefen.eas.api.metamodel.ModelElement;

public class ModelError implements Comparable {
	private ModelErrorConstant id;
	private String errorText;
	private ModelElement modelElement;
	
	public ModelError(ModelErrorConstant mec,String text, ModelElement me) {
		id = mec;
		errorText = text;
		modelElement = me;
	}
	/**
	 * Ordering uses the message text alone, so sorted errors appear alphabetically whatever their
	 * constant or element.
	 */
	public int compareTo(Object o) {
		return errorText.compareTo(((ModelError)o).errorText);
	}
	public String getText() {
		return errorText;
	}
	public String toString() {
		return getText();
	}	
	public boolean isType(ModelErrorConstant mec) {
		return mec.equals(id);
	}
	public int getErrorId() {
		return id.getId();
	}
	
	public ModelElement getModelElement() {
		return modelElement;
	}
	
	public boolean hasQuickFix() {
		return id.hasQuickFix();
	}
	
  public String getQuickFixDescription() {
      return id.getQuickFixDescription();
  }
  
  public void quickFix(Object[] args) {
    id.quickFix(args);
  }
}
