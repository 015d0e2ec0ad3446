/*
 * Describes IDL interface types, which travel as object references. org.omg.CORBA.Object itself is
 * special-cased both in its IDL name and in how it is read.
 */
package com.obnefen.rmi.impl;

import org.omg.CORBA.portable.InputStream;
import org.omg.CORBA.portable.OutputStream;

/**
 * An IDL interface type (org.omg.CORBA.Object and its subtypes): sent as an object reference.
 */
class CorbaObjectDescriptor extends TypeDescriptor {

	CorbaObjectDescriptor(Class type, TypeRepository r) {
		super(type, r);
	}

	public String getIDLName() {
		if (type == org.omg.CORBA.Object.class)
			return "Object";
		return super.getIDLName();
	}

	public Object read(InputStream in) {
		// The plain reference is returned for org.omg.CORBA.Object, while for a subtype
		// read_Object is given the class to produce.
		if (type == org.omg.CORBA.Object.class)
			return in.read_Object();
		return in.read_Object(type);
	}

	public void write(OutputStream out, Object val) {
		// The cast means a value that is not a CORBA object fails with ClassCastException.
		out.write_Object((org.omg.CORBA.Object) val);
	}
}
