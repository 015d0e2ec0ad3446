/*
 * Carries a JMS message in a compact, serializable form. The constructor or forMessage copies
 * header fields from a MessageImpl and stores its properties and body as encoded byte arrays.
 * toMessage rebuilds the matching MessageImpl subclass from messageKind and those bytes. getBytes
 * and fromBytes move the whole object through Java serialization, and fromBytes limits which
 * classes the stream may name. getProperties decodes properties lazily into a transient cache that
 * property lookups and toString share, and compareTo orders messages by priority, then by MSGID.
 */
package com.obnefen.eas.jms;

import com.obnefen.util.SmallMap;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Date;
import java.util.Iterator;
import java.util.Map;

import javax.jms.BytesMessage;
import javax.jms.DeliveryMode;
import javax.jms.JMSException;
import javax.jms.MapMessage;
import javax.jms.Message;
import javax.jms.ObjectMessage;
import javax.jms.StreamMessage;
import javax.jms.TextMessage;

public class JMSWireMessage implements Serializable, Cloneable, Comparable {
	private static final long serialVersionUID = 7000L; // !!! may need change if incompatible modifications are made
	
	/**
	 * Shared zero-length array, so callers that need an empty JMSWireMessage[] can reuse one
	 * instance.
	 */
	public static final JMSWireMessage[] EMPTYARRAY = new JMSWireMessage[0];

    // Accessed from MessageImpl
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
     * The constructor sets only jmsx_deliveryCount (to 1); the other JMSX fields keep their zero
     * or null defaults unless set elsewhere.
     */
    int             jmsx_deliveryCount;
    DestinationImpl jmsx_originalDestination;
    String          jmsx_errorDestination;
    int             jmsx_maxDeliveryCount;
    int             jmsx_redeliveryDelay;

    long            MSGID;     // server-internal id
    long            ackID;     // server-internal outstanding ACK handle

    String consumerName;  // internal: name of durable subscription

    /**
     * Properties as count-prefixed key/value bytes built in the constructor; null when the source
     * message had no property map. This form, not the decoded map, survives serialization.
     */
    byte[] encodedProperties;
    /**
     * Decoded cache of encodedProperties, filled by getProperties; being transient it is null
     * again after fromBytes, so the first property read decodes afresh.
     */
    transient SmallMap transientProperties;

    /**
     * One of the MessageImpl message kind constants; toMessage uses it to pick the subclass whose
     * decodeBody can read messageBody.
     */
    int messageKind;
    
    /**
     * Body bytes written by the source message's encodeBody, readable only by the decodeBody of
     * the same kind.
     */
    byte[] messageBody;

    
    // ----------------------------------------------------------------------------
    // Consumer name: 
    // ----------------------------------------------------------------------------

    /**
     *  A Durable subscriber name, as set by the consumer when creating a durable 
     *  subscription.
     */
    String getConsumerName() {
        return consumerName; 
    }
    void setConsumerName(String name) {
        consumerName = name;
    }
    
    // ----------------------------------------------------------------------------
    // Serialization: 
    // ----------------------------------------------------------------------------

    byte[] getBytes() throws JMSException
    {
        // Java-serializes the whole object, so encodedProperties and messageBody travel as byte
        // arrays while transientProperties is skipped; close flushes the stream before the bytes
        // are taken.
        try {
            ByteArrayOutputStream barr = new ByteArrayOutputStream(); 
            ObjectOutputStream out = new ObjectOutputStream(barr);
            out.writeObject(this);
            out.close();
            return barr.toByteArray();
        }
        catch(IOException ex) {
            // intercept Objectstream exceptions like incompatible versions
            throw Util.translate("cannot serialize wiremessage", ex);
        }
    }
    
