/*
 * Each method builds one SQL statement over this table and returns it prepared. The int arrays
 * name fields by index, and the given keys supply the matching columns. The returned PreparedCall
 * is then called with values in placeholder order.
 */
package com.obnefen.eas.api.cmp;

import java.sql.SQLException;

/**
 * The SQL statements of one table, as prepared calls (see DefaultTableView).
 */
public interface TableView {
	PreparedCall prepareSelect(TableKey selectKey, int[] resultFields) throws SQLException;
	/**
	 * The overloads differ in how much of the statement the caller writes: first only a where
	 * clause, then also the from and order-by clauses with result types, and finally the whole
	 * select clause.
	 */
	PreparedCall prepareSelect(Class[] parameterTypes, int[] resultFields, String whereClause) throws SQLException;
	PreparedCall prepareSelect(Class[] parameterTypes, int[] resultFields, String fromClause,
			String whereClause, String orderByClause, Class[] resultTypes) throws SQLException;
	PreparedCall prepareSelect(Class[] parameterTypes, int[] resultFields, String selectClause,
			String fromClause, String whereClause, String orderByClause, Class[] resultTypes) throws SQLException;
	/**
	 * The count variants return their result through CallResult.count() rather than as rows.
	 */
	PreparedCall prepareCount(TableKey selectKey) throws SQLException;
	PreparedCall prepareCount(TableKey selectKey, int[] validateIndices, boolean selectForUpdate,
			Object[] values) throws SQLException;
	PreparedCall prepareSelectUnique(int[] resultFields, TableKey selectKey) throws SQLException;
	PreparedCall prepareSelectUnique(int[] resultFields, TableKey selectKey, boolean selectForUpdate) throws SQLException;
	PreparedCall prepareInsert(int[] fieldIndices) throws SQLException;
	PreparedCall prepareUpdate(int[] updateFields, TableKey updateKey) throws SQLException;
	PreparedCall prepareUpdate(int[] updateFields, TableKey updateKey, int[] validateFields) throws SQLException;
	PreparedCall prepareDelete(TableKey deleteKey, int[] validateFields) throws SQLException;
}
