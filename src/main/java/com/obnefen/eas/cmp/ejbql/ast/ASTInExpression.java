/*
 * Holds an IN test: a path expression, a set of candidate items and a negation flag. Visiting
 * passes only this node, and the visitor walks the items through getList.
 */
package com.obnefen.eas.cmp.ejbql.ast;

import com.obnefen.eas.cmp.ejbql.ASTVisitor;
import com.obnefen.eas.cmp.ejbql.IllegalQueryException;

import java.util.Iterator;
import java.util.Set;

public class ASTInExpression extends ASTExpression {
	final ASTPathExpression left;
	final Set list;
	final boolean negation ;
	
	public ASTInExpression(ASTPathExpression left, Set list, boolean negation) {
		this.left = left ;
		this.list = list ;
		this.negation = negation ;
	}
	
	public boolean isNegated() {
		return negation;
	}
	
	public ASTPathExpression getPathExpr() {
		return left;
	}
	
	/**
	 * Each call returns a fresh iterator over the stored set, in that set's own order.
	 */
	public Iterator getList() {
		return this.list.iterator() ;
	}
	
	public void acceptVisitor(ASTVisitor visitor) throws IllegalQueryException {
		visitor.visitASTInExpression(this) ;		
	}
}
