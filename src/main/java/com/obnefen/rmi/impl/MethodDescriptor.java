package com.obnefen.rmi.impl;

import java.lang.reflect.Method;
import java.rmi.RemoteException;
import java.rmi.UnexpectedException;

import org.omg.CORBA.portable.InputStream;
import org.omg.CORBA.portable.OutputStream;

/**
 * One operation of a remote interface: its IDL name, how its arguments, result and declared
 * exceptions are marshalled. A declared checked exception that is not a RemoteException goes as
 * a user exception: its IDL repository id followed by the exception as a value.
 */
public class MethodDescriptor {

	private final Method method;
	private final String operation;
	private final TypeDescriptor[] parameters;
	private final TypeDescriptor result;
	private final Class[] exceptions;

	MethodDescriptor(Method method, String operation, TypeRepository r) {
		this.method = method;
		this.operation = operation;
		Class[] params = method.getParameterTypes();
		parameters = new TypeDescriptor[params.length];
		for (int i = 0; i < params.length; i++)
			parameters[i] = r.getDescriptor(params[i]);
		result = r.getDescriptor(method.getReturnType());
		Class[] ex = method.getExceptionTypes();
		int n = 0;
		for (int i = 0; i < ex.length; i++)
			if (isUserException(ex[i]))
				ex[n++] = ex[i];
		exceptions = new Class[n];
		System.arraycopy(ex, 0, exceptions, 0, n);
	}

	static String signature(Method m) {
		StringBuffer sb = new StringBuffer("(");
		Class[] params = m.getParameterTypes();
		for (int i = 0; i < params.length; i++)
			sb.append(params[i].getName()).append(';');
		return sb.append(')').toString();
	}

	private static boolean isUserException(Class c) {
		return !RemoteException.class.isAssignableFrom(c) && !RuntimeException.class.isAssignableFrom(c)
				&& !Error.class.isAssignableFrom(c);
	}

	/**
	 * IDL:a/b/FooEx:1.0 for the exception class a.b.FooException.
	 */
	static String exceptionId(Class c) {
		String name = c.getName().replace('.', '/').replace('$', '_');
		if (name.endsWith("Exception"))
			name = name.substring(0, name.length() - "Exception".length());
		return "IDL:" + name + "Ex:1.0";
	}

	public Method getMethod() {
		return method;
	}

	public String getOperation() {
		return operation;
	}

	public void writeArguments(OutputStream out, Object[] args) {
		for (int i = 0; i < parameters.length; i++)
			parameters[i].write(out, args[i]);
	}

	public Object[] readArguments(InputStream in) {
		Object[] args = new Object[parameters.length];
		for (int i = 0; i < args.length; i++)
			args[i] = parameters[i].read(in);
		return args;
	}

	public void writeResult(OutputStream out, Object value) {
		result.write(out, value);
	}

	public Object readResult(InputStream in) {
		return result.read(in);
	}

	/**
	 * True if ex is one of the declared exceptions sent as user exceptions.
	 */
	public boolean isDeclared(Throwable ex) {
		for (int i = 0; i < exceptions.length; i++)
			if (exceptions[i].isInstance(ex))
				return true;
		return false;
	}

	public void writeException(OutputStream out, Throwable ex) {
		out.write_string(exceptionId(ex.getClass()));
		((org.omg.CORBA_2_3.portable.OutputStream) out).write_value(ex, ex.getClass());
	}

	/**
	 * Reads a user exception reply: the declared exception it names, or an
	 * UnexpectedException for an id the method does not declare.
	 */
	public Throwable readException(InputStream in) {
		String id = in.read_string();
		for (int i = 0; i < exceptions.length; i++)
			if (exceptionId(exceptions[i]).equals(id))
				return (Throwable) ((org.omg.CORBA_2_3.portable.InputStream) in).read_value(exceptions[i]);
		Throwable ex = (Throwable) ((org.omg.CORBA_2_3.portable.InputStream) in).read_value();
		if (isDeclared(ex))
			return ex;
		return new UnexpectedException(id);
	}
}
