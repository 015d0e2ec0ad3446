package com.obnefen.eas.jms;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.jms.JMSException;
import javax.jms.MessageNotWriteableException;
import javax.jms.TextMessage;

public final
	class TextMessageImpl
	extends MessageImpl
	implements TextMessage
{
	private String text;
	/**
	 * Gets the XDR-MID for an incoming or outgoing payload as used during the packing of a JMS message.
	 *
	 * @return  	The MID for the derived message class.
	 */
	public
	int getMessageKind()
	{
		return TEXT_MESSAGE_KIND;
	}

	/**
	 * A flag byte, then: nothing for no text (0); the text by writeUTF (1); for a text of more than
	 * 21845 chars, which may encode to more than writeUTF's 65535 bytes, an int byte count and its
	 * UTF-8 bytes (2).
	 */
	public void encodeBody(DataOutputStream out) throws IOException{
	    if(text==null){
		out.writeBoolean(false);
	    }else if(text.length()>65535/3){
		byte[] b=text.getBytes("UTF-8");
		out.writeByte(2);
		out.writeInt(b.length);
		out.write(b);
	    }else{
		out.writeBoolean(true);
		out.writeUTF(text);
	    }
	}
    
	public void decodeBody(DataInputStream in) throws IOException{
	    int val = in.readByte();
	    if(val==2){
		byte[] b=new byte[in.readInt()];
		in.readFully(b);
		text=new String(b,"UTF-8");
	    }else if(val!=0){
		text=in.readUTF();
	    }else{
		text = null;
	    }
	}
    
   /**
	 * Clears out the message body.
	 * <p>The message body mode is reset
	 * back to
	 * <CODE>write-only</CODE>
	 * and its contents are emptied.
	 *
	 * @exception	JMSException Message provider failed to clear message.
	 */
	public
	void clearBody()
		throws JMSException
	{
		text=null;
		setBodyReadOnly(false);
	}
  
        /**
	 * Creates an empty text message.
	 */
	public TextMessageImpl() {}
	
	/**
	 * Creates the message from a wire message, for use by the message producer and consumer implementations.
	 */
	public TextMessageImpl(JMSWireMessage orig) throws JMSException {
	    super(orig);
	}

	/**
	 * Copies the text of the given text message; the new message is left in read-only mode.
	 *
	 * @exception JMSException - if the JMS provider fails to initialize the message due to some internal error.
	 */
	public
	TextMessageImpl( TextMessage msg )
		throws JMSException
	{
		super( msg );
		setBodyReadOnly( false );
		setText( msg.getText() );
		setBodyReadOnly( true );
	}


	/**
	 * Sets a string containing the message's data.
	 *
	 * @param	text string describing the message's data.
	 *
	 * @exception	MessageNotWriteableException if the message is read-only
	 */
	public
	void setText( String text )
		throws MessageNotWriteableException
	{
		if ( isBodyReadOnly() ) throw new MessageNotWriteableException( "setting text body" );
		this.text = text;
	}

	/**
	 * Returns the string containing the message's data.
	 *
	 * @return A string describing the message's data.
	 */
	public
	String getText()
	{
		return text;
	}
}
