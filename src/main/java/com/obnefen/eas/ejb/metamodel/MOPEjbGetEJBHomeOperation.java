/*
 * Answers getEJBHome() with the component's home object, taken from the invocation's component
 * rather than the bean instance, and leaves its transaction attribute unspecified.
 */
package com.obnefen.eas.ejb.metamodel;

import com.obnefen.eas.api.metamodel.EjbOperation;
import com.obnefen.eas.ejb.api.EjbInvocationBlock;

public class MOPEjbGetEJBHomeOperation extends MOPEjbInstanceAPIOperation {

	public MOPEjbGetEJBHomeOperation() {
		super();
		this.setSelector("getEJBHome()");
		this.setTransactionAttribute(EjbOperation.TX_ATTR_UNSPECIFIED);
	}


	public void invoke(EjbInvocationBlock ib) {
		MOPEjbComponent ec = ib.getEjbComponent();
		ib.setResult(ec.getEjbHomeObject());
	}
}
