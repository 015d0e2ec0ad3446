/*
 * Abstract base for expression nodes, adding no members beyond those of ASTNode.
 */
package com.obnefen.eas.cmp.ejbql.ast;

public abstract class ASTExpression extends ASTNode
{
}
