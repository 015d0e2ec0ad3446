/*
 * Holds an IS NULL test on any expression operand, plus a negation flag. Visiting passes only this
 * node; the operand is not visited by it and must be read through getOperand.
 */
package com.obnefen.eas.cmp.ejbql.ast;

import com.obnefen.eas.cmp.ejbql.ASTVisitor;
import com.obnefen.eas.cmp.ejbql.IllegalQueryException;

public class ASTIsNullExpression extends ASTExpression {
	final ASTExpression operand ;
	boolean negation ;
	
	public ASTIsNullExpression(ASTExpression operand, boolean negation) {
		this.operand = operand ;
		this.negation = negation ;
	}
	
	public boolean isNegated() {
		return negation ;
	}
	
	public ASTExpression getOperand() {
		return operand ;
	}
	
	public void acceptVisitor(ASTVisitor visitor) throws IllegalQueryException {
		visitor.visitASTIsNullExpression(this) ;
	}
}
