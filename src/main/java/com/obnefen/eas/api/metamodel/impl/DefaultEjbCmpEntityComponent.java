/*
 * Models an entity bean with container-managed persistence. Schema data (CMP version, primary key
 * fields, abstract schema name) and tuning flags for finder prefetch, select-for-update, the
 * transaction-local cache and read validation sit in fields. CMP fields, the table layout and the
 * table view are children found by type. Relationship roles are kept apart in a PolyReference, so
 * they are not children, and are looked up through it by name or by field name. accept visits the
 * bean before its children.
 */
package com.obnefen.eas.api.metamodel.impl;

import com.obnefen.eas.api.cmp.TableField;
import com.obnefen.eas.api.cmp.TableLayout;
import com.obnefen.eas.api.cmp.TableView;
import com.obnefen.eas.api.metamodel.CMPField;
import com.obnefen.eas.api.metamodel.EjbCmpEntityComponent;
import com.obnefen.eas.api.metamodel.EjbRelationshipRole;
import com.obnefen.eas.api.metamodel.MetaModelVisitor;
import com.obnefen.eas.api.metamodel.NamePredicate;
import com.obnefen.eas.api.metamodel.PolyReference;
import com.obnefen.eas.api.metamodel.Predicate;
import com.obnefen.eas.api.metamodel.TypePredicate;

import java.lang.reflect.Method;

public class DefaultEjbCmpEntityComponent extends AbstractEjbEntityComponent implements EjbCmpEntityComponent {
    protected String       cmpVersion;
    protected CMPField[]   primaryKey;
    protected String       abstractSchemaName;
    /**
     * Starts empty; addEjbRelationshipRole adds one role and setEjbRelationshipRoles hands over a
     * whole array, and roles reached here are not among the children that getCMPFields searches.
     */
    protected PolyReference  roles = new DefaultPolyReference();
    protected boolean      primaryKeyIsSimple;
    protected Method       isModifiedMethod;
    protected boolean      useFinderPrefetch = true;
    protected boolean      useSelectForUpdate = false;
    protected boolean      useTransactionLocalCache = true;
    /**
     * setValidateReads only ever stores "None", "All" or "Cached"; the field starts as "None".
     */
    protected String       validateReads = ZERO;
    protected CMPField[]   updateValidateFields;
    protected TableField   optimisticLockField;

    private static final String ZERO = "None";

    public DefaultEjbCmpEntityComponent() {
    }

    public void setCMPVersion(String cmpVersion) {
        this.cmpVersion = cmpVersion;
    }

    public String getCMPVersion() {
        return cmpVersion;
    }

    public void setPrimaryKey(CMPField[] primaryKey) {
        this.primaryKey = primaryKey;
    }

    public CMPField[] getPrimaryKey() {
        return primaryKey;
    }

    public void setAbstractSchemaName(String abstractSchemaName) {
        this.abstractSchemaName = abstractSchemaName;
    }

    public String getAbstractSchemaName() {
        return abstractSchemaName;
    }

    public CMPField[] getCMPFields() {
        return (CMPField[])selectModelElements(
            new TypePredicate(
                CMPField.class
            ),new CMPField[0]
        );
    }

    public void addEjbRelationshipRole(EjbRelationshipRole ejbRelation) {
        roles.addReferee(ejbRelation);
    }

    public void setEjbRelationshipRoles(EjbRelationshipRole[] roles) {
        this.roles.setReferees(roles);
    }

    public EjbRelationshipRole[] getEjbRelationshipRoles() {
        // The empty prototype gives the returned array the EjbRelationshipRole[] type the cast
        // expects.
        return (EjbRelationshipRole[])roles.getReferees(new EjbRelationshipRole[0]);
    }

    public EjbRelationshipRole getEjbRelationshipRoleNamed(String name) {
        // Matches by the role's own name, unlike getEjbRelationshipRoleByFieldName, which compares
        // against getFieldName.
        return (EjbRelationshipRole)roles.selectReferee(new NamePredicate(name));
    }

    public EjbRelationshipRole getEjbRelationshipRoleByFieldName(final String name) {
        // The predicate accepts only roles whose getFieldName equals name. name must not be null,
        // because eval calls name.equals; a role with a null field name simply fails to match.
        return (EjbRelationshipRole)roles.selectReferee(new Predicate() {
            public boolean eval(Object object) {
                return (object instanceof EjbRelationshipRole)
                    &&  (name.equals(((EjbRelationshipRole)object).getFieldName()));
            }
            public Class baseType() {
                return EjbRelationshipRole.class;
            }
        });
    }

    /**
     * The table layout and the table view are single children selected by type, like the CMP
     * fields but returning one element.
     */
    public TableLayout getTableLayout() {
        return (TableLayout)selectModelElement(
            new TypePredicate(
                TableLayout.class
            )
        );
    }

    public TableView getTableView() {
        return (TableView)selectModelElement(
            new TypePredicate(
                TableView.class
            )
        );
    }

    public void setPrimaryKeyIsSimple(boolean primaryKeyIsSimple) {
        this.primaryKeyIsSimple = primaryKeyIsSimple;
    }

    public boolean getPrimaryKeyIsSimple() {
        return primaryKeyIsSimple;
    }

    public void setIsModifiedMethod(Method isModifiedMethod) {
        this.isModifiedMethod = isModifiedMethod;
    }

    public Method getIsModifiedMethod() {
        return isModifiedMethod;
    }

    public void accept(MetaModelVisitor visitor) {
        visitor.visit(this);
        visitChildren(visitor);
    }

    public void setUseSelectForUpdate(boolean b) {
        this.useSelectForUpdate = b;
    }

    public boolean getUseSelectForUpdate() {
        return this.useSelectForUpdate;
    }

    public void setUseFinderPrefetch(boolean b) {
        this.useFinderPrefetch=b;
    }

    public boolean getUseFinderPrefetch() {
        return this.useFinderPrefetch;
    }

    public void setUseTransactionLocalDataCache(boolean b) {
        this.useTransactionLocalCache = b;
    }

    public boolean getUseTransactionLocalDataCache() {
        return this.useTransactionLocalCache;
    }

    /**
     * Normalizes case-insensitively: null or "none" becomes "None", "all" becomes "All", and
     * "CACHED" becomes "Cached". Any other text, such as "sometimes", matches no branch and leaves
     * the previous value in place.
     */
    public void setValidateReads(String validateReads) {
        if (validateReads==null || ZERO.equalsIgnoreCase(validateReads)) {
            this.validateReads = ZERO;
        } else if ("All".equalsIgnoreCase(validateReads)) {
            this.validateReads = "All";
        } else if ("Cached".equalsIgnoreCase(validateReads)) {
            this.validateReads = "Cached"; 
        }
    }

    public String getValidateReads() {
        return validateReads;
    }

    /**
     * Returns the array as it was set, null until a setter is called; it is not derived from the
     * children.
     */
    public CMPField[] getUpdateValidateFields() {
        return updateValidateFields;
    }

    public void setUpdateValidateFields(CMPField[] updateValidateFields) {
        this.updateValidateFields = updateValidateFields;
    }

    /**
     * A TableField from the table model rather than a CMPField, unlike the update-validate fields.
     */
    public void setOptimisticLockField(TableField optimisticLockField) {
        this.optimisticLockField = optimisticLockField;
    }

    public TableField getOptimisticLockField() {
        return this.optimisticLockField;
    }
}
