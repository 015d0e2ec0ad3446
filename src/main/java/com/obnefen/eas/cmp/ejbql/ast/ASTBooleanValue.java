/*
 * Wraps a boolean literal, and the two shared static instances can be reused instead of building
 * new ones.
 */
package com.obnefen.eas.cmp.ejbql.ast;

public class ASTBooleanValue extends ASTValue {
	boolean value ;
	
	public static ASTBooleanValue trueValue = new ASTBooleanValue(true) ;
	public static ASTBooleanValue falseValue = new ASTBooleanValue(false) ;	

	public ASTBooleanValue(boolean value) {
		this.value = value ;
	}
	
	/**
	 * Renders as 1 or 0, not as true or false.
	 */
	public String toString() {
		if (value)
			return "1" ;
		else
			return "0" ;
	}

}
