package com.obnefen.eas.jms;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.ObjectInputFilter;
import java.io.ObjectInputStream;
import java.io.ObjectOutput;
import java.io.ObjectOutputStream;
import java.util.HashSet;
import java.util.Set;

import javax.jms.JMSException;
import javax.jms.MessageEOFException;
import javax.jms.MessageFormatException;
import javax.jms.MessageNotReadableException;
import javax.jms.MessageNotWriteableException;
import javax.jms.StreamMessage;

public final
	class StreamMessageImpl
	extends MessageImpl
	implements StreamMessage
{
	transient ByteArrayOutputStream arr;
	transient ObjectOutput out;
	transient ObjectInputStream in;
	byte[] streamData;

	/**
	 * Creates an empty stream message. 
	 * <p> A new encoder and a new byte-stream are created.
	 */
	public
	StreamMessageImpl()
		throws JMSException
	{
		super();
		init();
	}

	/**
	 * Initializes the body of a newly created or cleared StreamMessage object. 
	 * <p> A new encoder and a new byte-stream is created.
	 *
	 * @exception JMSException - if the JMS provider fails to clear message body due to some internal error.
	 */
	private
	void init()
		throws JMSException
	{
		try {
			arr = new ByteArrayOutputStream();
			out = new ObjectOutputStream( arr );
			in = null;
			streamData = null;
		} catch ( IOException ex ) {
			JMSException jex = new JMSException( ex.getMessage() );
			jex.setLinkedException( ex );
			throw jex;
		}
	}

	/**
	 * Gets the XDR-MID for an incoming or outgoing payload as used during the packing of a JMS message.
	 *
	 * @return  	The MID for the derived message class.
	 */
	public
	int getMessageKind()
	{
		return STREAM_MESSAGE_KIND;
	}

	/**
	 * Puts the message body in read-only mode and repositions the stream to the beginning.
	 *
	 * @exception	JMSException - if the stream cannot be reopened.
	 */
	public
	void reset()
		throws JMSException
	{
		setBodyReadOnly( true );
		if ( streamData == null ) {
			streamData = arr.toByteArray();
			arr = null;
			out = null;
		}
		readAhead = null;
		bytesData = null;
		try {
			in = new ObjectInputStream( new ByteArrayInputStream( streamData ) );
			in.setObjectInputFilter( bodyFilter );
		} catch ( IOException ex ) {
			JMSException jex = new JMSException( "io problem" );
			jex.setLinkedException( ex );
			throw jex;
		}
	}

    	/**
	 * Clear out the message body. Clearing a message's body does not clear its header values or property entries. 
	 * <p> If this message body was read-only, calling this method leaves the message body in write-only mode and it will be empty. 
	 * 
	 * @exception JMSException - if the JMS provider fails to clear message body due to some internal error.
	 */
	public
	void clearBody()
		throws JMSException
	{
		init();
		setBodyReadOnly( false );
	}

  
        /**
	 * Creates the message from a wire message, for use by the message producer and consumer implementations.
	 */
	public StreamMessageImpl(JMSWireMessage msg) throws JMSException{
	    super(msg);
	}

    public void encodeBody(DataOutputStream out) throws IOException, JMSException{
	reset();
	out.writeInt(streamData.length);
	out.write(streamData,0,streamData.length);
    }
    
    public void decodeBody(DataInputStream in) throws IOException, JMSException{
	int len  = in.readInt();
	streamData = new byte[len];
	in.readFully(streamData,0,len);
	reset();
    }

    /**
	 * Copies the body of the given stream message; the new message is left in read-only mode.
	 *
	 * @exception JMSException - if the JMS provider fails to initialize the message due to some internal error.
	 */
	public
	StreamMessageImpl( StreamMessage msg )
		throws JMSException
	{
		super( msg );

		msg.reset();

		try {
			init();
			for ( ;; ) {
				Object obj = msg.readObject();
				writeObject( obj );
			}
		} catch ( MessageEOFException ex ) {
			setBodyReadOnly( true );
			reset();
		} catch ( Throwable ex ) {
			setBodyReadOnly( true );
			throw ex;
		}
	}

	private void
	write( Object obj )
		throws JMSException
	{
		if ( isBodyReadOnly() ) {
			throw new MessageNotWriteableException( "" );
		}
		try {
			out.writeObject( obj );
		} catch ( IOException ex ) {
			JMSException jex = new JMSException( "cannot serialize (io problem)" );
			jex.setLinkedException( ex );
			throw jex;
		}
	}
	/**
	 * Writes a boolean to the stream message.
	 *
	 * @param val The boolean value to be written.
	 */
	public
	void writeBoolean( boolean val )
		throws JMSException
	{
		write( new Boolean( val ) );
	}

	/**
	 * Writes out a byte to the stream message.
	 *
	 * @param val The byte value to be written.
	 */
	public
	void writeByte( byte val )
		throws JMSException
	{
		write( new Byte( val ) );
	}

	/**
	 * Writes byte[] to the stream message.
	 *
	 * @param val The byte[] value to be written.
	 */
	public
	void writeBytes( byte[] val )
		throws JMSException
	{
		write( val );
	}

	/**
	 * Writes a portion of a byte[] to the stream message.
	 *
	 * @param val The byte[] value to be written.
	 * @param off The start offset in array.
	 * @param len The number of bytes to be written.
	 *
	 * @exception MessageNotWriteableException   Message not in write only mode.
	 */
	public
	void writeBytes( byte[] val, int off, int len )
		throws JMSException
	{
		byte[] data = new byte[ len ];
		System.arraycopy( val, off, data, 0, len );
		write( data );
	}

	/**
	 * Writes out a char value to the stream message.
	 *
	 * @param val The char value to be written.
	 */
	public
	void writeChar( char val )
		throws JMSException
	{
		write( new Character( val ) );
	}

	/**
	 * Writes a double value to the stream message.
	 *
	 * @param val The double value to be written.
	 */
	public
	void writeDouble( double val )
		throws JMSException
	{
		write( new Double( val ) );
	}

	/**
	 * Writes a float value to the stream message.
	 *
	 * @param val The float value to be written.
	 */
	public
	void writeFloat( float val )
		throws JMSException
	{
		write( new Float( val ) );
	}

	/**
	 * Writes an int to the stream message.
	 *
	 * @param val The int value to be written.
	 */
	public
	void writeInt( int val )
		throws JMSException
	{
		write( new Integer( val ) );
	}

	/**
	 * Writes a long to the stream message.
	 *
	 * @param val The long value to be written.
	 */
	public
	void writeLong( long val )
		throws JMSException
	{
		write( new Long( val ) );
	}

	static final Set primitive = new HashSet();
	static {
		primitive.add( Boolean.class );
		primitive.add( Byte.class );
		primitive.add( Character.class );
		primitive.add( Short.class );
		primitive.add( Integer.class );
		primitive.add( Long.class );
		primitive.add( Float.class );
		primitive.add( Double.class );
		primitive.add( String.class );
		primitive.add( (new byte[0]).getClass() );
	}

	/** A body is read back only of what writeObject accepts: the classes above, and Number, the wrappers' parent. */
	static final ObjectInputFilter bodyFilter = info ->
		info.serialClass() == null || info.serialClass() == Number.class || primitive.contains( info.serialClass() )
			? ObjectInputFilter.Status.UNDECIDED : ObjectInputFilter.Status.REJECTED;

	/**
	 * Writes a Java object to the stream message.
	 *
	 * <P>Note that this method only works for the objectified primitive 
	 * object types (Integer, Double, Long ...), String's  and byte arrays.
	 *
	 * @param val The object to be written
	 */

	public
	void writeObject( Object val )
		throws JMSException
	{
		if ( val != null ) {
			if ( !primitive.contains( val.getClass() ) )
				throw new MessageFormatException( new StringBuffer( "illegal value: " ).append( val.getClass() ).toString() );
		}
		write( val );
	}

	/**
	 * Writes a short to the stream message.
	 *
	 * @param val The short value to be written.
	 */
	public
	void writeShort( short val )
		throws JMSException
	{
		write( new Short( val ) );
	}

	/**
	 * Writes a string to the stream message.
	 *
	 * @param val The String value to be written.
	 */
	public
	void writeString( String val )
		throws JMSException
	{
		write( val );
	}

	private
	void dump( String msg, Object obj )
	{
	}

	private Object readAhead = null;
	transient byte[] bytesData;
	transient int index;
	private void pushback( Object obj )
		throws JMSException
	{
		if ( readAhead != null )
			throw new JMSException( "internal error" );
		if ( obj != null )
			readAhead = obj;
	}
	private Object read()
		throws JMSException
	{
		if ( !isBodyReadOnly() )
			throw new MessageNotReadableException( "" );
		if ( isReadingBytes() )
			throw new MessageFormatException( "unfinished readBytes" );
		if ( readAhead != null ) {
			Object result = readAhead;
			readAhead = null;
			return result;
		}
		try {
			return in.readObject();
		} catch ( EOFException ex ) {
			JMSException jex = new MessageEOFException( "during read" );
			jex.setLinkedException( ex );
			throw jex;
		} catch ( IOException ex ) {
			JMSException jex = new JMSException( "io exception" );
			jex.setLinkedException( ex );
			throw jex;
		} catch ( ClassNotFoundException ex ) {
			JMSException jex = new JMSException( "serialization problem" );
			jex.setLinkedException( ex );
			throw jex;
		}
	}

	/**
	 * Reads a boolean from the stream message.
	 *
	 * @exception MessageNotReadableException - Message is in write-only mode.
	 * @exception MessageEOFException - an end of message stream
	 */
	public
	boolean readBoolean()
		throws JMSException
	{
		Object obj = null;
		try {
			return Convert.toBoolean( obj=read() );
		} catch ( NumberFormatException ex ) {
			pushback( obj );
			throw ex;
		} catch ( NullPointerException ex ) {
			pushback( obj );
			throw ex;
		} catch ( MessageFormatException ex ) {
			pushback( obj );
			throw ex;
		}
	}

	/** Reads a signed 8 bit value from the stream message.
	 * 
	 * @exception JMSException - an end of message stream or other JMS exception
	 * 
	 */

	public
	byte readByte()
		throws JMSException
	{
		Object obj = null;
		try {
			return Convert.toByte( obj=read() );
		} catch ( NumberFormatException ex ) {
			pushback( obj );
			throw ex;
		} catch ( NullPointerException ex ) {
			pushback( obj );
			throw ex;
		} catch ( MessageFormatException ex ) {
			pushback( obj );
			throw ex;
		}
	}

	private boolean isReadingBytes()
	{
		if ( bytesData != null )
			return true;
		return false;
	}
	/** Reads a byte array field from the stream message into the specified byte[] object (the read buffer). 
	 *
	 * @param value - the buffer into which the data is read.
	 *
	 * @return the total number of bytes read into the buffer, 0 if the field is empty, or -1 if the field is null or was already fully read.
	 * @exception JMSException - if the message is write-only or a format error.
	 * 
	 */

	public
	int readBytes( byte[] value )
		throws JMSException
	{
		if ( !isReadingBytes() ) {
			Object obj = null;
			try {
				bytesData = Convert.toByteArray( obj=read() );
			} catch ( NumberFormatException ex ) {
				pushback( obj );
				throw ex;
			} catch ( NullPointerException ex ) {
				pushback( obj );
				throw ex;
			} catch ( MessageFormatException ex ) {
				pushback( obj );
				throw ex;
			}
			index = 0;
		}

		if ( bytesData == null )
			return -1;

		int rest = bytesData.length - index;
		if ( rest == 0 ) {
			bytesData = null;
			return index == 0 ? 0 : -1;
		}

		if ( value.length <= rest ) {
			System.arraycopy( bytesData, index, value, 0, value.length );
			index += value.length;
			return value.length;
		}

		System.arraycopy( bytesData, index, value, 0, rest );
		bytesData = null;
		return rest;
	}

	/** Reads a Unicode character value from the stream message. 
	 * 
	 * @exception JMSException - an end of message stream or other JMS exception
	 */
	public
	char readChar()
		throws JMSException
	{
		Object obj = null;
		try {
			return Convert.toChar( obj=read() );
		} catch ( NumberFormatException ex ) {
			pushback( obj );
			throw ex;
		} catch ( NullPointerException ex ) {
			pushback( obj );
			throw ex;
		} catch ( MessageFormatException ex ) {
			pushback( obj );
			throw ex;
		}
	}

	/** Reads a double value from the stream message. 
	 * 
	 * @exception JMSException - an end of message stream or other JMS exception
	 */
	public
	double readDouble()
		throws JMSException
	{
		Object obj = null;
		try {
			return Convert.toDouble( obj=read() );
		} catch ( NumberFormatException ex ) {
			pushback( obj );
			throw ex;
		} catch ( NullPointerException ex ) {
			pushback( obj );
			throw ex;
		} catch ( MessageFormatException ex ) {
			pushback( obj );
			throw ex;
		}
	}

	/** Reads a float value from the stream message. 
	 * 
	 * @exception JMSException - an end of message stream or other JMS exception
	 */

	public
	float readFloat()
		throws JMSException
	{
		Object obj = null;
		try {
			return Convert.toFloat( obj=read() );
		} catch ( NumberFormatException ex ) {
			pushback( obj );
			throw ex;
		} catch ( NullPointerException ex ) {
			pushback( obj );
			throw ex;
		} catch ( MessageFormatException ex ) {
			pushback( obj );
			throw ex;
		}
	}

	/** Reads a signed 32 bit integer from the stream message. 
	 * 
	 * @exception JMSException - an end of message stream or other JMS exception
	 * 
	 */
	public
	int readInt()
		throws JMSException
	{
		Object obj = null;
		try {
			return Convert.toInt( obj=read() );
		} catch ( NumberFormatException ex ) {
			pushback( obj );
			throw ex;
		} catch ( NullPointerException ex ) {
			pushback( obj );
			throw ex;
		} catch ( MessageFormatException ex ) {
			pushback( obj );
			throw ex;
		}
	}

	/** Reads a signed 64 bit value from a stream message. 
	 * 
	 * @exception JMSException - an end of message stream or other JMS exception
	 * 
	 */

	public
	long readLong()
		throws JMSException
	{
		Object obj = null;
		try {
			return Convert.toLong( obj=read() );
		} catch ( NumberFormatException ex ) {
			pushback( obj );
			throw ex;
		} catch ( NullPointerException ex ) {
			pushback( obj );
			throw ex;
		} catch ( MessageFormatException ex ) {
			pushback( obj );
			throw ex;
		}
	}

	/** Reads a signed 16 bit value from a stream message. 
	 * 
	 * @exception JMSException - an end of message stream or other JMS exception
	 * 
	 */

	public
	short readShort()
		throws JMSException
	{
		Object obj = null;
		try {
			return Convert.toShort( obj=read() );
		} catch ( NumberFormatException ex ) {
			pushback( obj );
			throw ex;
		} catch ( NullPointerException ex ) {
			pushback( obj );
			throw ex;
		} catch ( MessageFormatException ex ) {
			pushback( obj );
			throw ex;
		}
	}

	/** Reads a Java object from the stream message. 
	 * Note that this method can be used for reading datatypes that are represented by Java object types. <P>
	 * For example, if the message has an int, reading it using readObject will return a int value with type of Integer (and readInt returns an int). 
	 * <P>Thus, readObject is useful when the message was written with writeObject as a method for sending pure objects. 
	 *
	 * @return A Java object from the stream message, in objectified format (for example, if the object was written as an int, an Integer is returned). 
	 *
	 * @exception MessageNotReadableException - Message is in write-only mode.
	 * @exception MessageEOFException - an end of message stream
	 */
	public
	Object readObject()
		throws JMSException
	{
		return read();
	}

	/** Reads in a string from a stream message. 
	 * 
	 * @exception JMSException - an end of message stream or other JMS exception
	 */
	public
	String readString()
		throws JMSException
	{
		Object obj = null;
		try {
			return Convert.toString( obj=read() );
		} catch ( NumberFormatException ex ) {
			pushback( obj );
			throw ex;
		} catch ( NullPointerException ex ) {
			pushback( obj );
			throw ex;
		} catch ( MessageFormatException ex ) {
			pushback( obj );
			throw ex;
		}
	}
}
