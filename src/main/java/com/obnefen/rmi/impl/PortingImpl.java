package com.obnefen.rmi.impl;

import com.obnefen.util.corba.PortingDelegate;

import dk.allavan.corba.core.ByteBuffer;

import org.omg.CORBA.ORB;
import org.omg.CORBA.portable.InputStream;
import org.omg.CORBA.portable.OutputStream;

/**
 * The Porting delegate for the server's own ORB (set obnefen.corba.portingClass to this class):
 * encapsulations are its CDR streams, led by their byte-order flag.
 */
public class PortingImpl implements PortingDelegate
{
	public OutputStream create_encapsulated_output_stream()
	{
		dk.allavan.corba.core.OutputStream out = new dk.allavan.corba.core.OutputStream();
		out.__writeEndian();
		return out;
	}

	public InputStream open_encapsulated_input_stream(byte[] data, int off, int len, ORB orb)
	{
		// A copy of the slice, since the stream aligns from the start of its buffer.
		byte[] encapsulation = new byte[len];
		System.arraycopy(data, off, encapsulation, 0, len);
		dk.allavan.corba.core.InputStream in = new dk.allavan.corba.core.InputStream(
			new ByteBuffer(encapsulation, 0, len),
			(orb instanceof dk.allavan.corba.core.ORB) ? (dk.allavan.corba.core.ORB) orb : null,
			false);
		in.__readEndian();
		return in;
	}

	public String get_orb_name()
	{
		return "dk.allavan.corba";
	}

	public byte[] extract_data(OutputStream out)
	{
		return ((dk.allavan.corba.core.OutputStream) out).__getByteArray();
	}
}
