/*
 * Describes the CORBA void type (tk_void). Reading it yields null, and writing it puts nothing on
 * the stream.
 */
package com.obnefen.rmi.impl;

import org.omg.CORBA.TCKind;
import org.omg.CORBA.portable.InputStream;
import org.omg.CORBA.portable.OutputStream;

class VoidDescriptor extends SimpleDescriptor{
	
	VoidDescriptor(TypeRepository r){
		super(void.class, r, "void", TCKind.tk_void);
	}
	
	public Object read(InputStream in) { return null; }
	
	public void write(OutputStream out, Object val){}

}
