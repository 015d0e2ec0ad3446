package com.obnefen.eas.api.cmp;

/**
 * The SQL statements of one table, as prepared calls (see DefaultTableView).
 */
public interface TableView {
	PreparedCall prepareSelect(TableKey selectKey, int[] resultFields);
	PreparedCall prepareSelect(Class[] parameterTypes, int[] resultFields, String whereClause);
	PreparedCall prepareSelect(Class[] parameterTypes, int[] resultFields, String fromClause,
			String whereClause, String orderByClause, Class[] resultTypes);
	PreparedCall prepareSelect(Class[] parameterTypes, int[] resultFields, String selectClause,
			String fromClause, String whereClause, String orderByClause, Class[] resultTypes);
	PreparedCall prepareCount(TableKey selectKey);
	PreparedCall prepareCount(TableKey selectKey, int[] validateIndices, boolean selectForUpdate,
			Object[] values);
	PreparedCall prepareSelectUnique(int[] resultFields, TableKey selectKey);
	PreparedCall prepareSelectUnique(int[] resultFields, TableKey selectKey, boolean selectForUpdate);
	PreparedCall prepareInsert(int[] fieldIndices);
	PreparedCall prepareUpdate(int[] updateFields, TableKey updateKey);
	PreparedCall prepareUpdate(int[] updateFields, TableKey updateKey, int[] validateFields);
	PreparedCall prepareDelete(TableKey deleteKey, int[] validateFields);
}
