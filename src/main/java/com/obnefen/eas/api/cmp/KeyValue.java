package com.obnefen.eas.api.cmp;

/**
 * Value of a TableKey: one object per key field, in the key's field order.
 */
public interface KeyValue {
	TableKey getKey();
	Object toPrimaryKey();
	Object[] getFieldValues();
}
