package com.obnefen.util.corba;

import org.omg.CORBA.ORB;
import org.omg.CORBA.portable.InputStream;
import org.omg.CORBA.portable.OutputStream;

/**
 * One implementation per ORB. Porting.DELEGATE_CLASS names it, and it needs a public no-argument
 * constructor.
 */
public interface PortingDelegate
{
	/**
	 * Creates an OutputStream for encapsulations.
	 */
	public OutputStream create_encapsulated_output_stream();

	/**
	 * Create an encapsulated input stream from a byte array. The byte
	 * array includes the leading length of the encapsulation and a 
	 * byte order flag.
	 */
	public InputStream open_encapsulated_input_stream(byte[] data, int off, int len, ORB orb);

	/**
	 * Get the name of the actual ORB being ported to.
	 */
	public String get_orb_name();

	/**
	 * Extracts the data from an output stream. Abstracted to 
	 * deal with inconsistensies between ORBs.
	 */
	public byte[] extract_data(OutputStream out);
}
