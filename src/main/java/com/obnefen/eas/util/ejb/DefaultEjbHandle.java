package com.obnefen.eas.util.ejb;

import java.rmi.RemoteException;

import javax.ejb.EJBObject;
import javax.ejb.Handle;

/**
 * Handle of an EJB object: it carries the object's stub, which travels as an object reference.
 */
public class DefaultEjbHandle implements Handle
{
	private EJBObject ejbObject;

	public DefaultEjbHandle(EJBObject ejbObject)
	{
		this.ejbObject = ejbObject;
	}

	public EJBObject getEJBObject() throws RemoteException
	{
		return ejbObject;
	}
}
