package com.obnefen.eas.ejb.metamodel;

import com.obnefen.eas.ejb.api.EjbInvocationBlock;

import java.rmi.NoSuchObjectException;
import java.rmi.RemoteException;

import javax.ejb.EJBException;
import javax.ejb.EJBLocalObject;
import javax.ejb.EJBObject;
import javax.ejb.NoSuchObjectLocalException;

import org.apache.log4j.Category;

public class MOPEjbHomeEntityRemoveByPrimaryKeyOperation extends MOPEjbHomeRemoveByPrimaryKeyOperation
{
	private static final Category log = Category.getInstance(MOPEjbHomeEntityRemoveByPrimaryKeyOperation.class.getName());


	/**
	 * Resolved on the first call and reused afterwards; stays null until a lookup succeeds, so a
	 * failed lookup is retried next time.
	 */
	protected MOPEjbOperation findByPrimaryKeyOp;


	public void invoke(EjbInvocationBlock ib)
	{
		// Lookup findByPrimaryKey operation

		if( findByPrimaryKeyOp == null )
		{
			MOPEjbEntityComponent ec = (MOPEjbEntityComponent)ib.getEjbComponent();

			// Must try the explicit signature, using the componentes actual
			// primary key class, first. If this fails, we fall back on
			// looking for one with java.lang.Object as argument.

			findByPrimaryKeyOp = ec.lookupHomeOperation(("findByPrimaryKey("+ec.getPrimarykeyClass().getName()+")").intern(), ib.isRemoteInvocation());

			if( findByPrimaryKeyOp == null )
			{
				findByPrimaryKeyOp = ec.lookupHomeOperation("findByPrimaryKey(java.lang.Object)".intern(), ib.isRemoteInvocation());
			}

			if( findByPrimaryKeyOp == null )
			{
				log.error("Could not lookup findByPrimaryKey operation for " + ec.getName());
				// Reports the missing operation as a system exception for the remote or local view.
				if( ib.isRemoteInvocation() )
					ib.setSystemException(new RemoteException("Could not lookup findByPrimaryKey operation for " + ec.getName()));
				else
					ib.setSystemException(new EJBException("Could not lookup findByPrimaryKey operation for " + ec.getName()));
				return;
			}
		}


		// Invoke findByPrimaryKey

		findByPrimaryKeyOp.invoke(ib);


		if( !ib.failed() ) // entity was found
		{
			if( ib.isRemoteInvocation() )
			{
				EJBObject ejbObject = (EJBObject)ib.getResult();
				// Clear the finder's result so remove(Object) returns no value.
				ib.setResult(null);

				try
				{
					// Any exception from remove, RemoveException included, reaches the caller as a
					// user exception.
					ejbObject.remove();
				}
				catch( Exception e )
				{
					ib.setUserException(e);
				}
			}
			else
			{
				EJBLocalObject ejbObject = (EJBLocalObject)ib.getResult();
				ib.setResult(null);

				try
				{
					ejbObject.remove();
				}
				catch( Exception e )
				{
					ib.setUserException(e);
				}
			}
		}
		else // entity was not found
		{
			// Drop the finder's own exception so only the NoSuchObject system exception is
			// reported; its type follows the remote or local view.
			ib.setUserException(null);
			if( ib.isRemoteInvocation() )
				ib.setSystemException(new NoSuchObjectException("removed entity does not exist"));
			else
				ib.setSystemException(new NoSuchObjectLocalException("removed entity does not exist"));
		}
	}
}
