/*
 * One ORDER BY entry: a path expression plus a sort direction that setAscending can change after
 * construction. Visiting hands only this item to the visitor.
 */
package com.obnefen.eas.cmp.ejbql.ast;

import com.obnefen.eas.cmp.ejbql.ASTVisitor;
import com.obnefen.eas.cmp.ejbql.IllegalQueryException;

public class ASTOrderByItem extends ASTNode
{
    ASTPathExpression pathExpr;
    /**
     * An item stays ascending unless setAscending(false) is called.
     */
    boolean ascending = true;

    public ASTOrderByItem(ASTPathExpression pathExpr)
    {
        this.pathExpr = pathExpr;
    }

    public ASTPathExpression getPathExpr()
    {
        return pathExpr;
    }

    public void setAscending(boolean value)
    {
        ascending = value;
    }

    public boolean isAscending()
    {
        return ascending;
    }

    public void acceptVisitor(ASTVisitor visitor)
        throws IllegalQueryException
    {
        visitor.visitASTOrderByItem(this);
    }
}
