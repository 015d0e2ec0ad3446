package com.obnefen.rmi.impl;

import java.lang.reflect.InvocationTargetException;
import java.rmi.AccessException;
import java.rmi.MarshalException;
import java.rmi.NoSuchObjectException;
import java.rmi.Remote;

import javax.rmi.CORBA.Tie;
import javax.transaction.InvalidTransactionException;
import javax.transaction.TransactionRequiredException;
import javax.transaction.TransactionRolledbackException;

import org.omg.CORBA.BAD_OPERATION;
import org.omg.CORBA.INVALID_TRANSACTION;
import org.omg.CORBA.MARSHAL;
import org.omg.CORBA.NO_PERMISSION;
import org.omg.CORBA.OBJECT_NOT_EXIST;
import org.omg.CORBA.ORB;
import org.omg.CORBA.SystemException;
import org.omg.CORBA.TRANSACTION_REQUIRED;
import org.omg.CORBA.TRANSACTION_ROLLEDBACK;
import org.omg.CORBA.portable.InputStream;
import org.omg.CORBA.portable.OutputStream;
import org.omg.CORBA.portable.ResponseHandler;
import org.omg.CORBA.portable.UnknownException;
import org.omg.PortableServer.POA;
import org.omg.PortableServer.POAHelper;
import org.omg.PortableServer.Servant;

/**
 * The servant of an exported remote object: dispatches each request by its operation name to
 * the target's method, through the descriptor of the target's remote interfaces. A declared
 * checked exception goes back as a user exception; a RemoteException that RMI-IIOP maps to a
 * system exception as that system exception; anything else the method throws goes back as
 * UNKNOWN carrying the throwable.
 */
public class RMITie extends Servant implements Tie {

	private Remote target;
	private RemoteDescriptor descriptor;
	private POA poa;
	private byte[] oid;

	public String[] _all_interfaces(POA poa, byte[] objectId) {
		return descriptor.getIds().clone();
	}

	public OutputStream _invoke(String operation, InputStream in, ResponseHandler rh) throws SystemException {
		MethodDescriptor m = descriptor.getOperation(operation);
		if (m == null)
			throw new BAD_OPERATION(operation);
		Thread thread = Thread.currentThread();
		ClassLoader saved = thread.getContextClassLoader();
		thread.setContextClassLoader(target.getClass().getClassLoader());
		try {
			Object result;
			try {
				result = m.getMethod().invoke(target, m.readArguments(in));
			} catch (InvocationTargetException e) {
				return exceptionReply(m, rh, e.getTargetException());
			} catch (IllegalAccessException e) {
				throw new UnknownException(e);
			}
			return reply(m, rh, result);
		} finally {
			thread.setContextClassLoader(saved);
		}
	}

	static OutputStream reply(MethodDescriptor m, ResponseHandler rh, Object result) {
		OutputStream out = rh.createReply();
		m.writeResult(out, result);
		return out;
	}

	/**
	 * A declared checked exception as a user exception reply; a system exception as itself; a
	 * RemoteException of the RMI-IIOP mapping as its system exception; anything else as UNKNOWN.
	 */
	static OutputStream exceptionReply(MethodDescriptor m, ResponseHandler rh, Throwable t) {
		if (m.isDeclared(t)) {
			OutputStream out = rh.createExceptionReply();
			m.writeException(out, t);
			return out;
		}
		if (t instanceof SystemException)
			throw (SystemException) t;
		if (t instanceof NoSuchObjectException)
			throw new OBJECT_NOT_EXIST(t.toString());
		if (t instanceof TransactionRequiredException)
			throw new TRANSACTION_REQUIRED(t.toString());
		if (t instanceof TransactionRolledbackException)
			throw new TRANSACTION_ROLLEDBACK(t.toString());
		if (t instanceof InvalidTransactionException)
			throw new INVALID_TRANSACTION(t.toString());
		if (t instanceof AccessException)
			throw new NO_PERMISSION(t.toString());
		if (t instanceof MarshalException)
			throw new MARSHAL(t.toString());
		throw new UnknownException(t);
	}

	public void setTarget(Remote target) {
		this.target = target;
		this.descriptor = TypeRepository.getInstance().getRemoteDescriptor(target.getClass());
	}

	public Remote getTarget() {
		return target;
	}

	/**
	 * The reference of this servant, activating it on the RootPOA of the current RMI state's ORB
	 * on first use.
	 */
	public synchronized org.omg.CORBA.Object thisObject() {
		try {
			if (poa == null) {
				POA p = POAHelper.narrow(com.obnefen.eas.api.rmi.PortableRemoteObjectExt.getState().getORB()
					.resolve_initial_references("RootPOA"));
				oid = p.activate_object(this);
				poa = p;
			}
			return poa.id_to_reference(oid);
		} catch (org.omg.CORBA.UserException e) {
			throw new org.omg.CORBA.INTERNAL("cannot activate " + target + ": " + e);
		}
	}

	public synchronized void deactivate() {
		if (poa != null) {
			try {
				poa.deactivate_object(oid);
			} catch (org.omg.CORBA.UserException e) {
				throw new org.omg.CORBA.INTERNAL("cannot deactivate " + target + ": " + e);
			}
			poa = null;
		}
	}

	public ORB orb() {
		return _orb();
	}

	public void orb(ORB orb) {
		thisObject();
	}
}
