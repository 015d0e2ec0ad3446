/*
 * Short constant 8, a single bit distinct from the other EJB_* constants.
 */
package com.obnefen.eas.api.cluster;

public interface EJB_STATELESS_SESSION {
	public static final short value = (short) (8);
}
