/*
 * Short constant 2, a single bit distinct from the other EJB_* constants.
 */
package com.obnefen.eas.api.cluster;

public interface EJB_REMOTE {
	public static final short value = (short) (2);
}
