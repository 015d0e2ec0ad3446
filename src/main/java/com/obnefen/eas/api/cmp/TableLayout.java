/*
 * Describes a table's CMP mapping: its fields, its primary key and its keys toward other tables.
 * It also records the data source the table is reached through, and whether the table is created
 * on deploy and deleted on undeploy.
 */
package com.obnefen.eas.api.cmp;

import com.obnefen.eas.api.metamodel.Namespace;

import java.util.Map;

/**
 * Model interface of DefaultTableLayout: a table whose fields and keys are its child elements.
 */
public interface TableLayout extends Namespace {
	/**
	 * Returns the view that prepares this table's SQL statements.
	 */
	TableView getTableView();
	void setAbstractSchemaName(String abstractSchemaName);
	String getAbstractSchemaName();
	TableField[] getFields();
	void setPrimaryKey(TableKey primaryKey);
	TableKey getPrimaryKey();
	/**
	 * Looks up the key that relates this layout to the given table layout.
	 */
	TableKey keyFor(TableLayout table);
	Map getCMPTypeMap();
	void setCreateOnDeploy(boolean createOnDeploy);
	boolean getCreateOnDeploy();
	void setDeleteOnUndeploy(boolean deleteOnUndeploy);
	boolean getDeleteOnUndeploy();
	void setDataSourceJndiName(String dataSourceJndiName);
	String getDataSourceJndiName();
	void setDataSourcePrincipal(String dataSourcePrincipal);
	String getDataSourcePrincipal();
	void setDataSourcePassword(String dataSourcePassword);
	String getDataSourcePassword();
}
