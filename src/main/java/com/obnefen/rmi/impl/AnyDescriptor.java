/*
 * Describes types that are sent as a CORBA any. Reading and writing go through
 * javax.rmi.CORBA.Util, which handles the value's actual run-time type.
 */
package com.obnefen.rmi.impl;

import javax.rmi.CORBA.Util;

import org.omg.CORBA.portable.InputStream;
import org.omg.CORBA.portable.OutputStream;

/**
 * java.lang.Object, Serializable, Externalizable and non-remote interfaces: sent as an any.
 */
class AnyDescriptor extends TypeDescriptor {

	AnyDescriptor(Class type, TypeRepository r) {
		super(type, r);
	}

	public String getIDLName() {
		// java.lang.Object gets the fixed IDL name java_lang_Object, and every other type keeps
		// the inherited name.
		if (type == Object.class)
			return "java_lang_Object";
		return super.getIDLName();
	}

	public Object read(InputStream in) {
		return Util.readAny(in);
	}

	public void write(OutputStream out, Object val) {
		Util.writeAny(out, val);
	}
}
