package com.obnefen.eas.api.cmp;

import java.util.Iterator;

/**
 * Result of a PreparedCall: the rows of a query, or the count of an update or count statement.
 */
public interface CallResult {
	Iterator iterator();
	int count();
}
