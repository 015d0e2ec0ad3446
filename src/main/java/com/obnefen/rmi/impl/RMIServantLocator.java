/*
 * Splits each incoming object key at its first zero byte into a remote interface name and an
 * object id. It loads that interface with the state's class loader, lets the state's invocation
 * block factory map the id, and returns a new BlockServant for the request. objectKey builds keys
 * in the same layout, so the two must change together. preinvoke pushes the state and postinvoke
 * pops it, paired through the cookie. BlockServant reads the arguments, runs the block and replies
 * through RMITie's static helpers.
 */
package com.obnefen.rmi.impl;

import com.obnefen.eas.api.comm.InvocationBlock;
import com.obnefen.eas.api.comm.InvocationBlockFactory;
import com.obnefen.eas.api.comm.ObjectID;
import com.obnefen.eas.api.comm.RedirectException;
import com.obnefen.eas.api.rmi.PortableRemoteObjectExt;

import java.io.UnsupportedEncodingException;

import org.omg.CORBA.BAD_OPERATION;
import org.omg.CORBA.LocalObject;
import org.omg.CORBA.OBJECT_NOT_EXIST;
import org.omg.CORBA.SystemException;
import org.omg.CORBA.portable.InputStream;
import org.omg.CORBA.portable.InvokeHandler;
import org.omg.CORBA.portable.OutputStream;
import org.omg.CORBA.portable.ResponseHandler;
import org.omg.PortableServer.ForwardRequest;
import org.omg.PortableServer.POA;
import org.omg.PortableServer.Servant;
import org.omg.PortableServer.ServantLocator;
import org.omg.PortableServer.ServantLocatorPackage.CookieHolder;

/**
 * The servant manager of a named state's POA. The object key of a reference the state makes is
 * the remote interface's name, a zero byte and the object id; each request runs, with the state
 * pushed, as an invocation block of the state's factory, the id first passed through the
 * factory's preinvoke (a RedirectException forwards the request).
 */
class RMIServantLocator extends LocalObject implements ServantLocator {

	/**
	 * Shared by every servant this locator returns: it supplies the class loader and the factory,
	 * and is the state pushed during a request.
	 */
	private final RMIState state;

	RMIServantLocator(RMIState state) {
		this.state = state;
	}

	static byte[] objectKey(ObjectID oid, Class remoteInterface) {
		byte[] name;
		try {
			// UTF-8 matches the decoding in preinvoke; every Java platform must support it.
			name = remoteInterface.getName().getBytes("UTF-8");
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e.toString());
		}
		byte[] id = oid.toByteArray();
		// Name, one zero byte, then the id: for interface a.B (3 bytes) and a 4-byte id the key is
		// 8 bytes, with index 3 left zero by array initialization.
		byte[] key = new byte[name.length + 1 + id.length];
		System.arraycopy(name, 0, key, 0, name.length);
		System.arraycopy(id, 0, key, name.length + 1, id.length);
		return key;
	}

	public Servant preinvoke(byte[] key, POA poa, String operation, CookieHolder cookie) throws ForwardRequest {
		int zero = 0;
		// Stops at the first zero byte; bytes of the id after it may themselves be zero.
		while (zero < key.length && key[zero] != 0)
			zero++;
		// A key with no zero byte was not made by objectKey and names no object.
		if (zero == key.length)
			throw new OBJECT_NOT_EXIST("not an RMI object key");
		final byte[] id = new byte[key.length - zero - 1];
		System.arraycopy(key, zero + 1, id, 0, id.length);
		ObjectID oid = new ObjectID() {
			public byte[] toByteArray() {
				return id;
			}
		};
		Class remoteInterface;
		try {
			remoteInterface = javax.rmi.CORBA.Util.loadClass(new String(key, 0, zero, "UTF-8"), null,
				state.getClassLoader());
			// The factory may return a different id, which the servant then runs with, or redirect
			// the request.
			oid = state.getInvocationBlockFactory().preinvoke(oid);
		} catch (ClassNotFoundException e) {
			throw new OBJECT_NOT_EXIST(e.toString());
		} catch (UnsupportedEncodingException e) {
			throw new OBJECT_NOT_EXIST(e.toString());
		} catch (RedirectException e) {
			throw new ForwardRequest(e.redirectTo);
		}
		if (cookie != null) { // null: the ORB looks up a colocated servant, no postinvoke follows
			PortableRemoteObjectExt.pushState(state);
			// postinvoke's non-null check on this cookie pairs each pop with this push.
			cookie.value = state;
		}
		// A new servant on each request, since the POA retains none (NON_RETAIN).
		return new BlockServant(remoteInterface, oid);
	}

	public void postinvoke(byte[] key, POA poa, String operation, Object cookie, Servant servant) {
		if (cookie != null)
			PortableRemoteObjectExt.popState();
	}

	/**
	 * Runs one request on the object with the given id.
	 */
	class BlockServant extends Servant implements InvokeHandler {
		private final RemoteDescriptor descriptor;
		private final ObjectID oid;

		BlockServant(Class remoteInterface, ObjectID oid) {
			this.descriptor = TypeRepository.getInstance().getRemoteDescriptor(remoteInterface);
			this.oid = oid;
		}

		public String[] _all_interfaces(POA poa, byte[] objectId) {
			// A copy, so callers cannot change the descriptor's cached ids.
			return descriptor.getIds().clone();
		}

		public OutputStream _invoke(String operation, InputStream in, ResponseHandler rh) throws SystemException {
			MethodDescriptor m = descriptor.getOperation(operation);
			if (m == null)
				throw new BAD_OPERATION(operation);
			InvocationBlockFactory factory = state.getInvocationBlockFactory();
			Object[] args = m.readArguments(in);
			InvocationBlock block =
				factory.createInvocationBlock(oid, factory.getSelector(descriptor.getJavaClass(), m.getMethod()));
			try {
				Object result;
				try {
					result = block.invoke(args);
				} catch (Throwable t) {
					// RMITie.exceptionReply either writes a user exception reply or throws a
					// system exception.
					return RMITie.exceptionReply(m, rh, t);
				}
				return RMITie.reply(m, rh, result);
			} finally {
				// Runs whether the reply was written or an exception escaped, so the block always
				// learns the request is over.
				block.finishedMarshallingReturnValue();
			}
		}
	}
}
