/*
 * Integer literal held as a long and rendered with Long.toString, so -42 becomes "-42".
 */
package com.obnefen.eas.cmp.ejbql.ast;

public class ASTLongValue extends ASTValue {
	long value ;
	
	public ASTLongValue(long value) {
		this.value = value ;
	}
	
	public String toString() {
		return Long.toString(value);
	}

}
