package com.obnefen.eas.ejb.mop;

import com.obnefen.eas.ejb.api.EjbID;
import com.obnefen.eas.ejb.api.EjbInvocationBlock;
import com.obnefen.eas.ejb.api.InstanceMetaObject;
import com.obnefen.eas.ejb.api.MOP;
import com.obnefen.eas.ejb.metamodel.MOPEjbOperation;
import com.obnefen.eas.ejb.metamodel.MOPEjbStatelessSessionComponent;

import java.rmi.RemoteException;

import org.apache.log4j.Category;

/**
 * Home meta-object implementation for stateless session EJB's.
 * <p>
 * All instances share a single common instance-meta-object which implements the baselevel behavior.
 * <p>
 * Calls to home create methods are handled directly by this home meta-object, all other
 * operations are passed on to the generic operation invocation.
 */
public class DefaultStatelessSessionHomeMetaObject extends AbstractHomeMetaObject
{
	private static final Category log = Category.getInstance(DefaultStatelessSessionHomeMetaObject.class);

	protected MOPEjbStatelessSessionComponent ejbComponent;

	/**
	 * Home meta-object constructor.
	 */
	public DefaultStatelessSessionHomeMetaObject(MOPEjbStatelessSessionComponent ejbComponent) throws Exception
	{
		this.ejbComponent = ejbComponent;

		try
		{
			// Create singleton instance metaobject.

			EjbID ejbid = ejbComponent.getMOP().createSessionInstanceID(ejbComponent);
			InstanceMetaObject mo = ejbComponent.getMOP().getMetaObjectFactory().createInstanceMetaObject(ejbComponent);

			ejbComponent.setSingletonInstanceMetaObject(mo);
			ejbComponent.setSingletonEjbID(ejbid);

			// The shared meta-object is built eagerly, so create calls normally just hand out
			// stubs. Any failure is wrapped with the EJB name and aborts construction.
			ejbComponent.getMOP().registerSessionInstanceMetaObject(ejbid, mo);
		}
		catch (Exception ex)
		{
			throw new Exception("Failed to initialize shared meta-object for stateless session: " + ejbComponent.getName(), ex);
		}
	}

	protected void invoke(EjbInvocationBlock ib)
	{
		MOPEjbOperation op = ib.getEjbOperation();

		if (op.isCreateOperation())
		{
			MOP mop = ib.getMOP();
			EjbID ejbid = null;
			InstanceMetaObject mo = ejbComponent.getSingletonInstanceMetaObject();

			// If the shared meta-object is absent, it is built and registered here, the same way
			// the constructor does it.
			if (mo == null)
			{
				ejbid = mop.createSessionInstanceID(ejbComponent);

				try
				{
					mo = mop.getMetaObjectFactory().createInstanceMetaObject(ejbComponent);

					ejbComponent.setSingletonInstanceMetaObject(mo);
					ejbComponent.setSingletonEjbID(ejbid);

					mop.registerSessionInstanceMetaObject(ejbid, mo);
				}
				catch (Exception e)
				{
					// A failed build leaves no result and reports a RemoteException, so the caller
					// gets no stub.
					ib.setResult(null);
					ib.setSystemException(new RemoteException("Unable to create ejb instance (ejb-name=" + ejbComponent.getName() + "), due to meta-object creation failure: " + e.getMessage()));
					return;
				}
			}
			else
			{
				ejbid = ejbComponent.getSingletonEjbID();
			}

			try
			{
				// All instances share the same instance meta-object - only the id differs

				if (ib.isLocalInvocation())
				{
					// Every stub carries the one shared id. Local stubs also carry the caller's
					// transaction; remote stubs get only the id and the remote interface.
					ib.setResult(mop.createLocalStub(ejbid, ejbComponent.getLocalInterfaceClass(), ib.getTransaction()));
				}
				else
				{
					ib.setResult(mop.createStub(ejbid, ejbComponent.getRemoteInterfaceClass()));
				}
			}
			catch (Exception e)
			{
				ib.setSystemException(new RemoteException("Unable to create network-stub for " + ejbComponent.getName() + ": " + e.getMessage()));
			}
		}
		else
		{
			// Non-create home operations use the generic operation invocation.
			invoke(op, ib);
		}
	}
}
