package com.obnefen.eas.ejb.metamodel;

import com.obnefen.eas.api.metamodel.EjbComponent;
import com.obnefen.eas.api.metamodel.EjbOperation;
import com.obnefen.eas.api.metamodel.EjbSessionComponent;
import com.obnefen.eas.ejb.api.EjbInvocationBlock;

import java.rmi.RemoteException;

import javax.ejb.EJBObject;
import javax.rmi.CORBA.Stub;
import javax.rmi.PortableRemoteObject;

import org.apache.log4j.Category;

public class MOPEjbIsIdenticalOperation extends MOPEjbInstanceAPIOperation
{
	private static final Category log = Category.getInstance(MOPEjbIsIdenticalOperation.class.getName());


	public MOPEjbIsIdenticalOperation()
	{
		this.setSelector("isIdentical(javax.ejb.EJBObject)");
		this.setTransactionAttribute(EjbOperation.TX_ATTR_UNSPECIFIED);
    }


	public void invoke(EjbInvocationBlock ib)
	{
		ib.getEjbID();
		EjbComponent thisEjbComponent = ib.getEjbComponent();
		EJBObject otherEjb = (EJBObject)ib.getArguments()[0];

		// A null argument is simply not identical, and no stubs are created.
		if( otherEjb==null )
		{
			ib.setResult(Boolean.FALSE);
			return;
		}

		try
		{
			// A stub for this bean is built so both sides can be compared as CORBA stubs.
			Stub thisStub = (Stub)ib.getMOP().createStub(ib.getEjbID(), ib.getEjbComponent().getRemoteInterfaceClass());
			Stub otherStub = (Stub)PortableRemoteObject.toStub(otherEjb);

			// For stateless session beans, any object whose stub narrows to this component's
			// remote interface and whose reference is equivalent to this one (all stateless objects
			// of one component share its one id) counts as identical.
			if( thisEjbComponent.isSessionComponent() &&
					((EjbSessionComponent)thisEjbComponent).getSessionType() == EjbSessionComponent.SESSION_TYPE_STATELESS )
			{
				// Must do this type narrowing thingy, to make sure it is indeed
				// this ejb we create a stub of.

				try
				{
					// Done for the side effect only: narrow throws on a type mismatch
					PortableRemoteObject.narrow(otherStub, thisEjbComponent.getRemoteInterfaceClass());
					ib.setResult(new Boolean(otherStub._is_equivalent(thisStub)));
				}
				catch(Exception e)
				{
					ib.setResult(Boolean.FALSE);
				}
				return;
			}

			// Other beans compare by CORBA object reference equivalence of the two stubs.
			ib.setResult(new Boolean(otherStub._is_equivalent(thisStub)));
		}
		catch(Exception e)
		{
			// Stub creation or conversion failures are logged; the RemoteException keeps only the
			// message.
			log.error("invoke",e);
			ib.setSystemException(new RemoteException("Unable to compare instances: " + e.getMessage()));
		}
	}
}
