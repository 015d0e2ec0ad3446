/*
 * Short constant 4, a single bit distinct from the other EJB_* constants.
 */
package com.obnefen.eas.api.cluster;

public interface EJB_ENTITY {
	public static final short value = (short) (4);
}
