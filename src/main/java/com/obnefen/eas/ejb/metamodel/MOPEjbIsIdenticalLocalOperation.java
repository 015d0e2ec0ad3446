/*
 * Answers isIdentical(EJBLocalObject) for local views by comparing the bean ids carried by local
 * stubs.
 */
package com.obnefen.eas.ejb.metamodel;

import com.obnefen.eas.api.metamodel.EjbComponent;
import com.obnefen.eas.api.metamodel.EjbOperation;
import com.obnefen.eas.api.metamodel.EjbSessionComponent;
import com.obnefen.eas.ejb.api.EjbID;
import com.obnefen.eas.ejb.api.EjbInvocationBlock;
import com.obnefen.eas.ejb.mop.AbstractLocalStub;

import javax.ejb.EJBLocalObject;

public class MOPEjbIsIdenticalLocalOperation extends MOPEjbInstanceAPIOperation
{
	public MOPEjbIsIdenticalLocalOperation()
	{
		this.setSelector("isIdentical(javax.ejb.EJBLocalObject)");
		this.setTransactionAttribute(EjbOperation.TX_ATTR_UNSPECIFIED);
    }


	public void invoke(EjbInvocationBlock ib)
	{
		EjbID me = ib.getEjbID();
		EjbComponent thisEjbComponent = ib.getEjbComponent();
		EJBLocalObject otherEjb = (EJBLocalObject)ib.getArguments()[0];
		// A null argument is never identical, so false is returned before any cast.
		if( otherEjb == null )
		{
			ib.setResult(new Boolean(false));
			return;
		}
		// The argument is cast to a local stub so its id field can be read, and any other
		// EJBLocalObject type throws ClassCastException.
		AbstractLocalStub als =  (AbstractLocalStub)otherEjb;
		EjbID ejbid = als.ejbid;

		// Stateless session components compare only component names. For example, two stubs of the
		// same stateless component with different ids still yield true.
		if( thisEjbComponent.isSessionComponent() &&
			((EjbSessionComponent)thisEjbComponent).getSessionType() == EjbSessionComponent.SESSION_TYPE_STATELESS )
		{
			// Stateless session objects of the same component are identical
			ib.setResult(new Boolean(als.ejbid.getComponentName().equals(me.getComponentName())));
			return;
		}

		// All other components require the full ids to be equal.
		ib.setResult(new Boolean(me.equals(als.ejbid)));
	}


}
