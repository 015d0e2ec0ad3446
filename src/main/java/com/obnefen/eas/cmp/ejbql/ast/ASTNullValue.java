/*
 * Shared NULL literal; the private constructor leaves nullValue as the one instance, rendered as
 * NULL.
 */
package com.obnefen.eas.cmp.ejbql.ast;

public class ASTNullValue extends ASTValue {
	public static ASTNullValue nullValue = new ASTNullValue() ;
	
	private ASTNullValue() {}
	
	public String toString() {
		return "NULL" ;
	}
}
