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

	public ASTExpression getLeft() {
		return left ;
	}

	public ASTExpression getRight() {
		return right ;
	}

	/**
	 * The node is visited before its operands, as ASTNode requires; the visitor walks the
	 * operands itself, so it can keep them together (as visitASTBetweenExpression does).
	 */
	public void acceptVisitor(ASTVisitor visitor) throws IllegalQueryException {
		visitor.visitASTBinaryExpression(this) ;
	}
}
