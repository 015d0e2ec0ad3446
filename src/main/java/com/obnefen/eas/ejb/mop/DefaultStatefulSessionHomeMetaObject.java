/*
 * Serves home-interface calls for one stateful session component. A create call instantiates the
 * bean and runs its ejbCreate through the inherited invoke(op, ib). It then obtains a new session
 * instance ID from the MOP, sets a remote or local stub for that ID as the result, and registers a
 * new instance meta-object holding the bean under the ID. Other home operations go straight to
 * invoke(op, ib), and every failure is recorded on the invocation block as a system exception
 * instead of being thrown.
 */
package com.obnefen.eas.ejb.mop;

import com.obnefen.eas.ejb.api.EjbID;
import com.obnefen.eas.ejb.api.EjbInvocationBlock;
import com.obnefen.eas.ejb.api.InstanceMetaObject;
import com.obnefen.eas.ejb.api.MOP;
import com.obnefen.eas.ejb.metamodel.MOPEjbOperation;
import com.obnefen.eas.ejb.metamodel.MOPEjbStatefulSessionComponent;

import java.rmi.RemoteException;

import javax.ejb.CreateException;
import javax.ejb.EJBException;
import javax.ejb.SessionBean;

import org.apache.log4j.Category;

public class DefaultStatefulSessionHomeMetaObject extends AbstractHomeMetaObject
{
	protected MOPEjbStatefulSessionComponent ejbComponent;

	private static final Category log = Category.getInstance (DefaultStatefulSessionHomeMetaObject.class.getName ());


	public DefaultStatefulSessionHomeMetaObject (MOPEjbStatefulSessionComponent ejbComponent)
		throws Exception
	{
		this.ejbComponent = ejbComponent;
	}


	protected void invoke (EjbInvocationBlock ib)
	{
		MOPEjbOperation op = ib.getEjbOperation ();

		MOP mop = ib.getMOP ();

		if (op.isCreateOperation ())
		{
			EjbID ejbid = null;

			SessionBean baselevelInstance = null;

			try
			{
				// Catches any Throwable from instantiation, including errors; remote callers get a
				// RemoteException with the cause attached, while local callers get an EJBException
				// with the cause passed separately.
				baselevelInstance = (SessionBean) ejbComponent.createInstance ();

				ib.setInstance (baselevelInstance);

			}
			catch (Throwable ex)
			{
				if (log.isDebugEnabled ())
					log.debug ("", ex);

				String msg = "Unable to create ejb instance; ejb-name=" + ejbComponent.getName ()
						+ ", class=" + ejbComponent.getImplementationClass ().getName ();

				if (ib.isRemoteInvocation ())
				{
					ib.setSystemException (new RemoteException (msg, ex));

				}
				else
				{
					ib.setSystemException (new EJBException (msg), ex);
				}

				return ;
			}


			log.debug ("before invoke");

			// Invoke the EjbCreate method.

			invoke (op, ib);

			// If ejbCreate failed, stop before any ID, stub or registration exists for the
			// instance.
			if (ib.failed ())
			{
				return ;
			}

			log.debug ("after invoke");


			// Create the EjbID of the session instance.

			ejbid = mop.createSessionInstanceID (ejbComponent);

			// Create the remote or local stub of the session bean instance.

			if (ib.isRemoteInvocation ())
			{
				log.debug ("creating remote stub");

				try
				{
					// The stub is set as the result before the instance is registered, so the
					// registration failure path below must clear it again.
					ib.setResult (mop.createStub (ejbid, ejbComponent.getRemoteInterfaceClass ()));

				}
				catch (Exception ex)
				{
					ib.setSystemException (new RemoteException ("Unable to create network-stub for " + ejbComponent.getName () + ": " + ex.getMessage ()));

					return ;
				}
			}
			else
			{
				log.debug ("creating local stub");

				try
				{
					ib.setResult (mop.createLocalStub (ejbid, ejbComponent.getLocalInterfaceClass (), ib.getTransaction ()));

				}
				catch (Exception ex)
				{
					// A local-stub failure is reported as a CreateException, whereas a remote one
					// is reported as a RemoteException.
					ib.setSystemException (new CreateException ("Unable to create local-stub for " + ejbComponent.getName () + ": " + ex.getMessage ()));

					return ;
				}
			}

			// Register the instance

			try
			{
				// The meta-object receives the bean before it is registered, so a lookup by this
				// ID finds the instance that ejbCreate ran on.
				InstanceMetaObject imo = mop.getMetaObjectFactory ().createInstanceMetaObject (ejbComponent);

				imo.setBaselevelInstance (baselevelInstance);

				mop.registerSessionInstanceMetaObject (ejbid, imo);

			}
			catch (Exception ex)
			{
				// The result is cleared so the caller never receives a stub whose ID has no
				// registered instance.
				ib.setResult (null);

				String msg = "Unable to create ejb instance (ejb-name=" + ejbComponent.getName () + "), due to meta-object creation failure";

				if (ib.isRemoteInvocation ())
				{
					ib.setSystemException (new RemoteException (msg, ex));

				}
				else
				{
					ib.setSystemException (new EJBException (msg, ex));
				}

				return ;
			}

		}
		else
		{
			invoke (op, ib);
		}
	}
}
