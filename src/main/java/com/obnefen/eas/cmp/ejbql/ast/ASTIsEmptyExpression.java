/*
 * Holds an IS EMPTY test on a path expression, with a flag marking the NOT form. Visiting passes
 * only this node, and the visitor reads the path through getPathExpr.
 */
package com.obnefen.eas.cmp.ejbql.ast;

import com.obnefen.eas.cmp.ejbql.ASTVisitor;
import com.obnefen.eas.cmp.ejbql.IllegalQueryException;

public class ASTIsEmptyExpression extends ASTExpression {
	ASTPathExpression pathExpr;
	boolean negation ;
	
	public ASTIsEmptyExpression(ASTPathExpression pathExpr, boolean negation) {
		this.pathExpr = pathExpr ;
		this.negation = negation ;
	}
	
	public ASTPathExpression getPathExpr() {
		return pathExpr ;
	}
	
	public boolean isNegated() {
		return negation ;
	}
	
	public void acceptVisitor(ASTVisitor visitor) throws IllegalQueryException {
		visitor.visitASTIsEmptyExpression(this) ;
	}
}
