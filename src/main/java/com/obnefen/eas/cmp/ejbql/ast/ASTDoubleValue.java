/*
 * Floating-point literal whose text comes from Double.toString, so 1e10 renders as 1.0E10.
 */
package com.obnefen.eas.cmp.ejbql.ast;

public class ASTDoubleValue extends ASTValue {
	double value ;
	
	public ASTDoubleValue(double value) {
		this.value = value ;
	}
	
	public String toString() {
		return Double.toString(value) ;
	}

}
