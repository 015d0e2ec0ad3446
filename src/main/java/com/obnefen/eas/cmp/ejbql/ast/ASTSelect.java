/*
 * Select clause that names either a path expression or a bare identifier, with a DISTINCT flag and
 * an aggregate-function name. The constructor used sets objectSelect and leaves the other target
 * null.
 */
package com.obnefen.eas.cmp.ejbql.ast;

import com.obnefen.eas.cmp.ejbql.ASTVisitor;
import com.obnefen.eas.cmp.ejbql.IllegalQueryException;

public class ASTSelect
{
    boolean distinct;
    String aggregateFct;
    /**
     * True only when the clause was built from an identifier. In that case getPathExpr returns
     * null, while the path constructor leaves id null.
     */
    boolean objectSelect;
    ASTPathExpression pathExpr = null;
    String id = null;

    public ASTSelect(ASTPathExpression pathExpr, boolean distinct, String aggregateFct)
    {
        this.distinct = distinct;
        this.aggregateFct = aggregateFct;
        this.objectSelect = false;
        this.pathExpr = pathExpr;
    }

    public ASTSelect(String id, boolean distinct, String aggregateFct)
    {
        this.distinct = distinct;
        this.aggregateFct = aggregateFct;
        this.objectSelect = true;
        this.id = id;
    }

    public boolean isDistinct()
    {
        return distinct;
    }

    public String getAggregateFct()
    {
        return aggregateFct;
    }

    boolean isObjectSelect()
    {
        return objectSelect;
    }

    public ASTPathExpression getPathExpr()
    {
        return pathExpr;
    }

    public String getId()
    {
        return id;
    }


    /**
     * Package-private, so only classes in this package, such as ASTQuery, can start this visit.
     */
    void acceptVisitor(ASTVisitor visitor)
        throws IllegalQueryException
    {
        visitor.visitASTSelect(this);
    }


}
