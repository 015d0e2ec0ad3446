package com.obnefen.rmi.impl;

import com.obnefen.eas.api.rmi.PortableRemoteObjectExt;
import com.obnefen.eas.api.rmi.PortableRemoteObjectState;

import java.io.Serializable;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.rmi.NoSuchObjectException;
import java.rmi.Remote;
import java.rmi.RemoteException;
import java.rmi.server.RMIClassLoader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

import javax.rmi.PortableRemoteObject;
import javax.rmi.CORBA.Stub;
import javax.rmi.CORBA.Tie;
import javax.rmi.CORBA.UtilDelegate;
import javax.rmi.CORBA.ValueHandler;

import org.omg.CORBA.MARSHAL;
import org.omg.CORBA.ORB;
import org.omg.CORBA.SystemException;
import org.omg.CORBA.portable.InputStream;
import org.omg.CORBA.portable.OutputStream;
import org.omg.SendingContext.RunTime;

/**
 * The javax.rmi.CORBA.Util delegate (javax.rmi.CORBA.UtilClass). Exported objects, remote
 * references and class loading are handled here on the server's ORB; Java serialization of
 * values, anys and the mapping of system exceptions are handed on to the value handler and
 * utilities of the RMI-IIOP library on the class path.
 */
public class UtilImpl implements UtilDelegate {

	private final com.sun.corba.ee.impl.javax.rmi.CORBA.Util library =
		com.sun.corba.ee.impl.javax.rmi.CORBA.Util.getInstance();

	private final Map ties = new IdentityHashMap();

	/** codebase + loader -> class loader over the codebase's URLs */
	private final Map codebaseLoaders = new HashMap();

	private ValueHandler valueHandler;

	public RemoteException mapSystemException(SystemException ex) {
		return library.mapSystemException(ex);
	}

	public void writeAny(OutputStream out, Object obj) {
		library.writeAny(out, toReference(obj));
	}

	public Object readAny(InputStream in) {
		return library.readAny(in);
	}

	/**
	 * An exported implementation goes as the reference of its tie, a stub as itself.
	 */
	private static Object toReference(Object obj) {
		if (obj instanceof Remote && !(obj instanceof org.omg.CORBA.Object)) {
			try {
				return PortableRemoteObject.toStub((Remote) obj);
			} catch (NoSuchObjectException e) {
				throw new MARSHAL("object not exported: " + obj);
			}
		}
		return obj;
	}

	public void writeRemoteObject(OutputStream out, Object obj) {
		out.write_Object((org.omg.CORBA.Object) toReference(obj));
	}

	public void writeAbstractObject(OutputStream out, Object obj) {
		((org.omg.CORBA_2_3.portable.OutputStream) out).write_abstract_interface(toReference(obj));
	}

	public void registerTarget(Tie tie, Remote target) {
		synchronized (ties) {
			ties.put(target, tie);
		}
	}

	public void unexportObject(Remote target) throws NoSuchObjectException {
		Tie tie;
		synchronized (ties) {
			tie = (Tie) ties.remove(target);
		}
		if (tie == null)
			throw new NoSuchObjectException("object not exported: " + target);
		tie.deactivate();
	}

	public Tie getTie(Remote target) {
		synchronized (ties) {
			return (Tie) ties.get(target);
		}
	}

	public synchronized ValueHandler createValueHandler() {
		if (valueHandler == null)
			valueHandler = new ClassResolvingValueHandler(library.createValueHandler());
		return valueHandler;
	}

	/**
	 * The codebase of the current RMI state for the classes of its class loader, else the
	 * class's RMI annotation.
	 */
	public String getCodebase(Class clz) {
		PortableRemoteObjectState state = PortableRemoteObjectExt.getState();
		if (state instanceof RMIState && ((RMIState) state).getCodebase() != null
				&& clz.getClassLoader() == state.getClassLoader())
			return ((RMIState) state).getCodebase();
		return RMIClassLoader.getClassAnnotation(clz);
	}

