/*
 * Implements a JMS bytes message whose body has two modes. While writable, values go through a
 * DataOutputStream into a growing in-memory buffer. reset freezes that buffer into a byte array,
 * drops the writer, marks the body read-only and opens a DataInputStream at the start of the
 * array; clearBody returns to an empty writable body. encodeBody and decodeBody move the frozen
 * bytes to and from a wire stream as a four-byte length followed by the raw bytes, and most write
 * and read methods detect the wrong mode from the NullPointerException thrown by the dropped
 * stream.
 */
package com.obnefen.eas.jms;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;

import javax.jms.BytesMessage;
import javax.jms.JMSException;
import javax.jms.MessageEOFException;
import javax.jms.MessageFormatException;
import javax.jms.MessageNotReadableException;
import javax.jms.MessageNotWriteableException;

public final class BytesMessageImpl extends MessageImpl implements BytesMessage
{
	/**
	 * Collects written bytes; non-null only in writable mode, and set to null by reset.
	 */
	transient ByteArrayOutputStream arr;
	/**
	 * Writer over arr; null after reset, which is what makes most write methods fail with a
	 * NullPointerException in read-only mode.
	 */
	transient DataOutput out;
	/**
	 * Reader over streamData; null while writable, so the read methods fail the same way until
	 * reset opens it.
	 */
	transient DataInputStream in;
	/**
	 * Frozen body bytes; the only one of these fields not marked transient, so it is the part of
	 * the body kept by Java serialization.
	 */
	byte[] streamData;

	public BytesMessageImpl() throws JMSException
	{
		init ();
	}

	/**
	 * Puts the body in writable mode with nothing written and no frozen bytes.
	 */
	private void init()
	{
		arr = new ByteArrayOutputStream ();
		out = new DataOutputStream(arr);
		in = null;
		streamData = null;
	}

	public int getMessageKind()
	{
		return BYTES_MESSAGE_KIND;
	}

	/**
	 * On an already frozen body only the reader is replaced, so the same bytes are reread from the
	 * start; for example, after writeInt then reset, streamData holds 4 bytes and a second reset
	 * rewinds to byte 0.
	 */
	public void reset()
	{
		setBodyReadOnly(true);
		// Only the first reset after writing copies the buffer; once streamData is set, the writer
		// is not consulted again.
		if (streamData == null) {
			streamData = arr.toByteArray ();
			arr = null;
			out = null;
		}
		in = new DataInputStream
			(new ByteArrayInputStream (streamData));
	}

	/**
	 * Discards both written and frozen bytes, so a later reset freezes only what is written after
	 * this call.
	 */
	public void clearBody() throws JMSException 
	{
		init ();
		setBodyReadOnly (false);
	}

	/**
	 * Does not call init, so all streams stay null until decodeBody or clearBody sets them.
	 */
	public BytesMessageImpl (JMSWireMessage orig)
		throws JMSException
	{
		super (orig);
	}

	public void encodeBody(DataOutputStream out)
		throws IOException 
	{
		// Encoding a writable message therefore freezes it, makes it read-only and leaves the read
		// position at the start.
		reset ();
		out.writeInt (streamData.length);
		out.write (streamData, 0, streamData.length);
	}

	public void decodeBody(DataInputStream in)
		throws IOException 
	{
		int len = in.readInt ();
		// The length is a signed int; a negative value is rejected before any allocation.
		if (len < 0)
			throw new IOException ("invalid body length "+len);
		// Reads in blocks of at most 8192 bytes into a growing buffer, so a large declared length
		// does not allocate the whole array before the bytes arrive; for 20000 bytes with full
		// reads the blocks are 8192, 8192 and 3616.
		int chunkSize = Math.min (len, 8192);
		ByteArrayOutputStream buf = new ByteArrayOutputStream (chunkSize);
		byte[] chunk = new byte[chunkSize];
		int remaining = len;
		while (remaining > 0) {
			// read may return fewer bytes than asked, so remaining drops by the actual count; -1
			// means the stream ended before len bytes.
			int n = in.read (chunk, 0, Math.min (remaining, chunk.length));
			if (n < 0)
				throw new EOFException ("message body truncated");
			buf.write (chunk, 0, n);
			remaining -= n;
		}
		// A length of 0 skips the loop and leaves an empty body.
		streamData = buf.toByteArray ();
		// Leaves the decoded message read-only and positioned at its first byte.
		reset ();
	}

	/**
	 * Copies another bytes message by rewinding it with its own reset, which also makes that
	 * message read-only, then reading 1024-byte blocks until readBytes returns 0 or -1.
	 */
	public BytesMessageImpl(BytesMessage msg) throws JMSException 
	{
		super(msg);
		init ();
		msg.reset ();
		byte[] data = new byte[1024];
		int read;
		do {
			read = msg.readBytes (data);
			if (read > 0) {
				writeBytes (data, 0, read);
			}
		} while (read > 0);
		// Makes the copy read-only and ready to read from its first byte.
		reset ();
	}

