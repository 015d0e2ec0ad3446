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

	RemoteDescriptor _descriptor() {
		if (descriptor == null)
			descriptor = TypeRepository.getInstance().getRemoteDescriptor(getClass());
		return descriptor;
	}

	public String[] _ids() {
		return (String[]) _descriptor().getIds().clone();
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
