/*
 * Answers getEJBMetaData() with metadata built from the component's home object and its home and
 * remote interface classes. Session components get no primary key class, while entity components
 * get their own.
 */
package com.obnefen.eas.ejb.metamodel;

import com.obnefen.eas.api.metamodel.EjbOperation;
import com.obnefen.eas.ejb.api.EjbInvocationBlock;
import com.obnefen.eas.util.ejb.DefaultEjbMetaData;

import javax.ejb.EJBHome;

public class MOPEjbHomeGetEJBMetaDataOperation extends MOPEjbHomeAPIOperation
{
	public MOPEjbHomeGetEJBMetaDataOperation()
	{
		this.setSelector("getEJBMetaData()");
		this.setTransactionAttribute(EjbOperation.TX_ATTR_UNSPECIFIED);
	}


	public void invoke(EjbInvocationBlock ib)
	{
		MOPEjbComponent cp = ib.getEjbComponent();
		EJBHome homeStub = cp.getEjbHomeObject();

		// A component that is neither session nor entity leaves the result unset.
		if( cp.isSessionComponent() )
		{
			MOPEjbSessionComponent sc = (MOPEjbSessionComponent)cp;

			if( sc.isStateless() )
			{
				// The two boolean flags are true and true for stateless sessions, true and false
				// for stateful sessions, and false and false for entities.
				ib.setResult(new DefaultEjbMetaData(homeStub,
				        sc.getHomeInterfaceClass(),
				        sc.getRemoteInterfaceClass(),
				        null,
				        true,
				        true));
			}
			else
			{
				ib.setResult(new DefaultEjbMetaData(homeStub,
				        sc.getHomeInterfaceClass(),
				        sc.getRemoteInterfaceClass(),
				        null,
				        true,
				        false));
			}
		}
		else if( cp.isEntityComponent() )
		{
			MOPEjbEntityComponent ec = (MOPEjbEntityComponent)cp;

			ib.setResult(new DefaultEjbMetaData(homeStub,
			        ec.getHomeInterfaceClass(),
			        ec.getRemoteInterfaceClass(),
			        ec.getPrimarykeyClass(),
			        false,
			        false));
		}
	}
}
