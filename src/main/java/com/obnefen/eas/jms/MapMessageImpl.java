/*
 * Implements a JMS map message body as a HashMap from names to boxed primitives, Strings or byte
 * arrays. Typed setters box their value and go through set, which refuses writes while the body is
 * read-only and rejects null or empty names; setObject also admits only the classes registered in
 * primitive. Typed getters fetch the raw entry and leave conversion to Convert. encodeBody and
 * decodeBody write and read the map as a count followed by key/value pairs, the form
 * JMSWireMessage carries.
 */
package com.obnefen.eas.jms;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import javax.jms.JMSException;
import javax.jms.MapMessage;
import javax.jms.MessageFormatException;
import javax.jms.MessageNotWriteableException;

public final class MapMessageImpl extends MessageImpl implements MapMessage {
    HashMap map;
    
    public MapMessageImpl(){ init(); }
    /**
     * clearBody also calls this to discard all entries.
     */
    public void init(){ map = new HashMap(); }

    public int getMessageKind() { 
    	return MAP_MESSAGE_KIND; 
    }
    
    // clone constructor
    public MapMessageImpl(MapMessageImpl other) throws JMSException { 
        super(other);
        // HashMap.clone is shallow, so the copy shares value objects, byte arrays included, with
        // the original.
        map = (HashMap)other.map.clone();
    }
    
    public MapMessageImpl(JMSWireMessage wm) throws JMSException { 
        // map stays null here; toMessage fills it by calling decodeBody right after this
        // constructor.
        super(wm);
    }
    
    // ------------------------------------------------------------

    public void encodeBody(DataOutputStream out) throws IOException, JMSException {
        // Layout: an int count, then for each entry a writeUTF key and a Convert.writeObject
        // value; decodeBody must read in the same order.
        out.writeInt(map.size());
        for(Iterator it = map.keySet().iterator(); it.hasNext(); ) {
            String key = (String)it.next();
            Object val = map.get(key);
            out.writeUTF(key);
            Convert.writeObject(out, val);
        }
    }
    
    public void decodeBody(DataInputStream in) throws IOException, JMSException {
        int size = in.readInt();
        // Replaces any existing map, so decoding overwrites rather than merges.
        map = new HashMap(size);
        for(int i=0; i<size; i++) {
            String key = in.readUTF();
            Object val = Convert.readObject(in);
            map.put(key, val);
        }
    }

    // ------------------------------------------------------------
    
    public void clearBody() throws JMSException{
        init();
        // Clearing also makes the body writable again.
        setBodyReadOnly(false);
    }

    // ------------------------------------------------------------
    
    // convert constructor

    public MapMessageImpl(MapMessage other) throws JMSException { 
        // Each entry goes through set, so the same read-only and name checks apply to the copied
        // values.
        super(other);
        init();
        Enumeration en = other.getMapNames();
        while(en.hasMoreElements()) {
            String key = (String)en.nextElement();
            set(key, other.getObject(key));
        } 
    }

    // ------------------------------------------------------------
    
    private void set(String key, Object val) throws MessageNotWriteableException {
        // The read-only check runs first, so a read-only message rejects even a bad name with
        // MessageNotWriteableException.
        if(isBodyReadOnly()){
            throw new MessageNotWriteableException("setting " + key);
        }
        // Null or empty names throw IllegalArgumentException, not a JMSException.
        if((key == null) || (key.length() == 0)) {
            throw new IllegalArgumentException("illegal name of property");
        }
        map.put(key, val);
    }

    // ------------------------------------------------------------

    public double getDouble(String name) throws MessageFormatException { 
        // A missing name yields null from the map, and Convert decides what that null becomes; the
        // other typed getters work the same way.
        Object val = map.get(name);
        return Convert.toDouble(val);
    }

    public float getFloat(String name) throws MessageFormatException { 
        Object val = map.get(name);
        return Convert.toFloat(val);
    }

    public boolean getBoolean(String name) throws MessageFormatException { 
        Object val = map.get(name);
        return Convert.toBoolean(val);
    }

    public byte getByte(String name) throws MessageFormatException { 
        Object val = map.get(name);
        return Convert.toByte(val);
    }

    public char getChar(String name) throws MessageFormatException { 
        Object val = map.get(name);
        return Convert.toChar(val);
    }

    public short getShort(String name) throws MessageFormatException { 
        Object val = map.get(name);
        return Convert.toShort(val);
    }

    public int getInt(String name) throws MessageFormatException { 
        Object val = map.get(name);
        return Convert.toInt(val);
    }

    public long getLong(String name) throws MessageFormatException { 
        Object val = map.get(name);
        return Convert.toLong(val);
    }

    public String getString(String name) throws JMSException { 
        Object val = map.get(name);
        return Convert.toString(val);
    }

    public byte[] getBytes(String name) throws JMSException { 
        Object val = map.get(name);
        return Convert.toByteArray(val);
    }
    
    /**
     * Returns the stored object itself, with no conversion.
     */
    public Object getObject(String name) { 
        return map.get(name);
    }
    
    // ------------------------------------------------------------
    
    // value classes allowed in a map message
    static final Set primitive = new HashSet();

    static Class booleanClass;
    static Class characterClass;
    static Class byteClass;
    static Class shortClass;
    static Class integerClass;
    static Class longClass;
    static Class floatClass;
    static Class doubleClass;
    static Class stringClass;
    static Class byteArrayClass;
	
