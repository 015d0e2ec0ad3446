/*
 * Holds a MEMBER OF test: the candidate expression, the collection path it is tested against, and
 * a negation flag. acceptVisitor hands the visitor only this node, so the member and collection
 * are reached through the getters rather than visited automatically.
 */
package com.obnefen.eas.cmp.ejbql.ast;

import com.obnefen.eas.cmp.ejbql.ASTVisitor;
import com.obnefen.eas.cmp.ejbql.IllegalQueryException;

public class ASTIsMemberExpression extends ASTExpression {
	boolean negation;
	ASTExpression member;
	ASTPathExpression collection;
	
	public ASTIsMemberExpression(ASTExpression member,
			ASTPathExpression collection, boolean negation) {
		this.member = member ;
		this.collection = collection ;
		this.negation = negation ;
	}
	
	public boolean isNegated() {
		return negation ;
	}
	
	public ASTExpression getMember() {
		return member ;
	}
	
	public ASTPathExpression getCollection() {
		return collection ;
	}

	public void acceptVisitor(ASTVisitor visitor) throws IllegalQueryException {
		visitor.visitASTIsMemberExpression(this) ;
	}
}
