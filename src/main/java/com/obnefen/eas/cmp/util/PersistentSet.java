/*
 * A set that always reports a size of zero.
 */
package com.obnefen.eas.cmp.util;

import java.util.AbstractSet;
import java.util.Iterator;

public class PersistentSet extends AbstractSet {
	public Iterator iterator( ) {
		return null;
	}

	public int size(){
		return 0;
	}
}
