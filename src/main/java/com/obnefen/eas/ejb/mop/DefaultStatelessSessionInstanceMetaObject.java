package com.obnefen.eas.ejb.mop;

import com.obnefen.eas.ejb.api.EjbInvocationBlock;
import com.obnefen.eas.ejb.metamodel.MOPEjbStatelessSessionComponent;
import com.obnefen.eas.jdbcpool.JdbcPoolKernlet;

import java.rmi.RemoteException;

import javax.ejb.SessionBean;

import org.apache.log4j.Category;

/**
 * InstanceMetaObject for stateless sessions
 */
public class DefaultStatelessSessionInstanceMetaObject extends DefaultInstanceMetaObject
{
	private static final Category log = Category.getInstance(DefaultStatelessSessionInstanceMetaObject.class);

	public DefaultStatelessSessionInstanceMetaObject(final MOPEjbStatelessSessionComponent ssc)
	{
		super(ssc);
	}

	/**
	 * Invoke method-object on base-level instance.
	 */
	public void handleInvocation(EjbInvocationBlock ib)
	{
		final MOPEjbStatelessSessionComponent ssc = (MOPEjbStatelessSessionComponent) ejbComponent;
		SessionBean baseLevelInstance = null;
		boolean discardInstance;

		try
		{
			// Each call takes its own bean instance from the component, so there is no active-call
			// guard like the stateful one.
			baseLevelInstance = (SessionBean) ssc.createInstance();

			// Inject instance

			ib.setInstance(baseLevelInstance);

			discardInstance = false;
		}
		catch (Throwable e)
		{
			// Any Throwable from obtaining the instance, Errors included, becomes a
			// RemoteException (EJBException for a local call). No facet runs and nothing is released.
			String msg = "Unable to get StatelessSessionBean (ejb-name=" + ssc.getName() + ") instance : " + e.getMessage();
			if (ib.isRemoteInvocation())
				ib.setSystemException(new java.rmi.RemoteException(msg));
			else
				ib.setSystemException(new javax.ejb.EJBException(msg));
			return;
		}

		// The finally below always hands the instance back, even if a facet throws. It is removed
		// when handleException asked for discard and released otherwise.
		try
		{
			// Perform security and transaction checks and execution in EJB

			securityFacet.beforeInvocation(ib);

			if (!ib.failed())
			{
				JdbcPoolKernlet.pushInvocation();
				transactionFacet.beforeInvocation(ib);

				if (!ib.failed())
					invoke(ib.getEjbOperation(), ib);

				// Handle any exceptions thrown. Instance may need to be discarded.

				if (ib.failed())
					discardInstance = handleException(ib);

				// Close open JDBC connections if the user has messed up.

				handleOpenJdbcConnections(JdbcPoolKernlet.popInvocation());

				// Call transaction facet with error info from EJB invocation.

				transactionFacet.afterInvocation(ib);
			}

			// Finally call security facet as well.

			securityFacet.afterInvocation(ib);
		}
		finally
		{
			// Remove bean instance from pool if it has been discarded

			if (discardInstance)
				ssc.removeInstance(baseLevelInstance);
			else
				ssc.releaseInstance(baseLevelInstance);
		}
	}
}
