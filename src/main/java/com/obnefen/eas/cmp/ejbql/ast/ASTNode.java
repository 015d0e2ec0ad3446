package com.obnefen.eas.cmp.ejbql.ast;

import com.obnefen.eas.cmp.ejbql.ASTVisitor;
import com.obnefen.eas.cmp.ejbql.IllegalQueryException;

import org.apache.log4j.Category;

/**
 * Root of the query tree. Every node is dispatched to an ASTVisitor.
 */
public abstract class ASTNode
{
    static final Category log = Category.getInstance(ASTNode.class.getName());

    /**
     * Accept an AST visitor.  Each
     * implementation of this method should not visit a parent node
     * <b>after</b> visiting its children. 
     */
    public abstract void acceptVisitor(ASTVisitor visitor)
        throws IllegalQueryException;
}
