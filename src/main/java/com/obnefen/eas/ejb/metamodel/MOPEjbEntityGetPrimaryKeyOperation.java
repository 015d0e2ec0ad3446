/*
 * Answers getPrimaryKey() straight from the primary key in the invocation's EjbID, without calling
 * the bean instance, and leaves its transaction attribute unspecified.
 */
package com.obnefen.eas.ejb.metamodel;

import com.obnefen.eas.api.metamodel.EjbOperation;
import com.obnefen.eas.ejb.api.EjbInvocationBlock;

public class MOPEjbEntityGetPrimaryKeyOperation extends MOPEjbInstanceAPIOperation {

	public MOPEjbEntityGetPrimaryKeyOperation() {
		super();
		this.setSelector("getPrimaryKey()");
		this.setTransactionAttribute(EjbOperation.TX_ATTR_UNSPECIFIED);
	}

	public void invoke(EjbInvocationBlock ib) {
		ib.setResult(ib.getEjbID().getPrimaryKey());
	}
}
