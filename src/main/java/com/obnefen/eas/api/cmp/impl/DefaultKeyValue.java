/*
 * Holds the values of one table key, one per key field and in key field order, and turns them back
 * into a primary key object. The constructor narrows a full table row to the key's fields through
 * DefaultTableKey.extractPKFields. toPrimaryKey either returns the single value or fills a
 * compound key instance through the key's reflective constructor and public fields. Equality and
 * hashing use the identity of the key's target table plus the field values, so values built by
 * different key objects that point at the same table can compare equal.
 */
package com.obnefen.eas.api.cmp.impl;

import com.obnefen.eas.api.cmp.KeyValue;
import com.obnefen.eas.api.cmp.TableKey;

import java.lang.reflect.Field;

import org.apache.log4j.Category;

public class DefaultKeyValue
        implements KeyValue {

    private static final Category log = Category.getInstance(DefaultKeyValue.class.getName());

    Object[] fieldValues;
    DefaultTableKey key;
    int hashCode = 0;

    DefaultKeyValue(DefaultTableKey key, Object[] fieldValues) {
        // An array longer than the key is taken as a full row and reduced to the key fields by
        // their table positions. For example, key fields at indices {2} turn the row {5,"x",9}
        // into {9}. An array of key length or shorter is stored as given, not copied.
        if (fieldValues.length > key.getFieldCount()) {
            this.fieldValues = key.extractPKFields(fieldValues);
        } else {
            this.fieldValues = fieldValues;
        }
        this.key = key;
    }

    public TableKey getKey() {
        return this.key;
    }

    public Object toPrimaryKey() {
        // If primary key consists of a single field, return it
        if (key.getSimplePrimaryKeyClass() != null) {
            return fieldValues[0];
        }

        // else use introspection to lookup fields and stuff them into primary
        // key instance
        try {
            if (log.isDebugEnabled())
                log.debug("Invoking Primary Key constructor, arg count: " + fieldValues.length);

            // pkConstructor is the public no-arg constructor found in setCompoundPrimaryKeyClass.
            // A null argument array counts as zero arguments. If no such constructor was found the
            // call fails and the catch below turns that into a null result.
            Object pk = key.pkConstructor.newInstance(null);
            for (int i = 0; i < fieldValues.length; i++) {
                Field[] javaFields = key.getJavaFields();

                if (log.isDebugEnabled()) {
                    log.debug("Setting field " + javaFields[i].getName() + ":" +
                              javaFields[i].getType() + " to " +
                              fieldValues[i] + ":" +
                              fieldValues[i].getClass().getName());
                }

                // Key field i, its value i and the public Java field i line up, because
                // DefaultTableKey builds javaFields in the order of its key fields.
                javaFields[i].set(pk, fieldValues[i]);
            }

            return pk;
        } catch (Exception ex) {
            log.error("Creating primary key object", ex);
        }

        // Reached only after a failure while building or filling the key. The error is logged and
        // the caller gets null instead of an exception.
        return null;
    }

    public Object getFieldValue(int index) {
        return this.fieldValues[index];
    }

    public Object[] getFieldValues() {
        return this.fieldValues;
    }

    public String toString() {
        String result = key.getTableLayout().getName() + "->" + key.getTargetTable().getName() + " [";

        // The loop length comes from the key's field list, so it assumes the stored values are at
        // least as many as the key fields.
        for (int i = 0; i < key.fields.length; i++) {
            result += key.fields[i].getName() + "=" + fieldValues[i];
            if (i < key.fields.length - 1) {
                result += ", ";
            }
        }

        result += "]";

        return result;
    }

    public int hashCode() {
        // Cached from the target table and field values on first use. 0 means not yet computed, so
        // a value hashing to 0 is recomputed on each call.
        if (hashCode == 0) {
            // The identity hash of the target table matches equals, which compares tables with ==
            // rather than equals.
            int h = System.identityHashCode(key.getTargetTable());
            for (int i = 0; i < fieldValues.length; i++)
                h = 31 * h + (fieldValues[i] == null ? 0 : fieldValues[i].hashCode());
            hashCode = h;
        }

        return hashCode;
    }

    public boolean equals(Object other) {
        if (!(other instanceof DefaultKeyValue))
            return false;

        DefaultKeyValue kv = (DefaultKeyValue) other;

        if (kv.key.getTargetTable() != key.getTargetTable())
            return false;

        // The loop runs over this object's values and indexes the other's array in step, so both
        // are expected to have the key's length.
        for (int i = 0; i < fieldValues.length; i++) {
            if (fieldValues[i] == null ? kv.fieldValues[i] != null : !fieldValues[i].equals(kv.fieldValues[i]))
                return false;
        }

        return true;
    }
}