	/**
	 * Loads the class through the given (else the context) class loader, then from the codebase:
	 * a space separated list of URLs, such as an RMIClassProvider serves.
	 */
	public Class loadClass(String className, String remoteCodebase, ClassLoader loader) throws ClassNotFoundException {
		if (loader == null)
			loader = Thread.currentThread().getContextClassLoader();
		try {
			return Class.forName(className, false, loader);
		} catch (ClassNotFoundException e) {
			if (remoteCodebase == null || remoteCodebase.length() == 0)
				throw e;
		}
		return Class.forName(className, false, codebaseLoader(remoteCodebase, loader));
	}

	private ClassLoader codebaseLoader(String codebase, ClassLoader parent) throws ClassNotFoundException {
		synchronized (codebaseLoaders) {
			List key = new ArrayList();
			key.add(codebase);
			key.add(parent);
			ClassLoader l = (ClassLoader) codebaseLoaders.get(key);
			if (l == null) {
				List urls = new ArrayList();
				for (StringTokenizer t = new StringTokenizer(codebase); t.hasMoreTokens();) {
					try {
						urls.add(new URL(t.nextToken()));
					} catch (MalformedURLException e) {
						throw new ClassNotFoundException("bad codebase " + codebase, e);
					}
				}
				l = new URLClassLoader((URL[]) urls.toArray(new URL[urls.size()]), parent);
				codebaseLoaders.put(key, l);
			}
			return l;
		}
	}

	public boolean isLocal(Stub stub) throws RemoteException {
		try {
			return stub._is_local();
		} catch (SystemException e) {
			throw mapSystemException(e);
		}
	}

	public RemoteException wrapException(Throwable obj) {
		return library.wrapException(obj);
	}

	/**
	 * Copies through a CDR stream of the ORB, so shared references within the objects stay
	 * shared; remote objects are copied as references.
	 */
	public Object[] copyObjects(Object[] obj, ORB orb) throws RemoteException {
		return (Object[]) copyObject(obj, orb);
	}

	public Object copyObject(Object obj, ORB orb) throws RemoteException {
		if (obj instanceof Remote)
			return PortableRemoteObject.toStub((Remote) obj);
		try {
			org.omg.CORBA_2_3.portable.OutputStream out =
				(org.omg.CORBA_2_3.portable.OutputStream) orb.create_output_stream();
			out.write_value((Serializable) obj);
			return ((org.omg.CORBA_2_3.portable.InputStream) out.create_input_stream()).read_value();
		} catch (SystemException e) {
			throw mapSystemException(e);
		}
	}

	/**
	 * The library's value handler, given the class the repository id names when the ORB passes
	 * the declared type of a field or parameter instead.
	 */
	static class ClassResolvingValueHandler implements ValueHandler {
		private final ValueHandler handler;

		ClassResolvingValueHandler(ValueHandler handler) {
			this.handler = handler;
		}

		public boolean isCustomMarshaled(Class clz) {
			return handler.isCustomMarshaled(clz);
		}

		public RunTime getRunTimeCodeBase() {
			return handler.getRunTimeCodeBase();
		}

		public Serializable readValue(InputStream in, int offset, Class clz, String repositoryID, RunTime sender) {
			if (repositoryID != null && repositoryID.startsWith("RMI:")) {
				String name = ((com.sun.corba.ee.impl.io.ValueHandlerImpl) handler).getClassName(repositoryID);
				if (clz == null || !clz.getName().equals(name)) {
					try {
						clz = javax.rmi.CORBA.Util.loadClass(name, null,
							clz != null && clz.getClassLoader() != null ? clz.getClassLoader()
								: Thread.currentThread().getContextClassLoader());
					} catch (ClassNotFoundException e) {
						throw new MARSHAL("class " + name + " not found");
					}
				}
			}
			return handler.readValue(in, offset, clz, repositoryID, sender);
		}

		public void writeValue(OutputStream out, Serializable value) {
			handler.writeValue(out, value);
		}

		public String getRMIRepositoryID(Class clz) {
			return handler.getRMIRepositoryID(clz);
		}

		public Serializable writeReplace(Serializable value) {
			return handler.writeReplace(value);
		}
	}
}
