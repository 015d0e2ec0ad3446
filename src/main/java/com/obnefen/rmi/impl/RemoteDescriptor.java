/*
 * Collects the Remote sub-interfaces of a type and derives from them the repository ids and the
 * map from IDL operation name to MethodDescriptor that stubs and servants dispatch on. Interfaces,
 * ids and methods are each computed on first use under the object lock and then cached;
 * getOperation builds the map through getMethods. A method is named as an attribute accessor if it
 * qualifies, otherwise by its plain name, or by a mangled name when that name has more than one
 * distinct signature.
 */
package com.obnefen.rmi.impl;

import java.beans.Introspector;
import java.lang.reflect.Method;
import java.rmi.Remote;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.rmi.CORBA.Util;
import javax.rmi.PortableRemoteObject;

import org.omg.CORBA.portable.InputStream;
import org.omg.CORBA.portable.OutputStream;

/**
 * A remote interface, or the remote interfaces of an implementation class: its repository ids
 * and its operations named after the Java-to-IDL mapping (property accessors become _get_/_set_
 * attribute operations, overloaded names get their parameter types appended). As a type it is
 * sent as an object reference.
 */
public class RemoteDescriptor extends TypeDescriptor {

	/**
	 * The arrays returned are these cached ones, so callers must not change them.
	 */
	private Class[] interfaces;
	private String[] ids;
	private MethodDescriptor[] methods;
	/**
	 * Null until getMethods fills it together with methods.
	 */
	private Map operations;

	RemoteDescriptor(Class type, TypeRepository r) {
		super(type, r);
	}

	/**
	 * The remote interfaces: the type itself if it is one, then every interface extending
	 * Remote that it inherits.
	 */
	public synchronized Class[] getRemoteInterfaces() {
		if (interfaces == null) {
			Set set = new LinkedHashSet();
			// LinkedHashSet keeps discovery order and drops interfaces reached twice. Index 0 is
			// the type itself when it is a remote interface.
			collect(type, set);
			interfaces = (Class[]) set.toArray(new Class[set.size()]);
		}
		return interfaces;
	}

	private static void collect(Class c, Set set) {
		// Remote itself gets no repository id and no operations.
		if (c.isInterface() && Remote.class.isAssignableFrom(c) && c != Remote.class)
			set.add(c);
		Class[] is = c.getInterfaces();
		for (int i = 0; i < is.length; i++)
			collect(is[i], set);
		// Walks superclasses, so remote interfaces an implementation inherits from a parent class
		// count too.
		if (c.getSuperclass() != null)
			collect(c.getSuperclass(), set);
	}

	public synchronized String[] getIds() {
		if (ids == null) {
			Class[] is = getRemoteInterfaces();
			ids = new String[is.length];
			for (int i = 0; i < is.length; i++)
				ids[i] = RMIState.repositoryId(is[i]);
		}
		return ids;
	}

	public synchronized MethodDescriptor[] getMethods() {
		if (methods == null) {
			List list = new ArrayList();
			Map byName = new HashMap();
			Set signatures = new LinkedHashSet();
			Class[] is = getRemoteInterfaces();
			for (int i = 0; i < is.length; i++) {
				Method[] ms = is[i].getMethods();
				for (int j = 0; j < ms.length; j++) {
					// A method inherited through several interfaces with the same name and
					// signature is kept once, as first seen, and counted once.
					if (!signatures.add(ms[j].getName() + MethodDescriptor.signature(ms[j])))
						continue;
					list.add(ms[j]);
					Integer n = (Integer) byName.get(ms[j].getName());
					// Counts distinct signatures per name: foo(int) and foo(String) give 2, so
					// both get overloaded names.
					byName.put(ms[j].getName(), new Integer(n == null ? 1 : n.intValue() + 1));
				}
			}
			methods = new MethodDescriptor[list.size()];
			operations = new HashMap();
			for (int i = 0; i < methods.length; i++) {
				Method m = (Method) list.get(i);
				// Attribute naming is tried before overload mangling, so an overloaded getX()
				// still becomes _get_x.
				String op = attributeOperation(m, list);
				if (op == null) {
					op = m.getName();
					if (((Integer) byName.get(op)).intValue() > 1)
						op = overloadedName(m);
				}
				methods[i] = new MethodDescriptor(m, op, repository);
				operations.put(op, methods[i]);
			}
		}
		return methods;
	}

