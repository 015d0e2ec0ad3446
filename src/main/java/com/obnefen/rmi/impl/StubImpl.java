package com.obnefen.rmi.impl;

import com.obnefen.eas.api.rmi.PortableRemoteObjectExt;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.rmi.RemoteException;

import javax.rmi.CORBA.Stub;
import javax.rmi.CORBA.StubDelegate;

import org.omg.CORBA.BAD_OPERATION;
import org.omg.CORBA.ORB;
import org.omg.CORBA.portable.Delegate;
import org.omg.CORBA.portable.ObjectImpl;

/**
 * The javax.rmi.CORBA.Stub delegate (javax.rmi.CORBA.StubClass): identity of a stub is that of
 * its object reference; a serialized stub is its stringified reference, read back on the
 * default ORB.
 */
public class StubImpl implements StubDelegate {

	private static Delegate delegate(Stub self) {
		try {
			return self._get_delegate();
		} catch (BAD_OPERATION e) {
			return null;
		}
	}

	public int hashCode(Stub self) {
		Delegate d = delegate(self);
		return d == null ? 0 : d.orb(self).object_to_string(self).hashCode();
	}

	public boolean equals(Stub self, Object obj) {
		if (self == obj)
			return true;
		if (!(obj instanceof ObjectImpl) || delegate(self) == null)
			return false;
		ObjectImpl other = (ObjectImpl) obj;
		try {
			other._get_delegate();
		} catch (BAD_OPERATION e) {
			return false;
		}
		return self._orb().object_to_string(self).equals(self._orb().object_to_string(other));
	}

	public String toString(Stub self) {
		Delegate d = delegate(self);
		return self.getClass().getName() + "[" + (d == null ? "unconnected" : d.toString(self)) + "]";
	}

	/**
	 * A stub is connected when it is made from a reference; connecting it to another ORB fails.
	 */
	public void connect(Stub self, ORB orb) throws RemoteException {
		Delegate d = delegate(self);
		if (d == null)
			throw new RemoteException("stub " + self.getClass().getName() + " has no object reference");
		if (d.orb(self) != orb)
			throw new RemoteException("stub already connected to another ORB");
	}

	public void readObject(Stub self, ObjectInputStream s) throws IOException, ClassNotFoundException {
		ORB orb = PortableRemoteObjectExt.getDefaultOrb();
		ObjectImpl ref = (ObjectImpl) orb.string_to_object((String) s.readObject());
		self._set_delegate(ref._get_delegate());
	}

	public void writeObject(Stub self, ObjectOutputStream s) throws IOException {
		s.writeObject(self._orb().object_to_string(self));
	}
}
