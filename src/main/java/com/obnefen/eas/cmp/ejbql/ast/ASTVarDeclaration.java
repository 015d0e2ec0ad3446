/*
 * Binds an identifier to a path expression, tagged by a kind code as either a collection-member
 * declaration or a range-variable declaration.
 */
package com.obnefen.eas.cmp.ejbql.ast;

import com.obnefen.eas.cmp.ejbql.ASTVisitor;
import com.obnefen.eas.cmp.ejbql.IllegalQueryException;

public class ASTVarDeclaration
{
    public static final int COLLECTION_MEMBER_DECLARATION = 0;
    public static final int RANGE_VAR_DECLARATION = 1;

    /**
     * Stored as given, with no check that it matches one of the two constants.
     */
    int kind;
    String ident;
    ASTPathExpression pathExpr;

    public ASTVarDeclaration(String ident, ASTPathExpression pathExpr, int kind)
    {
        this.ident = ident;
        this.pathExpr = pathExpr;
        this.kind = kind;
    }

    public String getIdent()
    {
        return ident;
    }

    public int getKind()
    {
        return kind;
    }

    public ASTPathExpression getPathExpr()
    {
        return pathExpr;
    }

    /**
     * Package-private; ASTQuery calls it for each FROM declaration, in list order.
     */
    void acceptVisitor(ASTVisitor visitor)
        throws IllegalQueryException
    {
        visitor.visitASTVarDeclaration(this);
    }

    public String toString()
    {
        // Produces text such as "[declare o as a.b" with no closing bracket, and a null path
        // prints as null.
        return new StringBuffer("[declare ").append(ident).append(" as ").
                append(pathExpr).toString();
    }
}
