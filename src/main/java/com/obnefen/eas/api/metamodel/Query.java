/*
 * Describes a query: its EJB-QL and SQL text, the query Method and its signature, the result types
 * and local flag, the select, from, where and order-by clauses, the selected CMP entity component
 * or TableField, and the distinct and object-select flags.
 */
package com.obnefen.eas.api.metamodel;

import com.obnefen.eas.api.cmp.TableField;

import java.lang.reflect.Method;

/**
 * Model interface of DefaultQuery.
 */
public interface Query extends ModelElement {
	void setEJBQLExpression(String ejbqlExpression);
	String getEJBQLExpression();
	void setSQLExpression(String sqlExpression);
	String getSQLExpression();
	void setQueryMethod(Method queryMethod);
	Method getQueryMethod();
	void setSignature(String signature);
	String getSignature();
	void setResultTypeLocal(boolean resultTypeLocal);
	boolean isResultTypeLocal();
	/**
	 * The result type is an array of Class, not a single class.
	 */
	void setResultType(Class[] resultType);
	Class[] getResultType();
	void setSelectClause(String selectClause);
	String getSelectClause();
	void setFromClause(String fromClause);
	String getFromClause();
	void setWhereClause(String whereClause);
	String getWhereClause();
	void setOrderByClause(String orderByClause);
	String getOrderByClause();
	void setSelectedComponent(EjbCmpEntityComponent selectedComp);
	EjbCmpEntityComponent getSelectedComponent();
	void setObjectSelect(boolean objectSelect);
	boolean isObjectSelect();
	void setSelectedField(TableField selectedField);
	TableField getSelectedField();
	void setDistinct(boolean distinct);
	boolean isDistinct();
}
