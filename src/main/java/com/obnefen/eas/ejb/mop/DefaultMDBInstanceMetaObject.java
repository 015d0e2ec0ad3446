/*
 * Runs one invocation on a message-driven bean. It takes a bean instance from the component,
 * attaches it to the invocation block and wraps the call in the security and transaction facets.
 * The order is security before, JDBC push, transaction before, the call, exception handling, JDBC
 * pop, transaction after, then security after. The instance is then released, or removed when
 * exception handling asks for a discard.
 */
package com.obnefen.eas.ejb.mop;

import com.obnefen.eas.ejb.api.EjbInvocationBlock;
import com.obnefen.eas.ejb.metamodel.MOPEjbMDBComponent;
import com.obnefen.eas.jdbcpool.JdbcPoolKernlet;

import java.rmi.RemoteException;

import javax.ejb.MessageDrivenBean;

import org.apache.log4j.Category;

public class DefaultMDBInstanceMetaObject extends DefaultInstanceMetaObject
{
	private static final Category log = Category.getInstance(DefaultMDBInstanceMetaObject.class.getName());

	public DefaultMDBInstanceMetaObject(MOPEjbMDBComponent mdb)
	{
		super(mdb);
	}

	public void handleInvocation(EjbInvocationBlock ib)
	{
		MOPEjbMDBComponent mdbc = (MOPEjbMDBComponent) ejbComponent;

		MessageDrivenBean messageDrivenBean = null;

		boolean discardInstance = false;
		try
		{
			messageDrivenBean = (MessageDrivenBean) mdbc.createInstance();

			ib.setInstance(messageDrivenBean);
			discardInstance = false;
		}
		catch (Throwable e)
		{
			// If no instance could be obtained, no facet runs and the finally block below is never
			// reached, so there is nothing to release.
			ib.setSystemException(new RemoteException("Unable to get MessageDrivenBean (ejb-name=" + mdbc.getName() + ") instance : " + e.getMessage(), e));

			return;
		}

		try
		{
			securityFacet.beforeInvocation(ib);
			if (!ib.failed())
			{
				// This push and the pop below both happen only when the security check passed, so
				// they come in pairs on the normal path.
				JdbcPoolKernlet.pushInvocation();

				transactionFacet.beforeInvocation(ib);
				if (!ib.failed())
				{
					invoke(ib.getEjbOperation(), ib);
				}

				if (ib.failed())
				{
					// The return value of handleException alone decides whether the instance is
					// discarded in the finally block.
					discardInstance = handleException(ib);
				}

				handleOpenJdbcConnections(JdbcPoolKernlet.popInvocation());
				transactionFacet.afterInvocation(ib);
			}
			// The security after-step runs even when the security before-step marked the block as
			// failed.
			securityFacet.afterInvocation(ib);
		}
		finally
		{
			// The instance always goes back to the component, even if a facet throws: it is
			// removed when discarded and released otherwise.
			if (discardInstance)
				mdbc.removeInstance(messageDrivenBean);
			else
				mdbc.releaseInstance(messageDrivenBean);
		}
	}
}
