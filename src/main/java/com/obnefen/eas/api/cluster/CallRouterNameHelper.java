/*
 * CORBA helper for an IDL alias of an unbounded wide string. It moves values into and out of Any
 * objects and CDR streams as plain wstrings. The type code is built once, when the class loads.
 */
package com.obnefen.eas.api.cluster;

import org.omg.CORBA.Any;
import org.omg.CORBA.ORB;
import org.omg.CORBA.TypeCode;
import org.omg.CORBA.portable.InputStream;
import org.omg.CORBA.portable.OutputStream;

public class CallRouterNameHelper {
	/**
	 * Bound 0 makes the wstring unbounded, and the alias carries the repository id returned by
	 * id().
	 */
	private static TypeCode _type = ORB.init().create_alias_tc(
			CallRouterNameHelper.id(), "CallRouterName",
			ORB.init().create_wstring_tc(0));

	public static void insert(Any a, String that) {
		a.insert_wstring(that);
	}

	public static String extract(Any a) {
		return a.extract_wstring();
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
		return "IDL:com/obnefen/eas/api/cluster/CallRouterName:1.0";
	}

	/**
	 * read and write use the raw wstring encoding with no alias wrapper, so both sides must agree
	 * on the type.
	 */
	public static String read(InputStream istream) {
		return istream.read_wstring();
	}

	public static void write(OutputStream ostream, String _s) {
		ostream.write_wstring(_s);
	}

}
