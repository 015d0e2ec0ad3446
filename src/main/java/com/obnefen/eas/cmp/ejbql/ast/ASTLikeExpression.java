/*
 * Holds a LIKE test: the path being matched, the pattern value, an escape text and a negation
 * flag, all fixed at construction. acceptVisitor visits only this node, and the visitor reads the
 * parts through the getters.
 */
package com.obnefen.eas.cmp.ejbql.ast;

import com.obnefen.eas.cmp.ejbql.ASTVisitor;
import com.obnefen.eas.cmp.ejbql.IllegalQueryException;

public class ASTLikeExpression extends ASTExpression {
	final ASTPathExpression pathExpr ;
	/**
	 * Typed as ASTValue, so either a string literal or an input parameter can stand here.
	 */
	final ASTValue match ;
	final String escape ;
	final boolean negation ;
	
	public ASTLikeExpression(ASTPathExpression pathExpr, ASTValue match, 
			String escape, boolean negation) {
		this.pathExpr = pathExpr ;
		this.match = match ;
		this.escape = escape ;
		this.negation = negation ;
	}
	
	public boolean isNegated() {
		return negation ;
	}
	
	public ASTPathExpression getPathExpr() {
		return pathExpr ;
	}
	
	public ASTValue getMatch() {
		return match ;
	}
	
	public String getEscape() {
		return escape ;
	}
	
	public void acceptVisitor(ASTVisitor visitor) throws IllegalQueryException {
		visitor.visitASTLikeExpression(this) ;
	}
}
