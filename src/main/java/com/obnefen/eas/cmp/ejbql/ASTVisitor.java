/*
 * Declares one callback for each kind of EJB QL syntax tree node, from the whole query, its SELECT
 * and variable declarations down to path expressions, literals, conditional tests, function calls
 * and ORDER BY items. Every method returns void, so an implementation must gather what it learns
 * in its own fields while the tree is walked. Every method may throw IllegalQueryException, the
 * checked exception that EJBQLTranslator catches around the query generator, logs, and turns into
 * a false result.
 */
package com.obnefen.eas.cmp.ejbql;

import com.obnefen.eas.cmp.ejbql.ast.ASTBetweenExpression;
import com.obnefen.eas.cmp.ejbql.ast.ASTBinaryExpression;
import com.obnefen.eas.cmp.ejbql.ast.ASTFunctionInvocation;
import com.obnefen.eas.cmp.ejbql.ast.ASTInExpression;
import com.obnefen.eas.cmp.ejbql.ast.ASTInputParameter;
import com.obnefen.eas.cmp.ejbql.ast.ASTIsEmptyExpression;
import com.obnefen.eas.cmp.ejbql.ast.ASTIsMemberExpression;
import com.obnefen.eas.cmp.ejbql.ast.ASTIsNullExpression;
import com.obnefen.eas.cmp.ejbql.ast.ASTLikeExpression;
import com.obnefen.eas.cmp.ejbql.ast.ASTOrderByItem;
import com.obnefen.eas.cmp.ejbql.ast.ASTPathExpression;
import com.obnefen.eas.cmp.ejbql.ast.ASTQuery;
import com.obnefen.eas.cmp.ejbql.ast.ASTSelect;
import com.obnefen.eas.cmp.ejbql.ast.ASTStringValue;
import com.obnefen.eas.cmp.ejbql.ast.ASTUnaryExpression;
import com.obnefen.eas.cmp.ejbql.ast.ASTValue;
import com.obnefen.eas.cmp.ejbql.ast.ASTVarDeclaration;

/**
 * Adding a node type means adding a method here, and every implementing class must then supply it
 * before it compiles.
 */
public interface ASTVisitor {

    public void visitASTQuery(ASTQuery node) throws IllegalQueryException;

    public void visitASTSelect(ASTSelect node) throws IllegalQueryException;

    public void visitASTVarDeclaration(ASTVarDeclaration node)
            throws IllegalQueryException;

    public void visitASTPathExpression(ASTPathExpression node)
            throws IllegalQueryException;

    public void visitASTInputParameter(ASTInputParameter node)
            throws IllegalQueryException;

    public void visitASTBinaryExpression(ASTBinaryExpression node)
            throws IllegalQueryException;

    public void visitASTInExpression(ASTInExpression node)
            throws IllegalQueryException;

    public void visitASTLikeExpression(ASTLikeExpression node)
            throws IllegalQueryException;

    public void visitASTBetweenExpression(ASTBetweenExpression node)
            throws IllegalQueryException;

    public void visitASTIsNullExpression(ASTIsNullExpression node)
            throws IllegalQueryException;

    public void visitASTUnaryExpression(ASTUnaryExpression node)
            throws IllegalQueryException;

    /**
     * Literal values and string literals arrive through two separate callbacks, so an
     * implementation handling literals must cover both.
     */
    public void visitASTValue(ASTValue node) throws IllegalQueryException;

    public void visitASTStringValue(ASTStringValue node)
            throws IllegalQueryException;

    public void visitASTIsEmptyExpression(ASTIsEmptyExpression node)
            throws IllegalQueryException;

    public void visitASTIsMemberExpression(ASTIsMemberExpression node)
            throws IllegalQueryException;

    /**
     * Function invocations have a callback of their own, so an implementation cannot treat them as
     * ordinary values.
     */
    public void visitASTFunctionInvocation(ASTFunctionInvocation node)
            throws IllegalQueryException;

    public void visitASTOrderByItem(ASTOrderByItem node)
            throws IllegalQueryException;

}
