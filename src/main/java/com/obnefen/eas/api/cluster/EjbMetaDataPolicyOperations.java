/*
 * Policy operations plus a single accessor returning the metadata short.
 */
package com.obnefen.eas.api.cluster;

import org.omg.CORBA.PolicyOperations;

public interface EjbMetaDataPolicyOperations extends PolicyOperations {
	short ejbMetaData();
}
