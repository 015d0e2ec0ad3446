/*
 * Object message whose body is held as the Java-serialized bytes of its payload. setObject
 * serializes at once, so later changes to the caller's object do not reach the message. getObject
 * deserializes a fresh copy on every call, resolving classes through the thread's context class
 * loader first. On the wire the body is an int length followed by that many bytes, with -1 meaning
 * no body.
 */
package com.obnefen.eas.jms;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.io.Serializable;
import java.lang.reflect.UndeclaredThrowableException;
import java.security.AccessController;
import java.security.PrivilegedAction;

import javax.jms.JMSException;
import javax.jms.MessageNotWriteableException;
import javax.jms.ObjectMessage;

public final class ObjectMessageImpl extends MessageImpl implements ObjectMessage {
    public int getMessageKind() { return OBJECT_MESSAGE_KIND; }
    
    public void init() throws JMSException {
        objectData = null;
    }
    
    public void clearBody() throws JMSException {
	// Dropping the bytes before making the body writable lets a fresh payload be set.
	init();
	setBodyReadOnly(false);
    }
    
    
    public void setObject(Serializable object) throws JMSException {
        if (isBodyReadOnly()) {
	    throw new MessageNotWriteableException("body id read-only");
	}
        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            
            ObjectOutput out = new ObjectOutputStream(baos);
            // A null payload is still serialized, so objectData becomes non-null and getObject
            // later reads back null.
            out.writeObject(object);
            out.flush();
            
            objectData = baos.toByteArray();
        } catch (IOException ex) {
            JMSException jex = new JMSException("cannot serialize (io problem)");
            jex.setLinkedException(ex);
            throw jex;
        }
    }
    
    public void encodeBody(DataOutputStream out) throws IOException {
	// -1 marks a body never set or cleared; setObject(null) is encoded with its real byte length
	// instead.
	if (objectData == null) {
	    out.writeInt(-1);
	} else {
	    out.writeInt(objectData.length);
	    out.write(objectData, 0, objectData.length);
	}
    }
    
    public void decodeBody(DataInputStream in) throws IOException {
        int len = in.readInt();
        if (len == -1) {
	    objectData = null;
	} else {
	    objectData = new byte[len];
	    in.read(objectData, 0, len);
	}
    }
    
    static class ObjectInputStreamWithClassLoader
	extends java.io.ObjectInputStream {
	ClassLoader loader;
	ObjectInputStreamWithClassLoader(InputStream in, ClassLoader loader)
	    throws IOException {
	    super(in);
	    this.loader = loader;
	}
	
	/**
	 * Tries the given loader first, without running static initializers, and falls back to the
	 * stream's default resolution if that loader cannot find the class.
	 */
	protected Class resolveClass(ObjectStreamClass desc)
	    throws IOException, ClassNotFoundException
	{
	    String name = desc.getName();
	    try {
		return Class.forName(name, false, loader);
	    } catch (ClassNotFoundException e) {
		return super.resolveClass(desc);
	    }
	}
    }
    public Serializable getObject() throws JMSException {
        if (objectData == null) return null;
        try {
	    final InputStream bin = new ByteArrayInputStream(objectData);
            // The stream is built inside doPrivileged so the context class loader is read with
            // this code's own permissions. Checked exceptions cannot leave run, so they travel
            // wrapped in UndeclaredThrowableException and are unwrapped below.
            ObjectInput in = (ObjectInput)AccessController.doPrivileged(
                new PrivilegedAction() {
                        public Object run() {
                            try {
				ClassLoader contextClassLoader =
				    Thread.currentThread().getContextClassLoader();
                                return new ObjectInputStreamWithClassLoader(bin,contextClassLoader);
                            } catch (Exception ex) {
                                throw new UndeclaredThrowableException(ex);
                            }
                        }
                    });
            
            return (Serializable)in.readObject();
        } catch (UndeclaredThrowableException ex) {
            // run wraps only Exceptions, so this cast holds.
            Exception cause = (Exception)ex.getUndeclaredThrowable();
            JMSException jex = new JMSException("cannot de-serialize (io problem)");
            jex.setLinkedException(cause);
	    throw jex;
        } catch (IOException ex) {
            JMSException jex = new JMSException("cannot de-serialize (io problem)");
            jex.setLinkedException(ex);
            throw jex;
        } catch (ClassNotFoundException ex) {
            JMSException jex = new JMSException("cannot de-serialize (class not found)");
            jex.setLinkedException(ex);
            throw jex;
        }
    }
    
    /**
     * Serialized payload, or null when no body has been set.
     */
    byte[] objectData;
    
    public ObjectMessageImpl() {}
    /**
     * Create a message from a JMSWireMessage
     */
    public ObjectMessageImpl(JMSWireMessage orig) throws JMSException {
        super(orig);
    }
    
    /**
     * Create a message from another message
     */
    public ObjectMessageImpl(ObjectMessage orig)
    throws JMSException {
        super(orig);
        // Copies by deserializing the other message's object and serializing it again here.
        setObject(orig.getObject());
    }
}