	static {
	  {
	    // Each block looks up one class by name, caches it in its static field and adds it to
	    // primitive; a failed lookup becomes NoClassDefFoundError and stops class initialization.
	    Set target = primitive;
	    Class cls = booleanClass;
	    if(cls == null) {
	      try {
	        cls = Class.forName("java.lang.Boolean");
	      }
	      catch(ClassNotFoundException e) {
	        throw new NoClassDefFoundError(e.getMessage());
      	  }
    	  booleanClass = cls;
    	}  
	    target.add(cls);  
	  }
	  {
	    Set target = primitive;
	    Class cls = characterClass;
	    if(cls == null) {
	      try {
	        cls = Class.forName("java.lang.Character");
	      }
	      catch(ClassNotFoundException e) {
	        throw new NoClassDefFoundError(e.getMessage());
      	  }
    	  characterClass = cls;
    	}  
	    target.add(cls);  
	  }
	  {
	    Set target = primitive;
	    Class cls = byteClass;
	    if(cls == null) {
	      try {
	        cls = Class.forName("java.lang.Byte");
	      }
	      catch(ClassNotFoundException e) {
	        throw new NoClassDefFoundError(e.getMessage());
      	  }
    	  byteClass = cls;
    	}  
	    target.add(cls);  
	  }
	  {
	    Set target = primitive;
	    Class cls = shortClass;
	    if(cls == null) {
	      try {
	        cls = Class.forName("java.lang.Short");
	      }
	      catch(ClassNotFoundException e) {
	        throw new NoClassDefFoundError(e.getMessage());
      	  }
    	  shortClass = cls;
    	}  
	    target.add(cls);  
	  }
	  {
	    Set target = primitive;
	    Class cls = integerClass;
	    if(cls == null) {
	      try {
	        cls = Class.forName("java.lang.Integer");
	      }
	      catch(ClassNotFoundException e) {
	        throw new NoClassDefFoundError(e.getMessage());
      	  }
    	  integerClass = cls;
    	}  
	    target.add(cls);  
	  }
	  {
	    Set target = primitive;
	    Class cls = longClass;
	    if(cls == null) {
	      try {
	        cls = Class.forName("java.lang.Long");
	      }
	      catch(ClassNotFoundException e) {
	        throw new NoClassDefFoundError(e.getMessage());
      	  }
    	  longClass = cls;
    	}  
	    target.add(cls);  
	  }
	  {
	    Set target = primitive;
	    Class cls = floatClass;
	    if(cls == null) {
	      try {
	        cls = Class.forName("java.lang.Float");
	      }
	      catch(ClassNotFoundException e) {
	        throw new NoClassDefFoundError(e.getMessage());
      	  }
    	  floatClass = cls;
    	}  
	    target.add(cls);  
	  }
	  {
	    Set target = primitive;
	    Class cls = doubleClass;
	    if(cls == null) {
	      try {
	        cls = Class.forName("java.lang.Double");
	      }
	      catch(ClassNotFoundException e) {
	        throw new NoClassDefFoundError(e.getMessage());
      	  }
    	  doubleClass = cls;
    	}  
	    target.add(cls);  
	  }
	  {
	    Set target = primitive;
	    Class cls = stringClass;
	    if(cls == null) {
	      try {
	        cls = Class.forName("java.lang.String");
	      }
	      catch(ClassNotFoundException e) {
	        throw new NoClassDefFoundError(e.getMessage());
      	  }
    	  stringClass = cls;
    	}  
	    target.add(cls);  
	  }
	  {
	    Set target = primitive;
	    Class cls = byteArrayClass;
	    if(cls == null) {
	      try {
	        // "[B" is the JVM name of byte[].
	        cls = Class.forName("[B");
	      }
	      catch(ClassNotFoundException e) {
	        throw new NoClassDefFoundError(e.getMessage());
      	  }
    	  byteArrayClass = cls;
    	}  
	    target.add(cls);  
	  }
	} 
    public void setObject(String name, Object value) throws JMSException { 
        // Matching is by exact class, so any other type fails with MessageFormatException; null
        // skips the check and is stored as null.
        if((value != null) && !primitive.contains(value.getClass())) {
            throw new MessageFormatException("illegal object kind");
        }
        set(name, value);
    }

    public void setBoolean(String name, boolean value) throws JMSException { 
        set(name, new Boolean(value));
    }

    public void setByte(String name, byte value) throws JMSException { 
        set(name, new Byte(value));
    }

    public void setChar(String name, char value) throws JMSException { 
        set(name, new Character(value));
    }

    public void setShort(String name, short value) throws JMSException { 
        set(name, new Short(value));
    }

    public void setInt(String name, int value) throws JMSException { 
        set(name, new Integer(value));
    }

    public void setLong(String name, long value) throws JMSException { 
        set(name, new Long(value));
    }

    public void setFloat(String name, float value) throws JMSException { 
        set(name, new Float(value));
    }

    public void setDouble(String name, double value) throws JMSException { 
        set(name, new Double(value));
    }

    public void setString(String name, String value) throws JMSException { 
        set(name, value);   
    } 

    /**
     * Stores the caller's array itself, while the ranged overload below copies.
     */
    public void setBytes(String name, byte[] value) throws JMSException { 
        set(name, value);   
    } 
    
    public void setBytes(String name, byte[] value, int off, int len) throws JMSException { 
        // Copies len bytes starting at off into a new array; a range outside value makes
        // System.arraycopy throw IndexOutOfBoundsException.
        byte[] newBytes = new byte[len];
        System.arraycopy(value, off, newBytes, 0, len);
        set(name, newBytes);
    }
    
    public boolean itemExists(String name){
        // True even when the stored value is null, since containsKey is used.
        return map.containsKey(name);
    }

    public Enumeration getMapNames(){
        // The enumeration reads the live key set; HashMap iterators are fail-fast, so changing the
        // map while enumerating throws ConcurrentModificationException.
        return Collections.enumeration(map.keySet());
    }

}
