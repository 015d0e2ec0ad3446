package com.obnefen.eas.cmp.ejbql.ast;

import com.obnefen.eas.cmp.ejbql.ASTVisitor;
import com.obnefen.eas.cmp.ejbql.IllegalQueryException;

/**
 * Binary operator node: comparison, AND/OR or arithmetic. The operator is an index into opName.
 */
public class ASTBinaryExpression extends ASTExpression {
	public final static String[] opName = {
		"=", "<>", "<", "<=", ">", ">=", "AND", "OR", "+", "-", "*", "/"
	};

	final ASTExpression left, right ;
	final int operator ;

	public ASTBinaryExpression(ASTExpression left, ASTExpression right, int operator) {
		this.left = left ;
		this.right = right ;
		this.operator = operator ;
	}

	public int getOperator() {
		return operator ;
	}

	/**
	 * In order: the left operand, this node, then the right operand, so a visitor writing the
	 * operator in visitASTBinaryExpression writes it between its operands.
	 */
	public void acceptVisitor(ASTVisitor visitor) throws IllegalQueryException {
		left.acceptVisitor(visitor) ;
		visitor.visitASTBinaryExpression(this) ;
		right.acceptVisitor(visitor) ;
	}
}
