/*
 * Serves home-level calls for a message-driven component. A create operation builds a new instance
 * ID, hands the caller a local or remote stub for it, and registers an instance meta-object from
 * the MOP's factory under that ID. Every other operation goes to the inherited two-argument
 * invoke. Failures are recorded on the invocation block as a RemoteException instead of being
 * thrown.
 */
package com.obnefen.eas.ejb.mop;

import com.obnefen.eas.ejb.api.EjbID;
import com.obnefen.eas.ejb.api.EjbInvocationBlock;
import com.obnefen.eas.ejb.api.MOP;
import com.obnefen.eas.ejb.metamodel.MOPEjbMDBComponent;
import com.obnefen.eas.ejb.metamodel.MOPEjbOperation;

import java.rmi.RemoteException;

import org.apache.log4j.Category;

public class DefaultMDBHomeMetaObject extends AbstractHomeMetaObject
{
	protected MOPEjbMDBComponent ejbComponent;

	private static final Category log = Category.getInstance(DefaultMDBHomeMetaObject.class.getName());

	public DefaultMDBHomeMetaObject(MOPEjbMDBComponent ejbComponent) throws Exception
	{
		this.ejbComponent = ejbComponent;
	}

	protected void invoke(EjbInvocationBlock ib)
	{
		MOPEjbOperation op = ib.getEjbOperation();
		if (op.isCreateOperation())
		{
			MOP mop = ib.getMOP();

			EjbID ejbid = null;

			try
			{
				// The ID is made first because both the stub and the later registration refer to
				// it.
				ejbid = mop.createSessionInstanceID(ejbComponent);

				if (ib.isLocalInvocation())
				{
					ib.setResult(mop.createLocalStub(ejbid, ejbComponent.getLocalInterfaceClass(), ib.getTransaction()));
				}
				else
				{
					ib.setResult(mop.createStub(ejbid, ejbComponent.getRemoteInterfaceClass()));
				}
			}
			catch (Exception e)
			{
				// A failure in ID or stub creation returns here, before any meta-object is
				// registered.
				ib.setSystemException(new java.rmi.RemoteException("Unable to create network-stub for " + ejbComponent.getName() + ": " + e.getMessage()));

				return;
			}

			try
			{
				mop.registerSessionInstanceMetaObject(ejbid, mop.getMetaObjectFactory().createInstanceMetaObject(ejbComponent));
			}
			catch (Exception e)
			{
				// The stub was already set as the result, so it is cleared to keep a caller from
				// receiving a stub whose ID has no registered meta-object.
				ib.setResult(null);

				ib.setSystemException(new java.rmi.RemoteException("Unable to create ejb instance (ejb-name=" + ejbComponent.getName() + "), due to meta-object creation failure: " + e.getMessage()));

				return;
			}
		}
		else
		{
			invoke(op, ib);
		}
	}
}