	public void writeBoolean (boolean val)
		throws JMSException 
	{
		// The write methods from writeBoolean through writeLong share this pattern: a
		// NullPointerException on a read-only body means out was dropped by reset and becomes
		// MessageNotWriteableException, on a writable body it is rethrown unchanged, and an
		// IOException is wrapped with the cause linked.
		try {
			out.writeBoolean (val);
		} catch (NullPointerException ex) {
			if (isBodyReadOnly())
				throw new MessageNotWriteableException ("");
			else
				throw ex;
		} catch (IOException ex) {
			JMSException jex = new JMSException ("cannot serialize (io problem)");
			jex.setLinkedException (ex);
			throw jex;
		}
	}
	
	public void writeByte (byte val)
		throws JMSException 
	{
		try {
			out.writeByte (val);
		} catch (NullPointerException ex) {
			if (isBodyReadOnly())
				throw new MessageNotWriteableException ("");
			else
				throw ex;
		} catch (IOException ex) {
			JMSException jex = new JMSException ("cannot serialize (io problem)");
			jex.setLinkedException (ex);
			throw jex;
		}
	}
	
	public void writeBytes (byte[] val)
		throws JMSException 
	{
		try {
			// Writes the raw bytes with no length prefix, so a reader must know how many to read
			// back.
			out.write (val);
		} catch (NullPointerException ex) {
			if (isBodyReadOnly())
				throw new MessageNotWriteableException ("");
			else
				throw ex;
		} catch (IOException ex) {
			JMSException jex = new JMSException ("cannot serialize (io problem)");
			jex.setLinkedException (ex);
			throw jex;
		}
	}
	
	public void writeBytes (byte[] val, int off, int len)
		throws JMSException 
	{
		try {
			out.write (val, off, len);
		} catch (NullPointerException ex) {
			if (isBodyReadOnly())
				throw new MessageNotWriteableException ("");
			else
				throw ex;
		} catch (IOException ex) {
			JMSException jex = new JMSException ("cannot serialize (io problem)");
			jex.setLinkedException (ex);
			throw jex;
		}
	}
	
	public void writeChar (char val)
		throws JMSException 
	{
		try {
			out.writeChar (val);
		} catch (NullPointerException ex) {
			if (isBodyReadOnly())
				throw new MessageNotWriteableException ("");
			else
				throw ex;
		} catch (IOException ex) {
			JMSException jex = new JMSException ("cannot serialize (io problem)");
			jex.setLinkedException (ex);
			throw jex;
		}
	}
	
	public void writeDouble (double val)
		throws JMSException 
	{
		try {
			out.writeDouble (val);
		} catch (NullPointerException ex) {
			if (isBodyReadOnly())
				throw new MessageNotWriteableException ("");
			else
				throw ex;
		} catch (IOException ex) {
			JMSException jex = new JMSException ("cannot serialize (io problem)");
			jex.setLinkedException (ex);
			throw jex;
		}
	}
	
	public void writeFloat (float val)
		throws JMSException 
	{
		try {
			out.writeFloat (val);
		} catch (NullPointerException ex) {
			if (isBodyReadOnly())
				throw new MessageNotWriteableException ("");
			else
				throw ex;
		} catch (IOException ex) {
			JMSException jex = new JMSException ("cannot serialize (io problem)");
			jex.setLinkedException (ex);
			throw jex;
		}
	}
	
	public void writeInt (int val)
		throws JMSException 
	{
		try {
			out.writeInt (val);
		} catch (NullPointerException ex) {
			if (isBodyReadOnly())
				throw new MessageNotWriteableException ("");
			else
				throw ex;
		} catch (IOException ex) {
			JMSException jex = new JMSException ("cannot serialize (io problem)");
			jex.setLinkedException (ex);
			throw jex;
		}
	}
	
	public void writeLong (long val)
		throws JMSException 
	{
		try {
			out.writeLong (val);
		} catch (NullPointerException ex) {
			if (isBodyReadOnly())
				throw new MessageNotWriteableException ("");
			else
				throw ex;
		} catch (IOException ex) {
			JMSException jex = new JMSException ("cannot serialize (io problem)");
			jex.setLinkedException (ex);
			throw jex;
		}
	}
	
