package com.obnefen.eas.api.metamodel.impl;

import com.obnefen.eas.api.cmp.TableField;
import com.obnefen.eas.api.metamodel.EjbCmpEntityComponent;
import com.obnefen.eas.api.metamodel.MetaModelVisitor;
import com.obnefen.eas.api.metamodel.Query;

import java.lang.reflect.Method;

/**
 * Query element. It holds the query's EJB-QL and SQL text, clauses and result description. None of
 * the setters check these fields against each other.
 */
public class DefaultQuery extends AbstractModelElement
    implements Query
{
    ////////////////////////////////////////////////////////////////////////////
    // fields

    protected String ejbqlExpression;
    /**
     * The Method and the signature string are stored separately, and nothing here keeps them
     * consistent.
     */
    protected Method queryMethod;
    protected String signature;
    protected String sqlExpression;
    protected boolean resultTypeLocal;
    /**
     * This is an array of classes, stored by reference; setResultType does not copy it.
     */
    protected Class[] resultType;
    protected String selectClause;
    protected String fromClause;
    protected String whereClause;
    protected String orderByClause;
    /**
     * selectedComponent, objectSelect and selectedField are independent fields. Setting one does
     * not clear or check the others.
     */
    protected EjbCmpEntityComponent selectedComponent;
    protected boolean objectSelect;
    protected TableField selectedField;
    protected boolean distinct;


    ////////////////////////////////////////////////////////////////////////////
    // DefaultQuery-specific getters and setters

    /**
     * Sets the EJB-QL expression for the query.
     */
    public void setEJBQLExpression(String ejbqlExpression)
    {
        this.ejbqlExpression = ejbqlExpression;
    }

    /**
     * Returns the EJB-QL expression for the query.
     */
    public String getEJBQLExpression()
    {
        return ejbqlExpression;
    }

    /**
     * @see Query#setSQLExpression(String)
     */
    public void setSQLExpression(String sqlExpression)
    {
        this.sqlExpression = sqlExpression;
    }

    /**
     * @see Query#getSQLExpression()
     */
    public String getSQLExpression()
    {
        return sqlExpression;
    }

    /**
     * Sets the query method.
     */
    public void setQueryMethod(Method queryMethod)
    {
        this.queryMethod = queryMethod;
    }

    /**
     * Returns the query method.
     */
    public Method getQueryMethod()
    {
        return queryMethod;
    }

    /**
     * Sets the signature for the target query method.
     */
    public void setSignature(String signature)
    {
        this.signature = signature;
    }

    /**
     * Returns the signature for the query operation.
     */
    public String getSignature()
    {
        return signature;
    }

    /**
     * Sets whether or not the result type is a local interface object.
     */
    public void setResultTypeLocal(boolean resultTypeLocal)
    {
        this.resultTypeLocal = resultTypeLocal;
    }

    /**
     * Returns <code>true</code> if the result type is a local interface object, <code>false</code> otherwise.
     */
    public boolean isResultTypeLocal()
    {
        return resultTypeLocal;
    }

    /**
     * Sets the result type for the target query method.
     */
    public void setResultType(Class[] resultType)
    {
        // The array is stored as given, so later changes by the caller are visible through
        // getResultType.
        this.resultType = resultType;
    }

    /**
     * Returns the result type for the target query method.
     */
    public Class[] getResultType()
    {
        return resultType;
    }

    /**
     * @see Query#setSelectClause(String)
     */
    public void setSelectClause(String selectClause)
    {
        this.selectClause = selectClause;
    }

    /**
     * @see Query#getSelectClause()
     */
    public String getSelectClause()
    {
        return this.selectClause;
    }

    /**
     * @see Query#setFromClause(String)
     */
    public void setFromClause(String fromClause)
    {
        this.fromClause = fromClause;
    }

    /**
     * @see Query#getFromClause()
     */
    public String getFromClause()
    {
        return this.fromClause;
    }

    /**
     * @see Query#setWhereClause(String)
     */
    public void setWhereClause(String whereClause)
    {
        this.whereClause = whereClause;
    }

    /**
     * @see Query#getWhereClause()
     */
    public String getWhereClause()
    {
        return this.whereClause;
    }

    /**
     * @see Query#setOrderByClause(String)
     */
    public void setOrderByClause(String orderByClause)
    {
        this.orderByClause = orderByClause;
    }

    /**
     * @see Query#getOrderByClause()
     */
    public String getOrderByClause()
    {
        return this.orderByClause;
    }

    /**
     * @see Query#setSelectedComponent(EjbCmpEntityComponent)
     */
    public void setSelectedComponent(EjbCmpEntityComponent selectedComp)
    {
        this.selectedComponent = selectedComp;
    }

    /**
     * @see Query#getSelectedComponent()
     */
    public EjbCmpEntityComponent getSelectedComponent()
    {
        return this.selectedComponent;
    }

    /**
     * @see Query#setObjectSelect(boolean)
     */
    public void setObjectSelect(boolean objectSelect)
    {
        this.objectSelect = objectSelect;
    }

    /**
     * @see Query#isObjectSelect()
     */
    public boolean isObjectSelect()
    {
        return this.objectSelect;
    }

    /**
     * @see Query#setSelectedField(TableField)
     */
    public void setSelectedField(TableField selectedField)
    {
        this.selectedField = selectedField;
    }

    /**
     * @see Query#getSelectedField()
     */
    public TableField getSelectedField()
    {
        return this.selectedField;
    }

    /**
     * @see Query#setDistinct(boolean)
     */
    public void setDistinct(boolean distinct)
    {
        this.distinct = distinct;
    }

    /**
     * @see Query#isDistinct()
     */
    public boolean isDistinct()
    {
        return this.distinct;
    }

    ////////////////////////////////////////////////////////////////////////////
    // MetaModelElement operations

    /**
     * Accepts the visitor.
     * 
     * @param visitor
     * the visitor
     */
    public void accept(MetaModelVisitor visitor)
    {
        // This is a leaf element, so only the query is visited.
        visitor.visit(this);
    }

    public String toString()
    {
        // For signature "findAll()" and expression "SELECT OBJECT(o) FROM Foo o" this gives "Query
        // [findAll()]: SELECT OBJECT(o) FROM Foo o". A null field prints as "null".
        return new StringBuffer("Query [").append(signature).append("]: ").append(ejbqlExpression)
                .toString();
    }
}
