package com.obnefen.rmi.impl;

import java.io.Serializable;

import org.omg.CORBA.WStringValueHelper;
import org.omg.CORBA.portable.InputStream;
import org.omg.CORBA.portable.OutputStream;

/**
 * A value type: a serializable class, String or array, sent as an RMI value (so a graph keeps
 * its shared references within one call). Strings are boxed wide strings.
 */
class ValueDescriptor extends TypeDescriptor {

	ValueDescriptor(Class type, TypeRepository r) {
		super(type, r);
	}

	public Object read(InputStream in) {
		if (type == String.class)
			return ((org.omg.CORBA_2_3.portable.InputStream) in).read_value(new WStringValueHelper());
		return ((org.omg.CORBA_2_3.portable.InputStream) in).read_value(type);
	}

	public void write(OutputStream out, Object val) {
		if (type == String.class)
			((org.omg.CORBA_2_3.portable.OutputStream) out).write_value((Serializable) val, new WStringValueHelper());
		else
			((org.omg.CORBA_2_3.portable.OutputStream) out).write_value((Serializable) val, type);
	}
}
