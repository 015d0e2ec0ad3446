/*
 * A key is an ordered set of table fields together with its primary key classes, and it converts
 * between a primary key object and the per-field values that a KeyValue holds.
 */
package com.obnefen.eas.api.cmp;

import com.obnefen.eas.api.metamodel.ModelElement;

/**
 * Model interface of DefaultTableKey: a key of the owning table layout pointing at a target table.
 */
public interface TableKey extends ModelElement {
	TableLayout getTableLayout();
	TableView getTableView();
	void setTargetTable(TableLayout targetTable);
	TableLayout getTargetTable();
	void addField(TableField field);
	void removeField(TableField field);
	void setFields(TableField[] fields);
	TableField[] getFields();
	void setCompoundPrimaryKeyClass(Class compoundPrimaryKeyClass);
	Class getCompoundPrimaryKeyClass();
	void setSimplePrimaryKeyClass(Class simplePrimaryKeyClass);
	Class getSimplePrimaryKeyClass();
	Object[] extractPKFields(Object[] fieldValues);
	/**
	 * There are three ways to build a KeyValue: from a primary key object, from field values in
	 * key order, or from an existing KeyValue.
	 */
	KeyValue createKeyValue(Object pk);
	KeyValue createKeyValue(Object[] pkFieldValues);
	KeyValue createKeyValue(KeyValue keyValue);
	int getFieldCount();
	int[] getFieldIndices();
}
