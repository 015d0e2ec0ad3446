/*
 * Holds the header fields and typed properties shared by all message kinds, and leaves body
 * encoding, decoding and clearing to subclasses. Properties live in a lazily created map keyed by
 * name. _setProperty checks a props-read-only flag before every write. A message is built from a
 * JMSWireMessage, which copies headers, adds delivery-count and original-destination properties
 * and then marks body and properties read-only. It can also be built from any Message by copying
 * through the public setters. Acknowledgement goes through a weakly held target set at delivery,
 * and toString prints the kind, non-default headers and properties.
 */
package com.obnefen.eas.jms;

import com.obnefen.util.SmallMap;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.Map;
import java.util.NoSuchElementException;

import javax.jms.DeliveryMode;
import javax.jms.Destination;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageFormatException;
import javax.jms.MessageNotWriteableException;
import javax.jms.Queue;
import javax.jms.TextMessage;
import javax.jms.Topic;

abstract
class MessageImpl implements Message 
{
	/**
	 * Header fields are package-visible so the wire constructor can copy them directly;
	 * destinations hold only DestinationImpl because the setters turn other Destination types into
	 * a JMSException.
	 */
	DestinationImpl jms_destination;
	DestinationImpl jms_replyTo;
	int             jms_deliveryMode;
	boolean         jms_redelivered;
	String          jms_type;
	long            jms_expiration;
	int             jms_priority;
	long            jms_timestamp;
	String          jms_correlationID;
	String          jms_messageID;

	/**
	 * Body and property write locks; both start false for locally built messages and are set true
	 * by the wire constructor.
	 */
	private boolean    isBodyReadOnly_    = false;
	private boolean    isPropsReadOnly_   = false;
	/**
	 * Null until the first property is set, so every reader must treat null as an empty property
	 * set.
	 */
	Map                properties         = null;

	/**
	 * Kind codes returned by getMessageKind; toString picks its label from them.
	 */
	static final int PLAIN_MESSAGE_KIND  = 0;
	static final int TEXT_MESSAGE_KIND   = 1;
	static final int BYTES_MESSAGE_KIND  = 2;
	static final int STREAM_MESSAGE_KIND = 3;
	static final int OBJECT_MESSAGE_KIND = 4;
	static final int MAP_MESSAGE_KIND    = 5;

	Map
	getProperties()
	{
		return this.properties;
	}

	abstract int
	getMessageKind();

	abstract void
	encodeBody(DataOutputStream out)
		throws JMSException, IOException;

	abstract void
	decodeBody(DataInputStream in)
		throws JMSException, IOException;

	boolean
	isBodyReadOnly()
	{
		return this.isBodyReadOnly_;
	}

	boolean
	isPropsReadOnly()
	{
		return this.isPropsReadOnly_;
	}

	void
	setBodyReadOnly(boolean val) 
	{
		this.isBodyReadOnly_ = val;
	}

	void
	setPropsReadOnly(boolean val)
	{
		this.isPropsReadOnly_ = val;
	}

	/**
	 * A null name throws NullPointerException even when no properties exist; an unknown name, or
	 * no map at all, yields null.
	 */
	private Object
	_getProperty (String name)
	{
		if (name == null) {
			throw new NullPointerException();
		}

		if (this.properties == null) {
			return null;
	    }
		else {
			return this.properties.get (name);
		}
	}

	private void
	_setProperty (String name, Object val)
		throws JMSException
	{
		// The read-only check comes first, so on a read-only message even an empty name reports
		// MessageNotWriteableException rather than IllegalArgumentException.
		if (this.isPropsReadOnly()) {
			throw new MessageNotWriteableException(
				"trying to set property " + name + " to " +
				val);
		}
		
		if (name != null && name.length() != 0) {
			// Created on the first successful write only, so messages without properties carry no
			// map.
			if (this.properties == null) {
				this.properties = new SmallMap();
			}

			this.properties.put (name, val);
	    }
		else {
			throw new IllegalArgumentException("illegal name of property");
	    }
	}
    
