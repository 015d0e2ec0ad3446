/*
 * Implements the operations of javax.rmi.PortableRemoteObject. exportObject ties a Remote to a new
 * RMITie registered with Util. toStub and narrow both end in makeStub, which instantiates a stub
 * class and gives it the delegate of an existing CORBA reference. Stub classes are cached per type
 * as soft references in a weak map, so they can be dropped under memory pressure and rebuilt on
 * the next request.
 */
package com.obnefen.rmi.impl;

import com.obnefen.util.stub.MethodRef;
import com.obnefen.util.stub.StubClass;
import com.obnefen.util.stub.StubInitializer;

import java.lang.ref.Reference;
import java.lang.ref.SoftReference;
import java.lang.reflect.Method;
import java.rmi.NoSuchObjectException;
import java.rmi.Remote;
import java.rmi.RemoteException;
import java.util.Map;
import java.util.WeakHashMap;

import javax.rmi.CORBA.PortableRemoteObjectDelegate;
import javax.rmi.CORBA.Stub;
import javax.rmi.CORBA.Tie;
import javax.rmi.CORBA.Util;

import org.omg.CORBA.ORB;
import org.omg.CORBA.portable.ObjectImpl;

/**
 * The javax.rmi.PortableRemoteObject delegate (javax.rmi.CORBA.PortableRemoteObjectClass).
 * An exported object gets an RMITie, activated on the current RMI state's POA when its stub is
 * first asked for. narrow makes a stub for a remote interface: the class <code>_X_Stub</code>
 * next to interface X if there is one (StubBuilder writes them), else a stub class made at run
 * time from RMIStub.
 */
public class PortableRemoteObjectImpl implements PortableRemoteObjectDelegate {

	/** remote interface or implementation class -> soft reference to its stub class */
	private final Map stubClasses = new WeakHashMap();

	public void exportObject(Remote obj) throws RemoteException {
		// A second export is refused, because Util already maps obj to a tie.
		if (Util.getTie(obj) != null)
			throw new java.rmi.server.ExportException("object already exported: " + obj);
		RMITie tie = new RMITie();
		tie.setTarget(obj);
		Util.registerTarget(tie, obj);
	}

	public Remote toStub(Remote obj) throws NoSuchObjectException {
		if (obj instanceof Stub)
			return obj;
		Tie tie = Util.getTie(obj);
		if (tie == null)
			throw new NoSuchObjectException("object not exported: " + obj);
		// The tie's reference supplies the delegate, and since the implementation class is not an
		// interface, its stub class is always generated.
		return makeStub(tie.thisObject(), obj.getClass());
	}

	public void unexportObject(Remote obj) throws NoSuchObjectException {
		Util.unexportObject(obj);
	}

	public Object narrow(Object narrowFrom, Class narrowTo) throws ClassCastException {
		// Null, and values already of the target type, come back unchanged without making a stub.
		if (narrowFrom == null || narrowTo.isInstance(narrowFrom))
			return narrowFrom;
		if (!(narrowFrom instanceof ObjectImpl) || !narrowTo.isInterface())
			throw new ClassCastException("cannot narrow " + narrowFrom.getClass().getName() + " to " + narrowTo.getName());
		if (!Remote.class.isAssignableFrom(narrowTo))
			throw new ClassCastException(narrowTo.getName() + " is not a remote interface");
		ObjectImpl ref = (ObjectImpl) narrowFrom;
		String id = RMIState.repositoryId(narrowTo);
		String[] ids = ref._ids();
		// Advertised ids are checked locally first; the remote _is_a call is made only when none
		// matches, and never for java.rmi.Remote.
		boolean known = false;
		for (int i = 0; i < ids.length && !known; i++)
			known = ids[i].equals(id);
		if (!known && narrowTo != Remote.class && !ref._is_a(id))
			throw new ClassCastException("object is not a " + narrowTo.getName());
		return makeStub(ref, narrowTo);
	}