    /**
     * Reverses getBytes; msgId only goes into the error text. Every class named in the stream must
     * pass isWireClass before it is resolved, otherwise InvalidClassException stops the read.
     */
    static JMSWireMessage fromBytes(byte bytes[], long msgId) throws JMSException {
        try {
            ByteArrayInputStream bin = new ByteArrayInputStream(bytes);
            ObjectInputStream in = new ObjectInputStream(bin) {
                protected Class resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
                    if(!isWireClass(desc.getName())) {
                        throw new InvalidClassException(desc.getName(), "class not allowed in wiremessage");
                    }
                    return super.resolveClass(desc);
                }
            };
            return (JMSWireMessage)in.readObject();
        }
        catch(RuntimeException ex) {
            throw ex;
        }
        catch(Exception ex) {
            // intercept Objectstream exceptions like incompatible versions
            throw Util.translate("cannot deserialize wiremessage, msgId: " + msgId, ex);
        }
    }

    /**
     * Accepts a stream class name if, after its array brackets are stripped, it is a one-letter
     * primitive code, lies under this class's package prefix, or sits directly in java.lang.
     * Example: "[Ljava.lang.String;" becomes "java.lang.String", whose last dot is at index 9, the
     * length of "java.lang", so it passes; "java.lang.reflect.Proxy" has its last dot at 17 and
     * fails.
     */
    private static boolean isWireClass(String name) {
        while(name.startsWith("[")) {
            name = name.substring(1);
        }
        // Example: "[[B" leaves "B" after the loop.
        if(name.length() == 1) { return true; } // primitive array component
        if(name.startsWith("L") && name.endsWith(";")) {
            name = name.substring(1, name.length() - 1);
        }
        String own = JMSWireMessage.class.getName();
        // The prefix keeps its trailing dot, so only names in this package or its subpackages
        // match, not a sibling package whose name merely starts the same way.
        String pkg = own.substring(0, own.lastIndexOf('.') + 1);
        if(name.startsWith(pkg)) { return true; }
        return name.startsWith("java.lang.") && (name.lastIndexOf('.') == "java.lang".length());
    }
    
    // ----------------------------------------------------------------------------
    // Construction: 
    // ----------------------------------------------------------------------------
    
    /**
     * Encode the given message into a wire message
     */
    JMSWireMessage(MessageImpl msg) throws JMSException
    {
        // Header values are copied one field at a time; MSGID, ackID and consumerName are not
        // copied and keep their defaults.
        this.messageKind = msg.getMessageKind();
        this.jms_messageID = msg.jms_messageID;
        this.jms_destination = msg.jms_destination;
        this.jms_replyTo = msg.jms_replyTo;
        this.jms_deliveryMode = msg.jms_deliveryMode;
        this.jms_redelivered = msg.jms_redelivered;
        this.jms_type = msg.jms_type;
        this.jms_expiration = msg.jms_expiration;
        this.jms_priority = msg.jms_priority;
        this.jms_timestamp = msg.jms_timestamp;
        this.jms_correlationID = msg.jms_correlationID;
        
        // A freshly encoded message counts as its first delivery.
        this.jmsx_deliveryCount = 1;
        
        try {
            // Layout: an int count, then for each entry a writeUTF key and a Convert.writeObject
            // value; getProperties reads back in the same order. Keys must be Strings, or the cast
            // throws ClassCastException.
            Map props = msg.getProperties();
            if (props != null) { 
                ByteArrayOutputStream barr = new ByteArrayOutputStream(); 
                DataOutputStream out = new DataOutputStream(barr);
                out.writeInt(props.size());
                for(Iterator it = props.keySet().iterator(); it.hasNext(); ) {
                    String key = (String)it.next();
                    Object value = props.get(key);
                    out.writeUTF(key);
                    Convert.writeObject(out, value);
                }
                encodedProperties = barr.toByteArray();
            }
            
            // --- encode body ---
            
            ByteArrayOutputStream barr = new ByteArrayOutputStream(); 
            // The body is always encoded, so after construction messageBody is a byte array,
            // possibly empty, never null.
            DataOutputStream out = new DataOutputStream(barr);
            msg.encodeBody(out);
            messageBody = barr.toByteArray();
            
        }
        catch(IOException ex) {
            // I/O failures become a JMSException that links the original exception.
            JMSException jex = new JMSException(ex.getMessage());
            jex.setLinkedException(ex);
            throw jex;
        }
    }
    

    // ----------------------------------------------------------------------------
    // Properties: 
    // ----------------------------------------------------------------------------
    
    public boolean propertyExists(String name) throws JMSException {
        // Both lookups go through getProperties, so each call decodes once if needed and then
        // clones the map; a message without properties reports nothing.
        Map props = getProperties();
        if(props == null) { return false; }
        return props.containsKey(name);
    }

    public Object getObjectProperty(String name) throws JMSException {
        Map props = getProperties();
        if(props == null) { return null; }
        return props.get(name);
    }

    public Map getProperties() throws JMSException {
        // Decodes at most once per instance; later calls reuse transientProperties. With no
        // encoded properties, null is returned every time.
        if(transientProperties == null) {
            if(encodedProperties == null) { return null; }
            try {
                ByteArrayInputStream bin = new ByteArrayInputStream(encodedProperties);
                DataInputStream in = new DataInputStream(bin);
                int count = in.readInt();
                // Sized to the stored count; entries come back in the order the constructor wrote
                // them.
                transientProperties = new SmallMap(count);
                for(int i=0; i<count; i++) {
                    String key = in.readUTF();
                    Object value = Convert.readObject(in);
                    transientProperties.put(key, value);
                }
            }
            catch(IOException ex) {
                JMSException jex = new JMSException(ex.getMessage());
                jex.setLinkedException(ex);
                throw jex;
            }
        }
        // Callers get a SmallMap clone of the cache rather than the cache itself.
        return (Map)transientProperties.clone();
    }
    
    // ----------------------------------------------------------------------------
    // Conversions: 
    // ----------------------------------------------------------------------------

    /**
     * Clone the given message to a wire message object.  
     */
    public static JMSWireMessage forMessage(Message msg) throws JMSException { 
        // Messages from another JMS implementation are first copied into the matching local
        // subclass by its conversion constructor. The tests run in this order, so an object
        // implementing several message interfaces takes the first match, and one implementing none
        // becomes a PlainMessageImpl.
        if(!(msg instanceof MessageImpl)) {
            // we may be asked to convert a JMS message from another vendor
            if(msg instanceof TextMessage) {
                msg = new TextMessageImpl((TextMessage)msg);
            }
            else if(msg instanceof BytesMessage) {
                msg = new BytesMessageImpl((BytesMessage)msg);
            }
            else if(msg instanceof MapMessage) {
                msg = new MapMessageImpl((MapMessage)msg);
            }
            else if(msg instanceof StreamMessage) {
                msg = new StreamMessageImpl((StreamMessage)msg);
            }
            else if(msg instanceof ObjectMessage) {
                msg = new ObjectMessageImpl((ObjectMessage)msg);
            }
            else {
                msg = new PlainMessageImpl(msg);
            }
        }
        return new JMSWireMessage((MessageImpl)msg);
    }

    public MessageImpl toMessage() throws JMSException {
        MessageImpl msg = null;

        // These kind numbers must match getMessageKind of the message classes. An unknown kind
        // fails instead of producing a message.
        switch(messageKind) {
        case MessageImpl.PLAIN_MESSAGE_KIND:
            msg = new PlainMessageImpl(this);
            break;
        case MessageImpl.TEXT_MESSAGE_KIND:
            msg = new TextMessageImpl(this);
            break;
        case MessageImpl.BYTES_MESSAGE_KIND: 
            msg = new BytesMessageImpl(this);
            break;
        case MessageImpl.STREAM_MESSAGE_KIND: 
            msg = new StreamMessageImpl(this);
            break;
        case MessageImpl.OBJECT_MESSAGE_KIND: 
            msg = new ObjectMessageImpl(this);
            break;
        case MessageImpl.MAP_MESSAGE_KIND: 
            msg = new MapMessageImpl(this);
            break;
        default:
            throw new JMSException("internal error: unknown message kind");
        }
        
        try {
            // Each subclass constructor copies what it needs from this wire message, then
            // decodeBody restores the body from the same DataInput framing that encodeBody wrote.
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(messageBody));
            msg.decodeBody(in);
        }
        catch(IOException ex) {
            throw Util.translate(ex);
        }
        // A rebuilt message starts with both body and properties read-only.
        msg.setBodyReadOnly(true);
        msg.setPropsReadOnly(true);
        
        return msg;
    }


    // ----------------------------------------------------------------------------
    // Interface: 
    // ----------------------------------------------------------------------------
    
    // convenience method
    long getMSGID() {
        return MSGID;
    }
    void setMSGID(long id) {
        MSGID = id;
    }
    long getAckID() {
        return ackID;
    }
    void setAckID(long id) {
        ackID = id;
    }
    
    // ----------------------------------------------------------------------------
    // Interface: 
    // ----------------------------------------------------------------------------
    
    public int getJMSDeliveryMode(){ return jms_deliveryMode; }
    public DestinationImpl getDestinationImpl() { return jms_destination; }
    public int getJMSPriority(){ return jms_priority; }
    public String getJMSMessageID(){ return jms_messageID; }
    public String getJMSCorrelationID(){ return jms_correlationID; }
    public String getJMSType(){ return jms_type; }
    public long getJMSTimestamp(){ return jms_timestamp; }
        
    public void setJMSRedelivered(boolean value){ jms_redelivered = value; }
    
    // ----------------------------------------------------------------------------
    // Interface: 
    // ----------------------------------------------------------------------------

    public int compareTo(Object other) {
        // Higher priority sorts first, then lower MSGID; equal MSGID means equal whatever the
        // other fields hold. Example: priority 7 against 4 gives -1, so the 7 comes first; two
        // priority-4 messages with MSGID 10 and 12 give -1 for the 10. A non-JMSWireMessage
        // argument throws ClassCastException.
        JMSWireMessage otherMessage = (JMSWireMessage)other;
        if((other == this) || (MSGID == otherMessage.MSGID)) return 0;
        if(jms_priority != otherMessage.jms_priority) {
            return jms_priority > otherMessage.jms_priority ? -1 : 1;
        }
        return (MSGID < otherMessage.MSGID) ? -1 : 1;
    }
    
    public Object clone() {
        try {
            // Shallow copy from Object.clone: arrays and destinations are shared with the
            // original.
            return super.clone();
        } 
        catch(CloneNotSupportedException e)
        {
            return null; // should never happen
        }
    }

    public String toString() {
        StringBuffer sb = new StringBuffer();
        // An unknown kind appends no name, so the text starts directly with the bracket.
        switch(messageKind) {
        case MessageImpl.PLAIN_MESSAGE_KIND:
            sb.append("Message");
            break;
        case MessageImpl.TEXT_MESSAGE_KIND:
            sb.append("TextMessage");
            break;
        case MessageImpl.BYTES_MESSAGE_KIND: 
            sb.append("BytesMessage");
            break;
        case MessageImpl.STREAM_MESSAGE_KIND: 
            sb.append("StreamMessage");
            break;
        case MessageImpl.OBJECT_MESSAGE_KIND: 
            sb.append("ObjectMessage");
            break;
        case MessageImpl.MAP_MESSAGE_KIND: 
            sb.append("MapMessage");
            break;
        }
        sb.append('[');
        if(jms_destination != null) {
            sb.append("dst="); sb.append(jms_destination); sb.append("; ");
        }
        if(jms_replyTo != null) {
            sb.append("reply="); sb.append(jms_replyTo); sb.append("; ");
        }
        // Any delivery mode other than PERSISTENT prints as transient.
        sb.append(jms_deliveryMode == DeliveryMode.PERSISTENT ? "persistent; " : "transient; ");
        if(jms_redelivered) { 
            sb.append("redelivered; ");
        }
        if((jms_type != null) && (jms_type.length() != 0)) {
            sb.append("type="); sb.append(jms_type); sb.append("; ");
        }
        if(jms_timestamp != 0)
        {
            sb.append("time="); sb.append(new Date(jms_timestamp)); sb.append("; ");
        }
        // Expiration is shown only when it is set and differs from the timestamp.
        if((jms_expiration != 0) && ((jms_expiration - jms_timestamp) != 0))
        {
            sb.append("exp="); sb.append(new Date(jms_expiration)); sb.append("; ");
        }
        // The default priority is left out to keep the text short.
        if(jms_priority != Message.DEFAULT_PRIORITY)
        {
            sb.append("pri="); sb.append(jms_priority); sb.append("; ");
        }
        if(jms_messageID != null)
        {
            sb.append("id="); sb.append(jms_messageID); sb.append("; ");
        }
        
        // Only properties already decoded by getProperties are shown; a message whose properties
        // were never read prints none.
        if(transientProperties != null)
        {
            sb.append('{');
            Iterator it = transientProperties.keySet().iterator();
            boolean isFirst = true;
            while(it.hasNext()) {
                String key = (String)it.next();
                Object val = transientProperties.get(key);
                if(!isFirst) { sb.append("; "); }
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

    public boolean isTopicMessage() {
        // Needs jms_destination to be set; the answer comes from the destination itself.
        return getDestinationImpl().isTopic();
    }

    public boolean isQueueMessage() {
        return getDestinationImpl().isQueue();
    }
}
