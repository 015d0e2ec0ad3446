/*
 * CORBA object interface that joins a Policy with an ejbMetaData short accessor.
 */
package com.obnefen.eas.api.cluster;

import org.omg.CORBA.Policy;
import org.omg.CORBA.portable.IDLEntity;

public interface EjbMetaDataPolicy extends EjbMetaDataPolicyOperations, org.omg.CORBA.Object,
		IDLEntity, Policy {
} // interface EjbMetaDataPolicy
