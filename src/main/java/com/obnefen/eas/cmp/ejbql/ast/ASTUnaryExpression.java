/*
 * Applies one of the MINUS, PLUS or NOT operator codes to a single operand expression.
 */
package com.obnefen.eas.cmp.ejbql.ast;

import com.obnefen.eas.cmp.ejbql.ASTVisitor;
import com.obnefen.eas.cmp.ejbql.IllegalQueryException;

public class ASTUnaryExpression extends ASTExpression {
	public final static int MINUS = 0;
	public final static int PLUS = 1;
	public final static int NOT = 2;

	final ASTExpression exp ;
	final int operator ;

	public ASTUnaryExpression(ASTExpression exp, int operator) {
		this.exp = exp ;
		this.operator = operator ;
	}
	
	public int getOperator() {
		return operator ;
	}
	
	public void acceptVisitor(ASTVisitor visitor) throws IllegalQueryException {
		// The node is visited before its operand, so the visitor sees the operator before any
		// visit calls made by the operand.
		visitor.visitASTUnaryExpression(this) ;
		exp.acceptVisitor(visitor) ;
	}
}
