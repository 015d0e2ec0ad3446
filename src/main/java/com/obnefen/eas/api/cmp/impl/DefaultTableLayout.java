/*
 * Holds one table's layout. Its fields and keys are child model elements found by type, and the
 * primary key is also kept in a field that setPrimaryKey keeps in step with the children. Foreign
 * keys are all keys except the primary key, and keyFor returns the first foreign key whose target
 * is the given layout. The other members are deployment settings: create on deploy, delete on
 * undeploy, and the data source name and credentials, stored as plain properties. getTableView and
 * getCMPTypeMap always throw UnsupportedOperationException.
 */
package com.obnefen.eas.api.cmp.impl;

import com.obnefen.eas.api.cmp.TableField;
import com.obnefen.eas.api.cmp.TableKey;
import com.obnefen.eas.api.cmp.TableLayout;
import com.obnefen.eas.api.cmp.TableView;
import com.obnefen.eas.api.metamodel.MetaModelVisitor;
import com.obnefen.eas.api.metamodel.TypePredicate;
import com.obnefen.eas.api.metamodel.impl.AbstractNamespace;

import java.util.Map;

import org.apache.log4j.Category;

public class DefaultTableLayout
        extends AbstractNamespace
        implements TableLayout {
    /*-------------------------------------------------------------------------*\
    ** Class Variables
    \*-------------------------------------------------------------------------*/

    private static final Category log = Category.getInstance(DefaultTableLayout.class);

    /*-------------------------------------------------------------------------*\
    ** Instance Variables
    \*-------------------------------------------------------------------------*/

    protected String abstractSchemaName;
    protected TableKey primaryKey;
    /**
     * By default the table is created on deploy and kept on undeploy.
     */
    protected boolean createOnDeploy = true;
    protected boolean deleteOnUndeploy = false;
    protected String dataSourceJndiName;
    protected String dataSourcePrincipal;
    protected String dataSourcePassword;

    public TableView getTableView() {
        throw new UnsupportedOperationException();
    }

    public void setAbstractSchemaName(String abstractSchemaName) {
        this.abstractSchemaName = abstractSchemaName;
    }

    public String getAbstractSchemaName() {
        return this.abstractSchemaName;
    }

    public TableField[] getFields() {
        // Fields come back in child order, and DefaultTableKey uses that order as the column
        // positions of a row.
        return (TableField[])
              selectModelElements(
                      new TypePredicate(TableField.class),
                      new TableField[0]
              );
    }

    public void setPrimaryKey(TableKey primaryKey) {
        // The old primary key is removed from the children before the new one is added, so a
        // replaced key no longer shows up in getKeys. Passing null clears the key.
        if (this.primaryKey != null)
            removeModelElement(this.primaryKey);

        this.primaryKey = primaryKey;

        if (primaryKey != null)
            addModelElement(primaryKey);
    }

    public TableKey getPrimaryKey() {
        return this.primaryKey;
    }

    public TableKey[] getKeys() {
        return (TableKey[])
              selectModelElements(
                      new TypePredicate(TableKey.class),
                      new TableKey[0]
              );
    }

    public TableKey[] getForeignKeys() {
        TableKey[] keys = getKeys();

        if (this.primaryKey == null)
            return keys;

        // Assumes the primary key is among the children, as it is after setPrimaryKey, so exactly
        // one slot is left out. Keys {pk,fk1,fk2} give {fk1,fk2}.
        TableKey[] foreignKeys = new TableKey[keys.length - 1];
        int j = 0;

        for (int i = 0; i < keys.length; i++) {
            if (keys[i] != this.primaryKey)
                foreignKeys[j++] = keys[i];
        }

        return foreignKeys;
    }

    public TableKey keyFor(TableLayout table) {
        TableKey[] foreignKeys = getForeignKeys();

        if (log.isDebugEnabled())
            log.debug("Looking for key for " + table + ", have " + foreignKeys.length + " foreign keys");

        for (int i = 0; i < foreignKeys.length; i++) {
            // Compares target layouts by identity and returns the first match, or null when no
            // foreign key points at the table.
            if (foreignKeys[i].getTargetTable() == table)
                return foreignKeys[i];
        }

        return null;
    }

    public Map getCMPTypeMap() {
        throw new UnsupportedOperationException();
    }

    public void setCreateOnDeploy(boolean createOnDeploy) {
        this.createOnDeploy = createOnDeploy;
    }

    public boolean getCreateOnDeploy() {
        return this.createOnDeploy;
    }

    public void setDeleteOnUndeploy(boolean deleteOnUndeploy) {
        this.deleteOnUndeploy = deleteOnUndeploy;
    }

    public boolean getDeleteOnUndeploy() {
        return this.deleteOnUndeploy;
    }

    public void setDataSourceJndiName(String dataSourceJndiName) {
        this.dataSourceJndiName = dataSourceJndiName;
    }

    public String getDataSourceJndiName() {
        return this.dataSourceJndiName;
    }

    public void setDataSourcePrincipal(String dataSourcePrincipal) {
        this.dataSourcePrincipal = dataSourcePrincipal;
    }

    public String getDataSourcePrincipal() {
        return this.dataSourcePrincipal;
    }

    public void setDataSourcePassword(String dataSourcePassword) {
        this.dataSourcePassword = dataSourcePassword;
    }

    public String getDataSourcePassword() {
        return this.dataSourcePassword;
    }

    public void accept(MetaModelVisitor visitor) {
        visitor.visit(this);
        // Visits the layout first and then its children, which are its fields and keys.
        visitChildren(visitor);
    }
}
