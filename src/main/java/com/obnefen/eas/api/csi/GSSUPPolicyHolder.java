package com.obnefen.eas.api.csi;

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
public class GSSUPPolicyHolder implements Streamable
{
    /**
     * The wrapped policy may be null, and _write passes it to the helper unchanged.
     */
    public GSSUPPolicy value;
    
    /// Constructs a GSSUPPolicyHolder. Required methods.
    public GSSUPPolicyHolder ()       
    {
    }

    /// Constructs a GSSUPPolicyHolder. Required methods.
    public GSSUPPolicyHolder(GSSUPPolicy initial)     
    {
        value = initial;
    }

    /// Implements "org.omg.CORBA.portable.Streamable._type()"
    public TypeCode _type()
    {
        return GSSUPPolicyHelper.type();
    }

    /// Implements "org.omg.CORBA.portable.Streamable._read()"
    public void _read(InputStream in)
    {
        // A reference of the wrong type raises BAD_PARAM before the assignment, so value keeps its
        // old content.
        value = GSSUPPolicyHelper.read(in);
    }

    /// Implements "org.omg.CORBA.portable.Streamable._write()"
    public void _write(OutputStream _out)
    {
        GSSUPPolicyHelper.write(_out,value);
    }
}
