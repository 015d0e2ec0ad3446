/*
 * Holds one BETWEEN test as three operand expressions and a negation flag, all fixed at
 * construction and read through getters. acceptVisitor passes only this node to the visitor, so
 * the visitor must reach the value and both bounds itself through the getters.
 */
package com.obnefen.eas.cmp.ejbql.ast;

import com.obnefen.eas.cmp.ejbql.ASTVisitor;
import com.obnefen.eas.cmp.ejbql.IllegalQueryException;

public class ASTBetweenExpression extends ASTExpression {
	final ASTExpression value, lower, upper;
	final boolean negation ;
	
	public ASTBetweenExpression(ASTExpression value,
			ASTExpression lower, ASTExpression upper, boolean negation) {
		this.value = value ;
		this.lower = lower ;
		this.upper = upper ;
		this.negation = negation ;
	}
	
	public boolean isNegated() {
		return negation ;
	}
	
	public ASTExpression getValue() {
		return value ;
	}
	
	public ASTExpression getLower() {
		return lower ;
	}
	
	public ASTExpression getUpper() {
		return upper ;
	}
			
	public void acceptVisitor(ASTVisitor visitor) throws IllegalQueryException {
		visitor.visitASTBetweenExpression(this) ;
	}
}