    /**
     * Unlike _getProperty, a null name does not throw when the message has no properties; it
     * returns false.
     */
    public boolean 
    propertyExists (String name)
    {
		if (this.properties == null)
			return false;
		else
			return this.properties.containsKey (name);
    }
    
    /**
     * Each typed getter reads the raw value and leaves conversion, and any MessageFormatException,
     * to Convert.
     */
    public double 
    getDoubleProperty (String name)
		throws MessageFormatException
    {
		Object val = this._getProperty(name);
		return Convert.toDouble(val);
    }

    public float 
    getFloatProperty (String name)
		throws MessageFormatException
    {
		Object val = this._getProperty(name);
		return Convert.toFloat(val);
    }

    public boolean 
    getBooleanProperty (String name)
		throws MessageFormatException
    {
		Object val = this._getProperty(name);
		return Convert.toBoolean(val);
    }

    public byte 
    getByteProperty (String name)
		throws MessageFormatException
    {
		Object val = this._getProperty(name);
		return Convert.toByte(val);
    }

    public short 
    getShortProperty (String name)
		throws MessageFormatException
    {
		Object val = this._getProperty(name);
		return Convert.toShort(val);
    }

    public int 
    getIntProperty (String name)
		throws MessageFormatException
    {
		Object val = this._getProperty(name);
		return Convert.toInt(val);
    }

    public long 
    getLongProperty (String name)
		throws MessageFormatException
    {
		Object val = this._getProperty(name);
		return Convert.toLong(val);
    }

    public String 
    getStringProperty (String name)
		throws JMSException
    {
		Object val = this._getProperty(name);
		return Convert.toString(val);
    }

    public Object 
    getObjectProperty (String name)
    {
		return this._getProperty(name);
    }    
    
    /**
     * Each typed setter boxes the primitive and goes through _setProperty, so the read-only and
     * name checks apply the same way.
     */
    public void 
    setBooleanProperty (String name, boolean value)
		throws JMSException
    {
		this._setProperty(name, new Boolean(value));
    }    

    public void 
    setByteProperty (String name, byte value)
		throws JMSException
    {
		this._setProperty(name, new Byte(value));
    }    

    public void 
    setShortProperty (String name, short value)
		throws JMSException
    {
		this._setProperty(name, new Short(value));
    }

    public void 
    setIntProperty (String name, int value)
		throws JMSException
    {
		this._setProperty(name, new Integer(value));
    }

    public void 
    setLongProperty (String name, long value)
		throws JMSException
    {
		this._setProperty(name, new Long(value));
    }

    public void 
    setFloatProperty (String name, float value)
		throws JMSException
    {
		this._setProperty(name, new Float(value));
    }

    public void 
    setDoubleProperty (String name, double value)
		throws JMSException
    {
		this._setProperty(name, new Double(value));
    }

    /**
     * A null value is stored as is here, whereas setObjectProperty rejects null because it matches
     * none of the allowed types.
     */
    public void 
    setStringProperty (String name, String value)
		throws JMSException
    {
		this._setProperty(name, value);
    }

    public void 
    setObjectProperty (String name, Object value)
		throws JMSException
    {
		// Only boxed primitives and String are accepted; for example an Integer passes, while a
		// Character, a Date or null throws MessageFormatException.
		if (value instanceof Boolean ||
			value instanceof Byte ||
			value instanceof Short ||
			value instanceof Integer ||
			value instanceof Long ||
			value instanceof Float ||
			value instanceof Double ||
			value instanceof String) {
			this._setProperty(name, value);
	    }
		else {
			throw new MessageFormatException("illegal object kind");
	    }
    }

    /**
     * Shared empty enumeration returned when no property map exists, so no new object is made per
     * call.
     */
    private static Enumeration 
	nullEnumeration = new Enumeration () {
		public boolean 
		hasMoreElements ()
		{
			return false;
		}
		public Object
		nextElement()
		{
			throw new NoSuchElementException();
		}
	};

