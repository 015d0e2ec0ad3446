/*
 * Helper that converts EjbMetaDataPolicy references to and from Any values and CDR streams. Both
 * extraction and reading go through narrow, which passes null through, casts objects that already
 * implement the Java interface, and throws BAD_PARAM for anything else. Unlike the helpers for
 * value types, type() builds a new interface type code on each call.
 */
package com.obnefen.eas.api.cluster;

import org.omg.CORBA.Any;
import org.omg.CORBA.BAD_PARAM;
import org.omg.CORBA.ORB;
import org.omg.CORBA.TypeCode;
import org.omg.CORBA.portable.InputStream;
import org.omg.CORBA.portable.OutputStream;

public class EjbMetaDataPolicyHelper {
	public static void insert(Any a, EjbMetaDataPolicy that) {
		a.insert_Object(that);
	}

	public static EjbMetaDataPolicy extract(Any a) {
		// An Any that holds some other object reference makes narrow throw BAD_PARAM.
		return narrow(a.extract_Object());
	}

	public static TypeCode type() {
		return ORB.init().create_interface_tc(EjbMetaDataPolicyHelper.id(), "EjbMetaDataPolicy");
	}

	public static String id() {
		return "IDL:com/obnefen/eas/api/cluster/EjbMetaDataPolicy:1.0";
	}

	public static EjbMetaDataPolicy read(InputStream istream) {
		return narrow(istream.read_Object());
	}

	public static void write(OutputStream _out, EjbMetaDataPolicy s) {
		_out.write_Object(s);
	}

	/**
	 * Only a local instanceof test decides the result; no remote call is made.
	 */
	public static EjbMetaDataPolicy narrow(final org.omg.CORBA.Object obj) {
		if (obj == null) {
			return null;
		} else if (obj instanceof EjbMetaDataPolicy) {
			return (EjbMetaDataPolicy) obj;
		} else {
			throw new BAD_PARAM(
					"Narrow failed, not a com.obnefen.eas.api.cluster.EjbMetaDataPolicy");
		}
	}

	public void write_Object(OutputStream _out, Object obj) {
		throw new RuntimeException(" not implemented");
	}

	public Object read_Object(InputStream in) {
		throw new RuntimeException(" not implemented");
	}

	public String get_id() {
		return id();
	} // get_id

	public TypeCode get_type() {
		return type();
	} // get_type

}
