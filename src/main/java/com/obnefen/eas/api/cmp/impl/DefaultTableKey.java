/*
 * Describes one key of a table layout: an ordered list of field objects, the layout the key points
 * at, and the Java class of the primary key. That class is either a simple single-value class or a
 * compound class with public fields named like the key fields. It builds DefaultKeyValue objects
 * from a primary key object, from a full row or from a list of key values. Two lookups are cached
 * on first use and never reset: the reflective Field for each key field and each key field's
 * position in the owning layout. Changing the fields after that first use leaves those caches out
 * of step.
 */
package com.obnefen.eas.api.cmp.impl;

import com.obnefen.eas.api.cmp.KeyValue;
import com.obnefen.eas.api.cmp.Table;
import com.obnefen.eas.api.cmp.TableField;
import com.obnefen.eas.api.cmp.TableKey;
import com.obnefen.eas.api.cmp.TableLayout;
import com.obnefen.eas.api.cmp.TableView;
import com.obnefen.eas.api.metamodel.MetaModelVisitor;
import com.obnefen.eas.api.metamodel.impl.AbstractModelElement;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;

import org.apache.log4j.Category;

public class DefaultTableKey
        extends AbstractModelElement
        implements TableKey {
    /*-------------------------------------------------------------------------*\
    ** Instance Variables 
    \*-------------------------------------------------------------------------*/

    private static final Category log = Category.getInstance(DefaultTableKey.class.getName());

    /**
     * Starts empty so that addField and getFieldCount work before setFields has been called.
     */
    TableField[] fields = new TableField[0];
    Table table;
    /**
     * The owner is the layout that holds this key, while targetTable is the layout the key refers
     * to. Key value equality is decided by targetTable.
     */
    TableLayout targetTable;
    Class simplePrimaryKeyClass;
    Class compoundPrimaryKeyClass;
    Field[] javaFields;
    /**
     * fieldIndices[i] is the position of fields[i] in the owner layout's getFields() array, which
     * is how extractPKFields picks key values out of a row.
     */
    int[] fieldIndices;
    /**
     * Set only when a compound key class with a public no-arg constructor is given, and read by
     * DefaultKeyValue.toPrimaryKey.
     */
    Constructor pkConstructor;

    public TableLayout getTableLayout() {
        return (TableLayout) getOwner();
    }

    public TableView getTableView() {
        return getTableLayout().getTableView();
    }

    public void setTargetTable(TableLayout targetTable) {
        this.targetTable = targetTable;
    }

    public TableLayout getTargetTable() {
        return this.targetTable;
    }

    public void addField(TableField field) {
        log.debug("addField, fields.length=" + fields.length + ", field=" + field);
        // Builds a new array one slot longer, so an array passed earlier to setFields is left
        // untouched. For example, 2 fields become 3.
        TableField[] tmp = new TableField[fields.length + 1];

        System.arraycopy(fields, 0, tmp, 0, fields.length);
        tmp[fields.length] = field;
        this.fields = tmp;
    }

    public void removeField(TableField field) {
        // The new array is one slot shorter. If the field is absent, copying the other fields
        // overflows it and an exception is thrown. With fields {a,b}, removing c throws at b. An
        // empty field list fails when the array is created. If the field appears twice, both
        // copies are dropped and the last slot stays null.
        TableField[] tmp = new TableField[fields.length - 1];

        for (int i = 0, count = 0; i < fields.length; i++) {
            if (field != fields[i]) {
                if (count == tmp.length) {
                    throw new IllegalArgumentException("No such field: " + field);
                }

                tmp[count++] = fields[i];
            }
        }

        this.fields = tmp;
    }

    public void setFields(TableField[] fields) {
        if (log.isDebugEnabled()) {
            StringBuffer sb = new StringBuffer();

            for (int i = 0; i < fields.length; i++) {
                if (i > 0) {
                    sb.append(", ");
                }

                sb.append(fields[i]);
            }

            log.debug("setFields, fields.length=" + fields.length + ", fields = {" + sb + "}");
        }

        // The caller's array is stored as given, not copied.
        this.fields = fields;
    }

    public TableField[] getFields() {
        return this.fields;
    }

    public void setCompoundPrimaryKeyClass(Class compoundPrimaryKeyClass) {
        this.compoundPrimaryKeyClass = compoundPrimaryKeyClass;

        // If no public no-arg constructor is found, the error is only logged and pkConstructor
        // keeps its earlier value, null at first, so toPrimaryKey later returns null.
        if (compoundPrimaryKeyClass != null) {
            try {
                this.pkConstructor = compoundPrimaryKeyClass.getConstructor();
            } catch (NoSuchMethodException e) {
                log.error("Primary key class " + compoundPrimaryKeyClass.getName() + " has no no-arg constructor");
            } catch (Exception ex) {
                log.error("Setting primary key class", ex);
            }
        }
    }

    public Class getCompoundPrimaryKeyClass() {
        return this.compoundPrimaryKeyClass;
    }

    public void setSimplePrimaryKeyClass(Class simplePrimaryKeyClass) {
        this.simplePrimaryKeyClass = simplePrimaryKeyClass;
    }

    public Class getSimplePrimaryKeyClass() {
        return this.simplePrimaryKeyClass;
    }

    public KeyValue createKeyValue(Object pk) {
        // In the simple branch only slot 0 is filled. With more than one key field the rest stay
        // null, and with zero fields the write to slot 0 throws.
        Object[] pkFieldValues = new Object[fields.length];

        // Did we get a 'complex' pk?
        if (compoundPrimaryKeyClass != null) {
            int i = 0;

            try {
                // Check if we have the java fields on our pk class
                if (javaFields == null)
                    initJavaFields();

                // Extract value of all fields on the pk
                for (i = 0; i < fields.length; i++) {
                    // Public pk fields are read by key position. On any failure the error is
                    // logged and thrown on to the caller.
                    pkFieldValues[i] = javaFields[i].get(pk);
                }
            } catch (IllegalArgumentException e) {
                // Field.get throws IllegalArgumentException when pk is not an instance of the
                // field's declaring class, which includes the same class loaded by another class
                // loader. That is why both class loaders are logged.
                log.error("Creating key value, field: " + javaFields[i] +
                          ", field class: " + javaFields[i].getDeclaringClass() +
                          ", classloader: " + javaFields[i].getDeclaringClass().getClassLoader() +
                          ", value: " + pk +
                          ", value class: " + pk.getClass() +
                          ", value classloader: " + pk.getClass().getClassLoader());
                throw e;
            } catch (Exception ex) {
                log.error("Creating key value", ex);
                // This also covers a null slot in javaFields, left when initJavaFields could not
                // find a field by name. Access then fails and the error is wrapped here.
                throw new IllegalArgumentException("Creating key value", ex);
            }
        } else {
            // The primary key is simple (or non existent)
            // Extract value of the primary key
            pkFieldValues[0] = pk;
        }

        // Return an instance of the default key value impl
        return new DefaultKeyValue(this, pkFieldValues);
    }

    public Object[] extractPKFields(Object[] fieldValues) {
        if (this.fieldIndices == null)
            initFieldIndices();

        // The row must have at least one value per key field, in the owner layout's field order.
        // Layout fields {id,name,ownerId} with key field {ownerId} give indices {2}.
        if (fieldValues.length >= fields.length) {
            Object[] pkFieldValues = new Object[fields.length];
            // just extract the values identified by this pk
            for (int i = 0; i < fields.length; i++) {
                if (log.isDebugEnabled()) {
                    log.debug("fieldValues[fieldIndices[" + i + "]]" +
                              " = fieldValues[" + fieldIndices[i] + "]" +
                              " = " + fieldValues[fieldIndices[i]]);
                }

                pkFieldValues[i] = fieldValues[fieldIndices[i]];
            }

            return pkFieldValues;
        } else {
            // A row shorter than the key is rejected. DefaultKeyValue never sends one, because it
            // only calls this for longer arrays.
            throw new IllegalArgumentException(
                    "Unexpected field count: " + fieldValues.length);
        }
    }

    /**
     * The values are treated as key values. If there are more of them than key fields,
     * DefaultKeyValue narrows them as a row.
     */
    public KeyValue createKeyValue(Object[] pkFieldValues) {
        // Return an instance of the default key value impl
        return new DefaultKeyValue(this, pkFieldValues);
    }

    /**
     * Shares the other key value's array under this key, so equality then uses this key's target
     * table.
     */
    public KeyValue createKeyValue(KeyValue keyValue) {
        // Return an instance of the default key value impl
        return new DefaultKeyValue(this, keyValue.getFieldValues());
    }

    public int getFieldCount() {
        return fields.length;
    }

    public int[] getFieldIndices() {
        if (this.fieldIndices == null)
            initFieldIndices();

        return this.fieldIndices;
    }

    public void accept(MetaModelVisitor visitor) {
        visitor.visit(this);
    }

    Field[] getJavaFields() {
        // Package-level accessor used by DefaultKeyValue.toPrimaryKey, which builds the cache if
        // it is not there yet.
        if (javaFields == null)
            initJavaFields();

        return javaFields;
    }

    private void initJavaFields() {
        Field[] tmpPkFields = new Field[fields.length];
        if (log.isDebugEnabled())
            log.debug("initJavaFields, field count: " + fields.length);
        for (int i = 0; i < fields.length; i++) {
            // Without a compound key class every slot stays null.
            if (compoundPrimaryKeyClass != null) {
                try {
                    tmpPkFields[i] = compoundPrimaryKeyClass.getField(fields[i].getName());
                } catch (NoSuchFieldException e) {
                    // A missing public field leaves its slot null, and reading that field later
                    // fails.
                    log.error("Could not access field " + fields[i].getName() + " on class " + compoundPrimaryKeyClass.getName());
                }
            }
        }

        javaFields = tmpPkFields;
    }

    private void initFieldIndices() {
        int[] tmpPkFieldIndices = new int[fields.length];
        // The owner layout is read here, so the key must be added to its layout before first use.
        TableField[] tableFields = getTableLayout().getFields();

        if (log.isDebugEnabled())
            log.debug("initFieldIndices, field count: " + fields.length + ", table field count: " + tableFields.length);

        for (int i = 0; i < fields.length; i++) {
            boolean found = false;

            for (int j = 0; j < tableFields.length; j++) {
                // Matched by object identity, so the key must hold the very TableField objects
                // that the layout holds.
                if (tableFields[j] == fields[i]) {
                    found = true;
                    tmpPkFieldIndices[i] = j;

                    if (log.isDebugEnabled())
                        log.debug("Index of " + fields[i].getName() + " is " + j + " on " + this.targetTable.getName() + ", type is " + tableFields[j].getJavaType());

                    break;
                }
            }

            // An unmatched field is logged with a stack trace, but its index stays 0 and so points
            // at the layout's first column.
            if (!found) {
                log.error("Table " + getTableLayout().getName() +
                          " does not contain the field: " + fields[i], new IllegalStateException());
            }
        }

        this.fieldIndices = tmpPkFieldIndices;
    }

    public String toString() {
        StringBuffer fieldList = new StringBuffer();

        for (int i = 0; i < fields.length; i++) {
            fieldList.append(fields[i].getName());
            fieldList.append("/");
            fieldList.append(fields[i].getMangledName());

            if (i < fields.length - 1) {
                fieldList.append(", ");
            }
        }

        // Shows the target table, the owning layout and each field as name/mangled name.
        return "[key on " + getTargetTable() + ", repr. table: " +
               getTableLayout() + ", fields: (" + fieldList + ")]";
    }
}
