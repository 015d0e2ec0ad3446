/*
 * CORBA helper for an IDL alias of short. Any insertion and extraction, and stream reading and
 * writing, pass the 16-bit value straight through. The alias type code is built once, when the
 * class loads.
 */
package com.obnefen.eas.api.cluster;

import org.omg.CORBA.Any;
import org.omg.CORBA.ORB;
import org.omg.CORBA.TCKind;
import org.omg.CORBA.TypeCode;
import org.omg.CORBA.portable.InputStream;
import org.omg.CORBA.portable.OutputStream;

public class EjbMetaDataHelper {
	/**
	 * Alias named EjbMetaData over the primitive IDL short type.
	 */
	private static TypeCode _type = ORB.init().create_alias_tc(EjbMetaDataHelper.id(),
			"EjbMetaData", ORB.init().get_primitive_tc(TCKind.tk_short));

	public static void insert(Any a, short that) {
		// insert_short gives the Any the plain short type rather than this alias type code.
		a.insert_short(that);
	}

	public static short extract(Any a) {
		return a.extract_short();
	}

	public static TypeCode type() {
		return _type;
	}

	public String get_id() {
		return id();
	}

	public TypeCode get_type() {
		return type();
	}

	public void write_Object(OutputStream ostream, Object value) {
		throw new RuntimeException(" not implemented");
	}

	public Object read_Object(InputStream istream) {
		throw new RuntimeException(" not implemented");
	}

	public static String id() {
		return "IDL:com/obnefen/eas/api/cluster/EjbMetaData:1.0";
	}

	public static short read(InputStream istream) {
		return istream.read_short();
	}

	public static void write(OutputStream ostream, short _s) {
		ostream.write_short(_s);
	}

}