    public Enumeration
	getPropertyNames ()
    {
		if (this.properties != null)
			return Collections.enumeration (this.properties.keySet());
		else
			return nullEnumeration;
    }

    /**
     * Drops the whole map and makes properties writable again, so a received message can take new
     * properties; the body lock is left unchanged.
     */
    public void
	clearProperties ()
		throws MessageNotWriteableException
    {
		this.properties = null;
		this.setPropsReadOnly(false);
    }

	public void
	setJMSDestination (Destination dest)
		throws JMSException
	{
		// A null destination passes the cast and is stored; any Destination not implemented by
		// DestinationImpl becomes a JMSException.
		try {
			this.jms_destination = (DestinationImpl) dest;
	    } 
		catch (ClassCastException ex) {
			throw new JMSException("foreign destination");
	    }
	}

    public Destination
	getJMSDestination()
    {
		return this.jms_destination;
    }

	public void
	setJMSReplyTo (Destination dest)
		throws JMSException
	{
		try {
			this.jms_replyTo = (DestinationImpl) dest;
	    } 
		catch (ClassCastException ex) {
			throw new JMSException("foreign destination");
	    }
	}

    public Destination
	getJMSReplyTo()
    {
		return this.jms_replyTo;
    }

    public void
	setJMSRedelivered (boolean val)
    {
        this.jms_redelivered = val;
    }

    public boolean
	getJMSRedelivered()
    {
        return this.jms_redelivered;
    }

    public void
	setJMSDeliveryMode (int val)
    {
		this.jms_deliveryMode = val;
    }

    public int
	getJMSDeliveryMode()
    {
		return this.jms_deliveryMode;
    }

    public void
	setJMSType (String val)
    {
		this.jms_type = val;
    }

    public String
	getJMSType()
    {
		return this.jms_type;
    }

    public void
	setJMSMessageID (String val)
    {
		this.jms_messageID = val;
    }

    public String
	getJMSMessageID()
    {
		return this.jms_messageID;
    }

    public void
	setJMSCorrelationIDAsBytes (byte[] val)
		throws JMSException
    {
		try {
			// ISO8859_1 maps each byte 0 to 255 onto one char, so getJMSCorrelationIDAsBytes
			// returns the same bytes; for example byte 0xE9 becomes char U+00E9 and back.
			this.setJMSCorrelationID(new String (val, "ISO8859_1"));
	    } 
		catch (UnsupportedEncodingException ex) {
			JMSException jex = new JMSException(ex.getMessage());
			jex.setLinkedException(ex);
			throw jex;
	    }
    }
    
    public byte[]
	getJMSCorrelationIDAsBytes ()
		throws JMSException
    {
		try {
			String id = this.getJMSCorrelationID();
			// A null correlation ID gives null bytes rather than an empty array.
			return id == null ? null : id.getBytes("ISO8859_1");
	    } 
		catch (UnsupportedEncodingException ex) {
			JMSException jex = new JMSException(ex.getMessage());
			jex.setLinkedException(ex);
			throw jex;
	    }
    }

    public void
	setJMSCorrelationID (String val)
    {
		this.jms_correlationID = val;
    }

    public String
	getJMSCorrelationID()
    {
		return this.jms_correlationID;
    }

    public void
	setJMSExpiration (long val)
    {
		this.jms_expiration = val;
    }

    public long
	getJMSExpiration()
    {
        return this.jms_expiration;
    }
    
    public void
	setJMSTimestamp (long val)
    {
		this.jms_timestamp = val;
    }

    public long
	getJMSTimestamp()
    {
        return this.jms_timestamp;
    }

    public void
	setJMSPriority (int val)
    {
		this.jms_priority = val;
    }

    public int
	getJMSPriority()
    {
		return this.jms_priority;
    }

	protected
	MessageImpl()
	{
		// Nothing
	}

