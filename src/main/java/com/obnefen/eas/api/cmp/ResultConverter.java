package com.obnefen.eas.api.cmp;

/**
 * Turns one result row into the object a query returns.
 */
public interface ResultConverter {
	Object convertResult(Object[] row);
}
