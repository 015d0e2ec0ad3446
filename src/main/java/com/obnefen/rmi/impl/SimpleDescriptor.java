/*
 * Describes one Java primitive type by its IDL basic type name and TCKind, and moves values of it
 * across a CDR stream in boxed form. Both read and write branch on the kind, so each of the eight
 * kinds is paired with the stream call of the same IDL type: int with read_long and write_long,
 * long with read_longlong and write_longlong, and char with the wide-character calls.
 */
package com.obnefen.rmi.impl;

import org.omg.CORBA.MARSHAL;
import org.omg.CORBA.TCKind;
import org.omg.CORBA.portable.InputStream;
import org.omg.CORBA.portable.OutputStream;

/**
 * A Java primitive type and the IDL basic type it maps to; values travel boxed.
 */
class SimpleDescriptor extends TypeDescriptor {

	/**
	 * IDL name of the type, also quoted in the MARSHAL message when the kind has no branch below.
	 */
	private final String idlName;
	private final TCKind kind;

	SimpleDescriptor(Class type, TypeRepository r, String idlName, TCKind kind) {
		super(type, r);
		this.idlName = idlName;
		this.kind = kind;
	}

	public String getIDLName() {
		return idlName;
	}

	public TCKind getKind() {
		return kind;
	}

	public Object read(InputStream in) {
		switch (kind.value()) {
		case TCKind._tk_boolean:
			return Boolean.valueOf(in.read_boolean());
		case TCKind._tk_wchar:
			return new Character(in.read_wchar());
		case TCKind._tk_octet:
			return new Byte(in.read_octet());
		case TCKind._tk_short:
			return new Short(in.read_short());
		case TCKind._tk_long:
			return new Integer(in.read_long());
		case TCKind._tk_longlong:
			return new Long(in.read_longlong());
		case TCKind._tk_float:
			return new Float(in.read_float());
		case TCKind._tk_double:
			return new Double(in.read_double());
		default:
			throw new MARSHAL("not a primitive: " + idlName);
		}
	}

	/**
	 * The value must be the wrapper class of the kind, such as Integer for tk_long; any other
	 * wrapper fails the cast.
	 */
	public void write(OutputStream out, Object val) {
		switch (kind.value()) {
		case TCKind._tk_boolean:
			out.write_boolean(((Boolean) val).booleanValue());
			break;
		case TCKind._tk_wchar:
			out.write_wchar(((Character) val).charValue());
			break;
		case TCKind._tk_octet:
			out.write_octet(((Byte) val).byteValue());
			break;
		case TCKind._tk_short:
			out.write_short(((Short) val).shortValue());
			break;
		case TCKind._tk_long:
			out.write_long(((Integer) val).intValue());
			break;
		case TCKind._tk_longlong:
			out.write_longlong(((Long) val).longValue());
			break;
		case TCKind._tk_float:
			out.write_float(((Float) val).floatValue());
			break;
		case TCKind._tk_double:
			out.write_double(((Double) val).doubleValue());
			break;
		default:
			throw new MARSHAL("not a primitive: " + idlName);
		}
	}
}
