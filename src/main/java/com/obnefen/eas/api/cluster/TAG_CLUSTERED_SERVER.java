/*
 * Int tag constant, distinct from the other TAG_* and policy values.
 */
package com.obnefen.eas.api.cluster;

public interface TAG_CLUSTERED_SERVER {
	public static final int value = 1414678785;
}