	public void connect(Remote target, Remote source) throws RemoteException {
		ORB orb;
		if (source instanceof ObjectImpl) {
			orb = ((ObjectImpl) source)._orb();
		} else {
			Tie tie = Util.getTie(source);
			if (tie == null)
				throw new RemoteException("source not exported: " + source);
			orb = tie.orb();
		}
		// A stub target is connected to the source's ORB, while an exported implementation has its
		// tie bound to that ORB instead.
		if (target instanceof Stub) {
			((Stub) target).connect(orb);
		} else {
			Tie tie = Util.getTie(target);
			if (tie == null)
				throw new RemoteException("target not exported: " + target);
			tie.orb(orb);
		}
	}

	private Remote makeStub(org.omg.CORBA.Object ref, Class type) {
		try {
			Stub stub = (Stub) stubClass(type).newInstance();
			// The stub shares the reference's delegate, so its calls reach the same remote object.
			stub._set_delegate(((ObjectImpl) ref)._get_delegate());
			return (Remote) stub;
		} catch (InstantiationException e) {
			throw new ClassCastException("cannot make stub for " + type.getName() + ": " + e);
		} catch (IllegalAccessException e) {
			throw new ClassCastException("cannot make stub for " + type.getName() + ": " + e);
		}
	}

	/**
	 * synchronized guards the WeakHashMap, which is not thread-safe. r.get() is null once the soft
	 * reference has been cleared, and that triggers a rebuild.
	 */
	private synchronized Class stubClass(Class type) {
		Reference r = (Reference) stubClasses.get(type);
		Class c = r == null ? null : (Class) r.get();
		if (c == null) {
			if (type.isInterface()) {
				String name = type.getName();
				int dot = name.lastIndexOf('.');
				// com.acme.Foo gives com.acme._Foo_Stub; in the default package dot is -1, so Foo
				// gives _Foo_Stub.
				String stubName = name.substring(0, dot + 1) + "_" + name.substring(dot + 1) + "_Stub";
				try {
					c = Util.loadClass(stubName, null, type.getClassLoader());
					// A loaded class is kept only if it is a Stub implementing the interface;
					// otherwise, as when loading fails, a class is generated.
					if (!Stub.class.isAssignableFrom(c) || !type.isAssignableFrom(c))
						c = null;
				} catch (ClassNotFoundException e) {
				}
			}
			if (c == null)
				c = makeStubClass(type);
			stubClasses.put(type, new SoftReference(c));
		}
		return c;
	}

	/**
	 * A subclass of RMIStub implementing the remote interfaces of type, each method handed to
	 * RemoteDescriptor.invoke with its MethodDescriptor; for interface a.X it is named a.X.RMIStub.
	 */
	private static Class makeStubClass(Class type) {
		final RemoteDescriptor descriptor = TypeRepository.getInstance().getRemoteDescriptor(type);
		MethodDescriptor[] methods = descriptor.getMethods();
		Method[] reflectMethods = new Method[methods.length];
		for (int i = 0; i < methods.length; i++)
			reflectMethods[i] = methods[i].getMethod();
		Class[] interfaces = descriptor.getRemoteInterfaces();
		String pkg = type.getName();
		if (interfaces.length == 0) {
			// java.rmi.Remote itself: a stub with no operations
			interfaces = new Class[] { Remote.class };
			pkg = RMIStub.class.getName();
		}
		Method invoke;
		try {
			// Every generated method forwards to RemoteDescriptor.invoke(Object, MethodDescriptor,
			// Object[]).
			invoke = RemoteDescriptor.class.getMethod("invoke",
				new Class[] { Object.class, MethodDescriptor.class, Object[].class });
		} catch (NoSuchMethodException e) {
			throw new IllegalStateException(e.toString());
		}
		// Interfaces from the bootstrap loader report a null loader, so RMIStub's own loader is
		// used.
		ClassLoader loader = interfaces[0].getClassLoader();
		return StubClass.make(loader == null ? RMIStub.class.getClassLoader() : loader, RMIStub.class, interfaces,
			new MethodRef[0], reflectMethods, methods, invoke, pkg, new StubInitializer() {
				public Object getStubHandler() {
					return descriptor;
				}
			});
	}
}
