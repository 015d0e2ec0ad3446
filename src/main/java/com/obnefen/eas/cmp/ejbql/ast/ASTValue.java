/*
 * Base for value nodes; any subclass that does not override acceptVisitor is visited through
 * visitASTValue.
 */
package com.obnefen.eas.cmp.ejbql.ast;

import com.obnefen.eas.cmp.ejbql.ASTVisitor;
import com.obnefen.eas.cmp.ejbql.IllegalQueryException;

public abstract class ASTValue extends ASTExpression {

	public void acceptVisitor(ASTVisitor visitor) throws IllegalQueryException {
		visitor.visitASTValue(this) ;
	}
}