	public MethodDescriptor getOperation(String operation) {
		// Builds the map if needed. An unknown name gives null, which the callers turn into
		// BAD_OPERATION.
		getMethods();
		return (MethodDescriptor) operations.get(operation);
	}

	/**
	 * A method that declares any other checked exception cannot be an attribute accessor.
	 */
	private static boolean onlyRemoteExceptions(Method m) {
		Class[] ex = m.getExceptionTypes();
		for (int i = 0; i < ex.length; i++)
			if (!java.rmi.RemoteException.class.isAssignableFrom(ex[i])
					&& !RuntimeException.class.isAssignableFrom(ex[i]) && !Error.class.isAssignableFrom(ex[i]))
				return false;
		return true;
	}

	/**
	 * _get_x for a getter getX()/isX(), _set_x for a setter setX(T) that has such a getter, or
	 * null.
	 */
	private static String attributeOperation(Method m, List all) {
		String name = m.getName();
		if (!onlyRemoteExceptions(m))
			return null;
		Class[] params = m.getParameterTypes();
		if (params.length == 0 && m.getReturnType() != void.class) {
			// getFoo gives _get_foo, while getURL gives _get_URL because decapitalize leaves names
			// that start with two capitals.
			if (name.startsWith("get") && name.length() > 3 && Character.isUpperCase(name.charAt(3)))
				return "_get_" + Introspector.decapitalize(name.substring(3));
			// isX counts only if it returns primitive boolean.
			if (name.startsWith("is") && name.length() > 2 && Character.isUpperCase(name.charAt(2))
					&& m.getReturnType() == boolean.class)
				return "_get_" + Introspector.decapitalize(name.substring(2));
		}
		if (params.length == 1 && m.getReturnType() == void.class && name.startsWith("set")
				&& name.length() > 3 && Character.isUpperCase(name.charAt(3))) {
			String prop = name.substring(3);
			// A setter becomes an attribute only if the list holds a matching getter: get or is,
			// no parameters, the setter's type, and only remote exceptions.
			for (int i = 0; i < all.size(); i++) {
				Method g = (Method) all.get(i);
				if ((g.getName().equals("get" + prop) || (g.getName().equals("is" + prop) && params[0] == boolean.class))
						&& g.getParameterTypes().length == 0 && g.getReturnType() == params[0]
						&& onlyRemoteExceptions(g))
					return "_set_" + Introspector.decapitalize(prop);
			}
		}
		return null;
	}

	private String overloadedName(Method m) {
		StringBuffer sb = new StringBuffer(m.getName());
		Class[] params = m.getParameterTypes();
		// A no-argument overload ends in bare __, e.g. foo__, so it differs from foo__ followed by
		// a parameter's IDL name.
		if (params.length == 0)
			sb.append("__");
		for (int i = 0; i < params.length; i++)
			sb.append("__").append(repository.getDescriptor(params[i]).getIDLName());
		return sb.toString();
	}

	/**
	 * The handler of the methods of a stub class made by PortableRemoteObjectImpl: hands the
	 * call to the stub.
	 */
	public Object invoke(Object stub, MethodDescriptor method, Object[] args) throws Throwable {
		// Only for stubs extending RMIStub; it calls the descriptor-based _invoke directly and
		// skips the name lookup.
		return ((RMIStub) stub)._invoke(method, args);
	}

	public Object read(InputStream in) {
		// Narrows the received reference to this descriptor's type, so the caller gets an object
		// implementing it.
		return PortableRemoteObject.narrow(in.read_Object(), type);
	}

	public void write(OutputStream out, Object val) {
		Util.writeRemoteObject(out, val);
	}
}
