/*
 * A persistent field of a CMP entity: its Java type, an aggregate flag, and the table fields it
 * maps to, replaced whole or edited one by one.
 */
package com.obnefen.eas.api.metamodel;

import com.obnefen.eas.api.cmp.TableField;

/**
 * Model interface of DefaultCMPField.
 */
public interface CMPField extends ModelElement {
	void setType(Class clazz);
	Class getType();
	void setAggregate(boolean flag);
	boolean isAggregate();
	void setTableFields(TableField[] fields);
	TableField[] getTableFields();
	void addTableField(TableField field);
	void removeTableField(TableField field);
	void removeTableFields();
}