    /**
     * Builds a message from its wire form, reading headers straight from the wire fields without
     * going through the setters.
     */
    MessageImpl(JMSWireMessage orig)
		throws JMSException
    {
		this.properties          = orig.getProperties();
		this.jms_messageID       = orig.jms_messageID;
		this.jms_destination     = orig.jms_destination;
		this.jms_replyTo         = orig.jms_replyTo;
		this.jms_deliveryMode    = orig.jms_deliveryMode;
		this.jms_redelivered     = orig.jms_redelivered;
		this.jms_type            = orig.jms_type;
		this.jms_expiration      = orig.jms_expiration;
		this.jms_priority        = orig.jms_priority;
		this.jms_timestamp       = orig.jms_timestamp;
		this.jms_correlationID   = orig.jms_correlationID;

		// These property writes must come before the read-only flags are set below, or
		// _setProperty would throw MessageNotWriteableException.
		this.setIntProperty("JMSXDeliveryCount", orig.jmsx_deliveryCount);
		// Only the destination name is stored, as a String, since setObjectProperty accepts no
		// destination objects.
		if (orig.jmsx_originalDestination != null) {
			this.setObjectProperty(
				"JMSXOriginalDestination", 
				orig.jmsx_originalDestination.getName()
			);
	    }

		this.wireMessage = orig;
		this.isBodyReadOnly_ = true;
		this.isPropsReadOnly_ = true;
    }

    /**
     * Copies any message through the public setters, so a property of an unsupported type throws
     * MessageFormatException and a foreign destination throws JMSException; both read-only flags
     * stay false.
     */
    MessageImpl (Message orig)
		throws JMSException
    {
		Enumeration en = orig.getPropertyNames();

		while (en.hasMoreElements()) {
			String name = (String) en.nextElement();
			this.setObjectProperty(name, orig.getObjectProperty(name));
	    }

		this.setJMSMessageID(orig.getJMSMessageID());
		this.setJMSDestination(orig.getJMSDestination());
		this.setJMSReplyTo(orig.getJMSReplyTo());
		this.setJMSDeliveryMode(orig.getJMSDeliveryMode());
		this.setJMSRedelivered(orig.getJMSRedelivered());
		this.setJMSType(orig.getJMSType());
		this.setJMSExpiration(orig.getJMSExpiration());
		this.setJMSPriority(orig.getJMSPriority());
		this.setJMSTimestamp(orig.getJMSTimestamp());
		this.setJMSCorrelationID(orig.getJMSCorrelationID());
    }

	/**
	 * Set only by the wire constructor; null for messages built any other way.
	 */
	private JMSWireMessage wireMessage;

	JMSWireMessage
	getJMSWireMessage()
	{
		return this.wireMessage;
    }

	/**
	 * Held weakly so the message does not keep its target alive; once the target is collected,
	 * acknowledge throws as if the message had never been delivered.
	 */
	public void
	setAcknowledgeTarget (AcknowledgeTarget target)
	{
		this.ackTarget = new WeakReference (target);
	}

	public AcknowledgeTarget
	getAcknowledgeTarget()
	{
		if (this.ackTarget == null) {
			return null;
		}
		else {
			return (AcknowledgeTarget)ackTarget.get();
		}
	}

	/**
	 * Transient, so it is left out if the message is serialized.
	 */
	private transient WeakReference ackTarget;

	/**
	 * Set only after the target's acknowledge returns; if that throws, the flag stays false and a
	 * later call retries.
	 */
	boolean isAcknowledged = false;

	public void
	acknowledge()
		throws JMSException
	{
		AcknowledgeTarget ack = this.getAcknowledgeTarget();

		if (ack == null) {
			throw new javax.jms.IllegalStateException(
				"message has not been delivered"
			);
		}

		// Repeat calls return without reaching the target again.
		if (this.isAcknowledged) {
			return;
	    }

		ack.acknowledge(this);

		this.isAcknowledged = true;
	}

	public abstract void
	clearBody()
		throws JMSException;

	// ------------------------------------------------------------    