	public void writeObject (Object val)
		throws JMSException 
	{
		// Picks the typed write for each supported wrapper type and sends strings through
		// writeUTF; any other value must be a byte array, otherwise MessageFormatException names
		// its class.
		if (val instanceof Boolean)
			writeBoolean (((Boolean)val).booleanValue());
		else if (val instanceof Byte)
			writeByte (((Byte)val).byteValue());
		else if (val instanceof Short)
			writeShort (((Short)val).shortValue());
		else if (val instanceof Integer)
			writeInt (((Integer)val).intValue());
		else if (val instanceof Long)
			writeLong (((Long)val).longValue());
		else if (val instanceof Float)
			writeFloat (((Float)val).floatValue());
		else if (val instanceof Double)
			writeDouble (((Double)val).doubleValue());
		else if (val instanceof String)
			writeUTF ((String)val);
		else {
			byte[] bytes;
			try {
				bytes = (byte[])val;
			} catch (ClassCastException e) {
				throw new MessageFormatException ("illegal value "+val.getClass());
			}
			writeBytes (bytes);
		}
	}

	public void writeShort (short val)
		throws JMSException 
	{
		// Checks the mode up front instead of relying on the NullPointerException used by the
		// other write methods.
		if (isBodyReadOnly())
			throw new MessageNotWriteableException ("");

		try {
			out.writeShort (val);
		} catch (IOException ex) {
			JMSException jex = new JMSException ("cannot serialize (io problem)");
			jex.setLinkedException (ex);
			throw jex;
		}
	}
	
	public void writeUTF (String val)
		throws JMSException {
		if (isBodyReadOnly())
			throw new MessageNotWriteableException ("");

		try {
			// writeUTF stores a two-byte length before the modified UTF-8 bytes and throws
			// UTFDataFormatException, an IOException, when the encoding exceeds 65535 bytes, which
			// ends up wrapped in a JMSException.
			out.writeUTF (val);
		} catch (IOException ex) {
			JMSException jex = new JMSException ("cannot serialize (io problem)");
			jex.setLinkedException (ex);
			throw jex;
		}
	}
	
	public boolean readBoolean()
		throws JMSException 
	{
		// The read methods share this pattern: a NullPointerException on a writable body means in
		// has not been opened and becomes MessageNotReadableException, running past the end
		// becomes MessageEOFException, and other IOExceptions are wrapped with the cause linked.
		try {
			return in.readBoolean ();
		} catch (NullPointerException ex) {
			if (!isBodyReadOnly())
				throw new MessageNotReadableException ("");
			else
				throw ex;
		} catch (EOFException ex) {
			throw new MessageEOFException (ex.getMessage());
		} catch (IOException ex) {
			JMSException jex = new JMSException ("cannot de-serialize (io problem)");
			jex.setLinkedException (ex);
			throw jex;
		}
	}
	
	public byte readByte()
		throws JMSException 
	{
		try {
			return in.readByte ();
		} catch (NullPointerException ex) {
			if (!isBodyReadOnly())
				throw new MessageNotReadableException ("");
			else
				throw ex;
		} catch (EOFException ex) {
			throw new MessageEOFException (ex.getMessage());
		} catch (IOException ex) {
			JMSException jex = new JMSException ("cannot de-serialize (io problem)");
			jex.setLinkedException (ex);
			throw jex;
		}
	}
	
	public int readBytes(byte[] value)
		throws JMSException 
	{
		try {
			// Returns how many bytes were copied, fewer than the array length near the end, and -1
			// once the body is exhausted rather than throwing MessageEOFException.
			return in.read( value );
		} catch (NullPointerException ex) {
			if (!isBodyReadOnly())
				throw new MessageNotReadableException ("");
			else
				throw ex;
		} catch (EOFException ex) {
			throw new MessageEOFException (ex.getMessage());
		} catch (IOException ex) {
			JMSException jex = new JMSException ("cannot de-serialize (io problem)");
			jex.setLinkedException (ex);
			throw jex;
		}
	}
	
	public int readBytes(byte[] value, int len)
		throws JMSException 
	{
		try {
			// Fills the array from index 0 with at most len bytes; DataInputStream throws
			// IndexOutOfBoundsException when len exceeds the array length.
			return in.read (value, 0, len);
		} catch (NullPointerException ex) {
			if (!isBodyReadOnly())
				throw new MessageNotReadableException ("");
			else
				throw ex;
		} catch (EOFException ex) {
			throw new MessageEOFException (ex.getMessage());
		} catch (IOException ex) {
			JMSException jex = new JMSException ("cannot de-serialize (io problem)");
			jex.setLinkedException (ex);
			throw jex;
		}
	}
	
	public char readChar()
		throws JMSException 
	{
		try {
			return in.readChar ();
		} catch (NullPointerException ex) {
			if (!isBodyReadOnly())
				throw new MessageNotReadableException ("");
			else
				throw ex;
		} catch (EOFException ex) {
			throw new MessageEOFException (ex.getMessage());
		} catch (IOException ex) {
			JMSException jex = new JMSException ("cannot de-serialize (io problem)");
			jex.setLinkedException (ex);
			throw jex;
		}
	}
	
