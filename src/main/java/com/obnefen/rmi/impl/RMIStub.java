package com.obnefen.rmi.impl;

import javax.rmi.CORBA.Stub;
import javax.rmi.CORBA.Util;

import org.omg.CORBA.BAD_OPERATION;
import org.omg.CORBA.SystemException;
import org.omg.CORBA.portable.ApplicationException;
import org.omg.CORBA.portable.InputStream;
import org.omg.CORBA.portable.OutputStream;
import org.omg.CORBA.portable.RemarshalException;

/**
 * The base of RMI-IIOP stubs, both those StubBuilder writes and those PortableRemoteObjectImpl
 * makes at run time: marshals a call to one operation of the remote interfaces the stub class
 * implements and maps what comes back.
 */
public abstract class RMIStub extends Stub {

	private transient RemoteDescriptor descriptor;

	protected RMIStub() {
	}

	/** A stub class made at run time cannot be found by name in another VM: it travels as its IOR. */
	protected Object writeReplace() {
		if (getClass().getName().endsWith(".RMIStub"))
			return new Ref(_orb().object_to_string(this), _descriptor().getRemoteInterfaces()[0].getName());
		return this;
	}

	static class Ref implements java.io.Serializable {
		String ior;
		String type;
		Ref(String ior, String type) { this.ior = ior; this.type = type; }
		Object readResolve() throws java.io.ObjectStreamException {
			try {
				Class c = Util.loadClass(type, null, Thread.currentThread().getContextClassLoader());
				return javax.rmi.PortableRemoteObject.narrow(com.obnefen.eas.api.rmi.PortableRemoteObjectExt.getDefaultOrb().string_to_object(ior), c);
			} catch (ClassNotFoundException e) {
				throw new java.io.InvalidObjectException(e.toString());
			}
		}
	}

	RemoteDescriptor _descriptor() {
		if (descriptor == null)
			descriptor = TypeRepository.getInstance().getRemoteDescriptor(getClass());
		return descriptor;
	}

	public String[] _ids() {
		return _descriptor().getIds().clone();
	}

	/**
	 * Calls the operation of the given IDL name with the arguments, primitives boxed.
	 */
	protected Object _invoke(String operation, Object[] args) throws Throwable {
		MethodDescriptor m = _descriptor().getOperation(operation);
		if (m == null)
			throw new BAD_OPERATION(operation);
		return _invoke(m, args);
	}

	Object _invoke(MethodDescriptor m, Object[] args) throws Throwable {
		while (true) {
			InputStream in = null;
			try {
				OutputStream out = _request(m.getOperation(), true);
				m.writeArguments(out, args);
				in = _invoke(out);
				return m.readResult(in);
			} catch (ApplicationException ex) {
				in = ex.getInputStream();
				throw m.readException(in);
			} catch (RemarshalException ex) {
				continue;
			} catch (SystemException ex) {
				throw Util.mapSystemException(ex);
			} finally {
				_releaseReply(in);
			}
		}
	}
}
