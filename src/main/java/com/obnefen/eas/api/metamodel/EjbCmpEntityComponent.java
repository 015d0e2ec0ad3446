/*
 * Extends the entity model with what a CMP entity's persistence needs: the CMP version, primary
 * key and persistent fields, relationship roles found by role name or by field name, the table
 * layout and view, and settings for select for update, finder prefetch, transaction-local caching,
 * read validation, update validation fields and an optimistic lock field.
 */
package com.obnefen.eas.api.metamodel;

import com.obnefen.eas.api.cmp.TableField;
import com.obnefen.eas.api.cmp.TableLayout;
import com.obnefen.eas.api.cmp.TableView;

import java.lang.reflect.Method;

/**
 * Model interface of DefaultEjbCmpEntityComponent.
 */
public interface EjbCmpEntityComponent extends EjbEntityComponent {
	/**
	 * Named values for setCMPVersion; the setter takes a plain String, so its type does not limit
	 * it to these two.
	 */
	String CMP_VERSION_1 = "1.x";
	String CMP_VERSION_2 = "2.x";

	void setCMPVersion(String cmpVersion);
	String getCMPVersion();
	void setPrimaryKey(CMPField[] primaryKey);
	CMPField[] getPrimaryKey();
	void setAbstractSchemaName(String abstractSchemaName);
	String getAbstractSchemaName();
	CMPField[] getCMPFields();
	void addEjbRelationshipRole(EjbRelationshipRole ejbRelation);
	void setEjbRelationshipRoles(EjbRelationshipRole[] roles);
	EjbRelationshipRole[] getEjbRelationshipRoles();
	EjbRelationshipRole getEjbRelationshipRoleNamed(String name);
	EjbRelationshipRole getEjbRelationshipRoleByFieldName(String name);
	TableLayout getTableLayout();
	TableView getTableView();
	void setPrimaryKeyIsSimple(boolean primaryKeyIsSimple);
	boolean getPrimaryKeyIsSimple();
	void setIsModifiedMethod(Method isModifiedMethod);
	Method getIsModifiedMethod();
	void setUseSelectForUpdate(boolean b);
	boolean getUseSelectForUpdate();
	void setUseFinderPrefetch(boolean b);
	boolean getUseFinderPrefetch();
	void setUseTransactionLocalDataCache(boolean b);
	boolean getUseTransactionLocalDataCache();
	void setValidateReads(String validateReads);
	String getValidateReads();
	CMPField[] getUpdateValidateFields();
	void setUpdateValidateFields(CMPField[] updateValidateFields);
	void setOptimisticLockField(TableField optimisticLockField);
	TableField getOptimisticLockField();
}
