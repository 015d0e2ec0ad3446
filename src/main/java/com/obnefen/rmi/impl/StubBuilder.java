/*
 * Generates Java source for RMI-IIOP client stubs from remote interface classes. generateStubs
 * turns each distinct interface into a file path and a stub class name. writeStub writes the class
 * header and gets the interface's method descriptors from the shared TypeRepository. writeMethod
 * emits one method per descriptor, which boxes primitive arguments, calls _invoke with the mapped
 * operation name, unboxes or casts the result and rethrows failures.
 */
package com.obnefen.rmi.impl;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;

/**
 * Writes the Java source of RMI-IIOP stubs: for remote interface a.b.X the class a.b._X_Stub,
 * a subclass of RMIStub whose methods hand their boxed arguments to the operation the
 * Java-to-IDL mapping names. PortableRemoteObject.narrow uses such a class when it finds one.
 */
public class StubBuilder {

	/**
	 * Writes a stub source for each remote interface under dir and returns their paths
	 * relative to dir.
	 */
	public static Collection generateStubs(File dir, Collection remoteInterfaces) throws IOException {
		List files = new ArrayList();
		// The LinkedHashSet drops repeated interfaces while keeping their given order, so each
		// stub is written once.
		for (Iterator it = new LinkedHashSet(remoteInterfaces).iterator(); it.hasNext();) {
			Class remote = (Class) it.next();
			String name = remote.getName();
			// For a.b.X, dot is 3, the stub is _X_Stub and the path is a/b/_X_Stub.java. A class
			// without a package gets dot -1, the path _X_Stub.java and no package line.
			int dot = name.lastIndexOf('.');
			String stub = "_" + name.substring(dot + 1) + "_Stub";
			String path = (dot < 0 ? "" : name.substring(0, dot + 1).replace('.', File.separatorChar)) + stub + ".java";
			File file = new File(dir, path);
			file.getParentFile().mkdirs();
			PrintWriter out = new PrintWriter(new FileWriter(file));
			// The writer is closed even when writing fails, and the path is recorded only after
			// the stub is written.
			try {
				writeStub(out, remote, dot < 0 ? null : name.substring(0, dot), stub);
			} finally {
				out.close();
			}
			files.add(path);
		}
		return files;
	}

	private static void writeStub(PrintWriter out, Class remote, String pkg, String stub) {
		out.println("// RMI-IIOP stub for " + remote.getName() + ", written by " + StubBuilder.class.getName());
		if (pkg != null)
			out.println("package " + pkg + ";");
		out.println();
		out.println("public class " + stub + " extends " + RMIStub.class.getName() + " implements "
			+ remote.getCanonicalName() + " {");
		MethodDescriptor[] methods = TypeRepository.getInstance().getRemoteDescriptor(remote).getMethods();
		for (int i = 0; i < methods.length; i++)
			writeMethod(out, methods[i]);
		out.println("}");
	}

	private static void writeMethod(PrintWriter out, MethodDescriptor descriptor) {
		Method m = descriptor.getMethod();
		Class[] params = m.getParameterTypes();
		Class[] exceptions = m.getExceptionTypes();
		Class result = m.getReturnType();

		StringBuffer sb = new StringBuffer("\n    public " + result.getCanonicalName() + " " + m.getName() + "(");
		for (int i = 0; i < params.length; i++)
			sb.append(i == 0 ? "" : ", ").append(params[i].getCanonicalName()).append(" arg").append(i);
		sb.append(")");
		for (int i = 0; i < exceptions.length; i++)
			sb.append(i == 0 ? " throws " : ", ").append(exceptions[i].getCanonicalName());
		out.println(sb.append(" {"));

		// Primitive arguments are boxed, so int arg0 becomes Integer.valueOf(arg0); references are
		// passed as they are.
		sb = new StringBuffer("_invoke(\"" + descriptor.getOperation() + "\", new Object[] {");
		for (int i = 0; i < params.length; i++) {
			sb.append(i == 0 ? " " : ", ");
			if (params[i].isPrimitive())
				sb.append(wrapper(params[i])).append(".valueOf(arg").append(i).append(")");
			else
				sb.append("arg").append(i);
		}
		sb.append(" })");
		String call;
		// A void method just calls _invoke; an int result gives return ((Integer)
		// _invoke(...)).intValue(); any other type is cast.
		if (result == void.class)
			call = sb + ";";
		else if (result.isPrimitive())
			call = "return ((" + wrapper(result) + ") " + sb + ")." + result.getName() + "Value();";
		else
			call = "return (" + result.getCanonicalName() + ") " + sb + ";";
		out.println("        try {");
		out.println("            " + call);
		out.println("        } catch (Throwable t) {");
		// Declared exceptions are rethrown first, in declaration order, then unchecked ones;
		// anything else becomes a java.rmi.UnexpectedException.
		for (int i = 0; i < exceptions.length; i++)
			out.println("            if (t instanceof " + exceptions[i].getCanonicalName() + ") throw ("
				+ exceptions[i].getCanonicalName() + ") t;");
		out.println("            if (t instanceof RuntimeException) throw (RuntimeException) t;");
		out.println("            if (t instanceof Error) throw (Error) t;");
		out.println("            throw new java.rmi.UnexpectedException(t.toString());");
		out.println("        }");
		out.println("    }");
	}

	/**
	 * Maps a primitive to its wrapper name by capitalizing it, as long to Long; int and char are
	 * the two whose names differ.
	 */
	private static String wrapper(Class primitive) {
		if (primitive == int.class)
			return "Integer";
		if (primitive == char.class)
			return "Character";
		return Character.toUpperCase(primitive.getName().charAt(0)) + primitive.getName().substring(1);
	}
}
