package com.obnefen.rmi.impl;

import org.omg.CORBA.portable.InputStream;
import org.omg.CORBA.portable.OutputStream;

/**
 * How one Java type maps to IDL: its IDL name (as used in overloaded operation names) and how a
 * value of it is read from and written to a CDR stream.
 */
public abstract class TypeDescriptor {

	protected final Class type;
	protected final TypeRepository repository;

	protected TypeDescriptor(Class type, TypeRepository repository) {
		this.type = type;
		this.repository = repository;
	}

	public Class getJavaClass() {
		return type;
	}

	/**
	 * The IDL name of the type, with the module names joined by '_'.
	 */
	public String getIDLName() {
		if (type.isArray()) {
			int dims = 0;
			Class c = type;
			for (; c.isArray(); c = c.getComponentType())
				dims++;
			String component = repository.getDescriptor(c).getIDLName();
			String module = "";
			int dot = c.getName().lastIndexOf('.');
			if (!c.isPrimitive() && dot > 0) {
				module = c.getName().substring(0, dot).replace('.', '_') + "_";
				component = c.getName().substring(dot + 1).replace('$', '_');
			}
			return "org_omg_boxedRMI_" + module + "seq" + dims + "_" + component;
		}
		if (type == String.class)
			return "CORBA_WStringValue";
		return type.getName().replace('.', '_').replace('$', '_');
	}

	public abstract Object read(InputStream in);

	public abstract void write(OutputStream out, Object val);
}
