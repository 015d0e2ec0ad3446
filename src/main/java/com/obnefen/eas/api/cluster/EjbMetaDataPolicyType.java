/*
 * Int policy type constant, distinct from this package's TAG_* values.
 */
package com.obnefen.eas.api.cluster;

public interface EjbMetaDataPolicyType {
	public static final int value = 1414678787;
}
