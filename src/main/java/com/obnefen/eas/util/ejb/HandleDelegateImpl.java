package com.obnefen.eas.util.ejb;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.rmi.RemoteException;

import javax.ejb.EJBHome;
import javax.ejb.EJBObject;
import javax.ejb.spi.HandleDelegate;
import javax.rmi.PortableRemoteObject;
import javax.rmi.CORBA.Stub;

import org.omg.CORBA.ORB;

/**
 * The HandleDelegate bound at java:comp/HandleDelegate: handles write their EJB object or home
 * as its stub, and a stub read back is connected to the server's ORB before it is narrowed.
 */
public class HandleDelegateImpl implements HandleDelegate
{
	protected ORB orb;

	public HandleDelegateImpl(ORB orb)
	{
		this.orb = orb;
	}

	public void writeEJBObject(EJBObject ejbObject, ObjectOutputStream ostream) throws IOException
	{
		ostream.writeObject(ejbObject);
	}

	public EJBObject readEJBObject(ObjectInputStream istream) throws ClassNotFoundException, IOException
	{
		return (EJBObject) PortableRemoteObject.narrow(connect(istream.readObject()), EJBObject.class);
	}

	public void writeEJBHome(EJBHome ejbHome, ObjectOutputStream ostream) throws IOException
	{
		ostream.writeObject(ejbHome);
	}

	public EJBHome readEJBHome(ObjectInputStream istream) throws ClassNotFoundException, IOException
	{
		return (EJBHome) PortableRemoteObject.narrow(connect(istream.readObject()), EJBHome.class);
	}

	protected Object connect(Object o) throws RemoteException
	{
		if (o instanceof Stub)
			((Stub) o).connect(orb);
		return o;
	}
}
