/*
 * PersistentCollection typed as a Set; all behaviour, including the transaction checks, is
 * inherited.
 */
package com.obnefen.eas.ejb.cmp;

import com.obnefen.eas.api.cmp.KeyValue;

import java.util.Set;

public class PersistentSet extends PersistentCollection implements Set
{
	PersistentSet(MultiRelationView view, KeyValue anchor) {
		super(view, anchor);
	}
}
