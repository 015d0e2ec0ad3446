/*
 * Answers getEJBLocalHome() on a bean instance by returning the component's local home object as
 * the result, with no transaction attribute of its own.
 */
package com.obnefen.eas.ejb.metamodel;

import com.obnefen.eas.api.metamodel.EjbOperation;
import com.obnefen.eas.ejb.api.EjbInvocationBlock;

public class MOPEjbGetEJBLocalHomeOperation extends MOPEjbInstanceAPIOperation
{
	public MOPEjbGetEJBLocalHomeOperation()
	{
		this.setSelector("getEJBLocalHome()");
		this.setTransactionAttribute(EjbOperation.TX_ATTR_UNSPECIFIED);
	}
	
	
	public void invoke(EjbInvocationBlock ib)
	{
		MOPEjbComponent ec = ib.getEjbComponent();
		
		ib.setResult(ec.getEjbLocalHomeObject());
	}
}
