package com.obnefen.eas.util.ejb;

import java.rmi.RemoteException;

import javax.ejb.EJBHome;
import javax.ejb.HomeHandle;

/**
 * Handle of an EJB home: it carries the home's stub, which travels as an object reference.
 */
public class DefaultEjbHomeHandle implements HomeHandle
{
	private EJBHome ejbHome;

	public DefaultEjbHomeHandle(EJBHome ejbHome)
	{
		this.ejbHome = ejbHome;
	}

	public EJBHome getEJBHome() throws RemoteException
	{
		return ejbHome;
	}
}
