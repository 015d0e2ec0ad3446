/*
 * CORBA helper that marshals ClusteredServerInfo as an IDL struct. write and read must keep the
 * same field order (load_factor, then server, then domain), and that order must match the members
 * in the type code. insert and extract route the struct through an Any with this same stream
 * encoding.
 */
package com.obnefen.eas.api.cluster;

import org.omg.CORBA.Any;
import org.omg.CORBA.ORB;
import org.omg.CORBA.StructMember;
import org.omg.CORBA.TCKind;
import org.omg.CORBA.TypeCode;
import org.omg.CORBA.portable.InputStream;
import org.omg.CORBA.portable.OutputStream;

public class ClusteredServerInfoHelper {
	/**
	 * Built once at class load; tk_long is the 32-bit IDL long, which matches the Java int
	 * load_factor.
	 */
	private static TypeCode _type = ORB.init().create_struct_tc(
			ClusteredServerInfoHelper.id(),
			"ClusteredServerInfo",
			new StructMember[] {
					new StructMember("load_factor", ORB.init()
							.get_primitive_tc(TCKind.tk_long),
							null),
					new StructMember("server", ORB.init().create_string_tc(0), null),
					new StructMember("domain", ORB.init().create_string_tc(0), null) });

	public static void insert(Any a, ClusteredServerInfo that) {
		OutputStream out = a.create_output_stream();
		// The Any gets this struct's type code before the value is written and read back into it.
		a.type(type());
		write(out, that);
		// store the written value in the Any so extract can read it back
		a.read_value(out.create_input_stream(), type());
	}

	public static ClusteredServerInfo extract(Any a) {
		// Reads the fields back in the order write produced them, returning a new instance on each
		// call.
		return read(a.create_input_stream());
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
		return "IDL:com/obnefen/eas/api/cluster/ClusteredServerInfo:1.0";
	}

	/**
	 * A stream written by write yields an equal struct, for example load_factor 3 with server "a"
	 * and domain "b".
	 */
	public static ClusteredServerInfo read(InputStream istream) {
		ClusteredServerInfo value = new ClusteredServerInfo();
		value.load_factor = istream.read_long();
		value.server = istream.read_string();
		value.domain = istream.read_string();
		return value;
	}

	public static void write(OutputStream ostream, ClusteredServerInfo value) {
		ostream.write_long(value.load_factor);
		ostream.write_string(value.server);
		ostream.write_string(value.domain);
	}

}
