/*
 * Short constant 1, a single bit distinct from the other EJB_* constants.
 */
package com.obnefen.eas.api.cluster;

public interface EJB_HOME {
	public static final short value = (short) (1);
}