	public double readDouble()
		throws JMSException 
	{
		try {
			return in.readDouble ();
		} catch (NullPointerException ex) {
			if (!isBodyReadOnly())
				throw new MessageNotReadableException ("");
			else
				throw ex;
		} catch (EOFException ex) {
			throw new MessageEOFException (ex.getMessage());
		} catch (IOException ex) {
			JMSException jex = new JMSException ("cannot de-serialize (io problem)");
			jex.setLinkedException (ex);
			throw jex;
		}
	}
	
	public float readFloat()
		throws JMSException 
	{
		try {
			return in.readFloat ();
		} catch (NullPointerException ex) {
			if (!isBodyReadOnly())
				throw new MessageNotReadableException ("");
			else
				throw ex;
		} catch (EOFException ex) {
			throw new MessageEOFException (ex.getMessage());
		} catch (IOException ex) {
			JMSException jex = new JMSException ("cannot de-serialize (io problem)");
			jex.setLinkedException (ex);
			throw jex;
		}
	}
	
	public int readInt()
		throws JMSException 
	{
		try {
			return in.readInt ();
		} catch (NullPointerException ex) {
			if (!isBodyReadOnly())
				throw new MessageNotReadableException ("");
			else
				throw ex;
		} catch (EOFException ex) {
			throw new MessageEOFException (ex.getMessage());
		} catch (IOException ex) {
			JMSException jex = new JMSException ("cannot de-serialize (io problem)");
			jex.setLinkedException (ex);
			throw jex;
		}
	}
	
	public long readLong()
		throws JMSException 
	{
		try {
			return in.readLong();
		} catch (NullPointerException ex) {
			if (!isBodyReadOnly())
				throw new MessageNotReadableException("");
			else
				throw ex;
		} catch (EOFException ex) {
			throw new MessageEOFException(ex.getMessage());
		} catch (IOException ex) {
			JMSException jex = new JMSException("cannot de-serialize (io problem)");
			jex.setLinkedException(ex);
			throw jex;
		}
	}

	public short readShort()
		throws JMSException 
	{
		try {
			return in.readShort();
		} catch (NullPointerException ex) { 
			if (!isBodyReadOnly())
				throw new MessageNotReadableException("");
			else
				throw ex;
		} catch (EOFException ex) {
			throw new MessageEOFException(ex.getMessage());
		} catch (IOException ex) {
			JMSException jex = new JMSException("cannot de-serialize (io problem)");
			jex.setLinkedException(ex);
			throw jex;
		}
	}
	
	public int readUnsignedShort()
		throws JMSException {
		try {
			// Returns the next two bytes as a value from 0 to 65535.
			return in.readUnsignedShort();
		} catch (NullPointerException ex) {
			if (!isBodyReadOnly())
				throw new MessageNotReadableException("");
			else
				throw ex;
		} catch (EOFException ex) {
			throw new MessageEOFException(ex.getMessage());
		} catch (IOException ex) {
			JMSException jex = new JMSException("cannot de-serialize (io problem)");
			jex.setLinkedException(ex);
			throw jex;
		}
	}
	
	public int readUnsignedByte()
		throws JMSException {
		try {
			// Returns the next byte as a value from 0 to 255.
			return in.readUnsignedByte();
		} catch (NullPointerException ex) { 
			if (!isBodyReadOnly())
				throw new MessageNotReadableException("");
			else
				throw ex;
		} catch (EOFException ex) {
			throw new MessageEOFException(ex.getMessage());
		} catch (IOException ex) {
			JMSException jex = new JMSException("cannot de-serialize (io problem)");
			jex.setLinkedException(ex);
			throw jex;
		}
	}
	
	public String readUTF()
		throws JMSException {
		try {
			// Expects the two-byte length prefix written by writeUTF.
			return in.readUTF();
		} catch (NullPointerException ex) { 
			if (!isBodyReadOnly())
				throw new MessageNotReadableException("");
			else
				throw ex;
		} catch (EOFException ex) {
			throw new MessageEOFException(ex.getMessage());
		} catch (IOException ex) {
			JMSException jex = new JMSException("cannot de-serialize (io problem)");
			jex.setLinkedException(ex);
			throw jex;
		}
	}
	
	/**
	 * Gives the total body size regardless of how much has been read, and is only allowed once the
	 * body is read-only.
	 */
	public long getBodyLength()
		throws JMSException {
		if (!isBodyReadOnly())
			throw new MessageNotReadableException("");
		else if (streamData == null)
			return 0;
		else
			return streamData.length;
	}
	
}
