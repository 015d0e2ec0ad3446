package com.obnefen.rmi.impl;

import java.io.Externalizable;
import java.io.Serializable;
import java.lang.ref.Reference;
import java.lang.ref.SoftReference;
import java.rmi.Remote;
import java.util.Map;
import java.util.WeakHashMap;

import org.omg.CORBA.TCKind;

/**
 * The Java-to-IDL descriptors of the types that RMI-IIOP stubs and ties marshal, made once per
 * class: primitives, remote interfaces (with their operations), CORBA objects, values and the
 * types that travel as an any (Object, Serializable, Externalizable and other interfaces).
 */
public class TypeRepository {

	private static final TypeRepository instance = new TypeRepository();

	private final Map descriptors = new WeakHashMap();

	public static TypeRepository getInstance() {
		return instance;
	}

	TypeRepository() {
		add(new VoidDescriptor(this));
		add(new SimpleDescriptor(boolean.class, this, "boolean", TCKind.tk_boolean));
		add(new SimpleDescriptor(char.class, this, "wchar", TCKind.tk_wchar));
		add(new SimpleDescriptor(byte.class, this, "octet", TCKind.tk_octet));
		add(new SimpleDescriptor(short.class, this, "short", TCKind.tk_short));
		add(new SimpleDescriptor(int.class, this, "long", TCKind.tk_long));
		add(new SimpleDescriptor(long.class, this, "long_long", TCKind.tk_longlong));
		add(new SimpleDescriptor(float.class, this, "float", TCKind.tk_float));
		add(new SimpleDescriptor(double.class, this, "double", TCKind.tk_double));
	}

	private void add(TypeDescriptor d) {
		descriptors.put(d.getJavaClass(), d);
	}

	public synchronized TypeDescriptor getDescriptor(Class type) {
		Object v = descriptors.get(type);
		TypeDescriptor d = v instanceof Reference ? (TypeDescriptor) ((Reference) v).get() : (TypeDescriptor) v;
		if (d == null) {
			if (Remote.class.isAssignableFrom(type)) {
				d = new RemoteDescriptor(type, this);
			} else if (org.omg.CORBA.Object.class.isAssignableFrom(type)) {
				d = new CorbaObjectDescriptor(type, this);
			} else if (type == Object.class || type == Serializable.class || type == Externalizable.class
					|| (type.isInterface() && !Serializable.class.isAssignableFrom(type))) {
				d = new AnyDescriptor(type, this);
			} else {
				d = new ValueDescriptor(type, this);
			}
			descriptors.put(type, new SoftReference(d));
		}
		return d;
	}

	/**
	 * The descriptor of a remote interface, or of the remote interfaces an implementation class
	 * implements.
	 */
	public RemoteDescriptor getRemoteDescriptor(Class type) {
		return (RemoteDescriptor) getDescriptor(type);
	}
}
