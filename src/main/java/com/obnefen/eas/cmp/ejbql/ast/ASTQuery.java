/*
 * Root node of a parsed query, holding the select clause, the FROM declarations, the WHERE
 * expression and the ORDER BY items. acceptVisitor drives a fixed walk: the query node first, then
 * each declaration, the select clause, the where expression and each order item. Select, where and
 * order-by may be null and are then skipped.
 */
package com.obnefen.eas.cmp.ejbql.ast;

import com.obnefen.eas.cmp.ejbql.ASTVisitor;
import com.obnefen.eas.cmp.ejbql.IllegalQueryException;

import java.util.Iterator;
import java.util.List;

public class ASTQuery extends ASTNode
{

    ASTSelect selectClause;
    List fromClauseDecl; // <ASTVarDeclaration>
    ASTExpression whereClause;
    List orderByItems; // <ASTOrderByItem>

    public ASTQuery(ASTSelect selectClause, List fromClauseDecl, ASTExpression whereClause, List orderByItems) {
        this.selectClause = selectClause;
        this.fromClauseDecl = fromClauseDecl;
        this.whereClause = whereClause;
        this.orderByItems = orderByItems;
    }

    public void acceptVisitor(ASTVisitor visitor)
        throws IllegalQueryException
    {
        // The query is visited before any child, matching the parent-before-children rule in
        // ASTNode.
        visitor.visitASTQuery(this);

        // Declarations
        Iterator itor = fromClauseDecl.iterator();
        while (itor.hasNext()) {
            ASTVarDeclaration decl = (ASTVarDeclaration) itor.next();
            decl.acceptVisitor(visitor);
        }

        if (selectClause != null)
            selectClause.acceptVisitor(visitor);

        if (whereClause != null)
            whereClause.acceptVisitor(visitor);

        // Each element is cast to ASTOrderByItem, so any other type here throws
        // ClassCastException.
        if (orderByItems != null) {
            itor = orderByItems.iterator();
            while (itor.hasNext()) {
                ASTOrderByItem item = (ASTOrderByItem) itor.next();
                item.acceptVisitor(visitor);
            }
        }
    }
}
