package com.obnefen.eas.api.corba;

import org.omg.CORBA.TypeCode;
import org.omg.CORBA.portable.InputStream;
import org.omg.CORBA.portable.OutputStream;
import org.omg.CORBA.portable.Streamable;

/**
   <p>Auxiliary class for convertion betwen 
      java objects and their CORBA counter parts
      (stream I/O mechanism).
   </p>
   <p>Aslo used for instantiation purposes.</p>
 */
public class PortNumberPolicyHolder implements Streamable
{
    /**
     * The wrapped policy may be null, and _write passes it to the helper as is.
     */
    public PortNumberPolicy value;
    
    /// Constructs a PortNumberPolicyHolder. Required methods.
    public PortNumberPolicyHolder ()       
    {
    }

    /// Constructs a PortNumberPolicyHolder. Required methods.
    public PortNumberPolicyHolder(PortNumberPolicy initial)     
    {
        value = initial;
    }

    /// Implements "org.omg.CORBA.portable.Streamable._type()"
    public TypeCode _type()
    {
        return PortNumberPolicyHelper.type();
    }

    /// Implements "org.omg.CORBA.portable.Streamable._read()"
    public void _read(InputStream in)
    {
        // A reference of the wrong type raises BAD_PARAM before the assignment, so value keeps its
        // old content.
        value = PortNumberPolicyHelper.read(in);
    }

    /// Implements "org.omg.CORBA.portable.Streamable._write()"
    public void _write(OutputStream _out)
    {
        PortNumberPolicyHelper.write(_out,value);
    }
}
