package com.obnefen.eas.api.cmp;

import com.obnefen.eas.api.metamodel.ModelElement;

/**
 * Model interface of DefaultTableField: a column of a table layout.
 */
public interface TableField extends ModelElement {
	void setMangledName(String mangledName);
	String getMangledName();
	void setJavaType(Class javaType);
	Class getJavaType();
	void setSQLType(String sqlType);
	String getSQLType();
	void setAutoIncrement(boolean autoIncrement);
	boolean isAutoIncrement();
}