    public int
	compareTo (Object other)
    {
		// Always throws, so messages cannot be compared or kept in sorted collections.
		throw new RuntimeException("messages are not comparable");
	}

    public String
	toString ()
    {
		StringBuffer sb = new StringBuffer();
      
		// A kind code outside the six constants adds no label, and the output starts at the
		// bracket.
		switch (this.getMessageKind()) {
			case  PLAIN_MESSAGE_KIND   :
				sb.append("Message");
				break;
			case  TEXT_MESSAGE_KIND   :
				// Relies on a subclass that reports TEXT_MESSAGE_KIND also implementing
				// TextMessage; a JMSException from getText is printed inline instead of
				// propagated.
				TextMessage tm = (TextMessage)this;
				sb.append("TextMessage \"");
				try {
					sb.append (tm.getText());
				}
				catch (JMSException ex) {
					sb.append ("EXCEPTION:"+ex);
				}
				sb.append("\"");
				break;
			case  BYTES_MESSAGE_KIND   :
				sb.append("BytesMessage");
				break;
			case  STREAM_MESSAGE_KIND   :
				sb.append("StreamMessage");
				break;
			case  OBJECT_MESSAGE_KIND   :
				sb.append("ObjectMessage");
				break;
			case  MAP_MESSAGE_KIND   :
				sb.append("MapMessage");
				break;
		}

		sb.append('[');
		
		if (this.jms_destination != null) {
			sb.append("dst=");
			sb.append(this.jms_destination);
			sb.append("; ");
	    }

		if (this.jms_replyTo != null) {
			sb.append("reply=");
			sb.append(this.jms_replyTo);
			sb.append("; ");
	    }

		// Any delivery mode other than PERSISTENT prints as transient, including the default 0 of
		// an unset field.
		sb.append(this.jms_deliveryMode == DeliveryMode.PERSISTENT ?
			"persistent; " : "transient; ");

		if (this.jms_redelivered) {
			sb.append("redelivered; ");
	    }

		if (this.jms_type != null && this.jms_type.length() != 0) {
			sb.append("type=");
			sb.append(this.jms_type);
			sb.append("; ");
	    }

		if (this.jms_timestamp != 0) {
			sb.append("time=");
			sb.append(this.jms_timestamp);
			sb.append("; ");
	    }

		// Expiration is shown only when set and different from the timestamp; for example
		// timestamp 5000 with expiration 5000 prints no exp entry, while expiration 8000 prints
		// exp=8000.
		if (this.jms_expiration != 0 &&
			this.jms_expiration-this.jms_timestamp != 0) 
		{
			sb.append("exp=");
			sb.append(this.jms_expiration);
			sb.append("; ");
	    }

		// The default priority is omitted.
		if (this.jms_priority != Message.DEFAULT_PRIORITY) {
			sb.append("pri=");
			sb.append(this.jms_priority);
			sb.append("; ");
	    }

		if (this.jms_messageID != null) {
			sb.append("id=");
			sb.append(this.jms_messageID);
			sb.append("; ");
	    }

		// Properties follow in map iteration order as key=value pairs separated by semicolons,
		// with null values shown as null.
		if (this.properties != null) {
			sb.append('{');

			Iterator it = this.properties.keySet().iterator();
			boolean isFirst = true;

			while (it.hasNext()) {
				String key = (String)it.next();
				Object val = properties.get(key);
				if (!isFirst) {
					sb.append("; ");
				}
				sb.append(key);
				sb.append('=');
				sb.append(val == null ? "null" : val.toString());
				isFirst = false;
			}

			sb.append('}');
	    }

		sb.append(']');
      
		return sb.toString();
    }

	// ------------------------------------------------------------

	public boolean
	isTopicMessage()
	{
		// A null destination makes both this and isQueueMessage return false.
		return this.getJMSDestination() instanceof Topic;
	}

    public boolean
	isQueueMessage() 
	{
	  return this.getJMSDestination() instanceof Queue;
	}
}
